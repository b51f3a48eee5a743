package com.torneren.android.app

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf
import com.braze.Braze
import com.braze.models.push.BrazeNotificationPayload
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The app's host, run by the README's start command: boots the Application from the manifest, opens
 * the launcher screen and, given -Dlink=..., delivers that deeplink as a tapped Braze push. It prints
 * each screen and dialog that opens.
 */
class Launcher : AppTestBase() {

    @Test
    fun start() {
        // This is the launcher intent from the manifest; it is null if the manifest has no
        // launcher screen.
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        awaitAppConfig()
        // A blank -Dlink is treated the same as no link.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let { link ->
            val push = bundleOf("t" to app.getString(R.string.app_name), "a" to link, "uri" to link, "cid" to "local-campaign")
            Braze.customBrazeNotificationFactory!!.createNotification(BrazeNotificationPayload(push, context = app))!!.contentIntent.send()
        }
        // For 2 s, each screen that is started is built in turn, so chains of screens are
        // followed.
        val end = System.currentTimeMillis() + 2_000
        var dialogs = 0
        while (System.currentTimeMillis() < end) {
            idleUntil { true }
            shadowOf(app).nextStartedActivity?.let(::open)
            // Titles already printed are skipped; this relies on the shown-dialog list only
            // growing.
            dialogTitles().drop(dialogs).forEach { println("Dialog shown: $it") }
            dialogs = dialogTitles().size
            Thread.sleep(50)
        }
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun open(intent: Intent) {
        // The extras are read before the screen is built from the intent.
        val extras = intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } }.orEmpty()
        // An intent with no component is only printed, since there is no screen class to build.
        val screen = intent.component?.className ?: return println("Opened outside the app: ${intent.action} ${intent.data}")
        Robolectric.buildActivity(Class.forName(screen) as Class<Activity>, intent).setup()
        println("Screen opened: ${screen.substringAfterLast('.')} ${intent.data ?: ""} $extras")
    }
}
