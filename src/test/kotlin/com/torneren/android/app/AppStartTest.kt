/*
 * Checks that Application.onCreate has finished its setup by the time a test starts: each
 * registered Koin type resolves, the general notification channel exists, DataContext holds the
 * display size and density, and the app config loads.
 */
package com.torneren.android.app

import androidx.core.app.NotificationManagerCompat
import com.torneren.android.app.support.DataContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class AppStartTest : AppTestBase() {

    @Test
    fun onCreateRunsEveryStep() {
        val koin = GlobalContext.get()
        // Gathers the primary and secondary types of each registered definition. The floor of 25
        // catches an empty or partial module list.
        val types = koin.instanceRegistry.instances.values.flatMap { it.beanDefinition.run { secondaryTypes + primaryType } }
        assertTrue(types.size > 25)
        types.forEach { assertNotNull(it.simpleName, koin.get<Any>(it)) }
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannelCompat("new_notif_chan_general"))
        val metrics = app.resources.displayMetrics
        assertTrue(DataContext.isInitialized)
        assertEquals(listOf(metrics.widthPixels, metrics.heightPixels), listOf(DataContext.width, DataContext.height))
        assertEquals(metrics.density, DataContext.density)
        awaitAppConfig()
    }
}
