/*
 * Tests the push subscription list kept by UserPushSubscriptions: how it merges alert items from
 * config with saved choices, stores them as JSON through SharedPrefsUtils and reports changes to
 * BrazeAnalytics. One test builds managers directly over UserPushSubscriptionsStoreImpl with a
 * spy. The other uses the Koin manager with Koin's BrazeAnalytics replaced by a spy.
 */
package com.torneren.android.app

import com.hearst.magnumapi.network.model.config.AlertsStandardItem
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.push.UserPushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptionsManager
import com.torneren.android.app.push.UserPushSubscriptionsStoreImpl
import com.torneren.android.app.utils.SharedPrefsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.mockito.Mockito.clearInvocations
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions

class PushSubscriptionsTest : AppTestBase() {
    /**
     * The third argument is taken as a new item's starting subscription: the traffic item with
     * true later joins as subscribed.
     */
    private val breaking = AlertsStandardItem("breaking_news", "Breaking News", true)
    private val weather = AlertsStandardItem("weather", "Weather", false)
    /**
     * Lists attribute and subscribed-flag pairs in list order.
     */
    private fun UserPushSubscriptionsManager.saved() = subscriptionsList.map { it.alertsStandardItem.attribute to it.subscribed }

    @Test
    fun subscriptionsAreKeptAsJsonAndSentToBraze() {
        val braze = GlobalContext.get().get<BrazeAnalytics>().let { org.mockito.Mockito.spy(it) }
        val manager = UserPushSubscriptions(UserPushSubscriptionsStoreImpl(), braze)
        manager.updateAndSubscribeToNewItems(listOf(breaking, weather))
        manager.updateAlertSubscription(weather, true)
        // The unknown item is not in the list and is expected to be ignored, while breaking_news
        // is switched off.
        manager.updateAlertSubscriptions(mapOf(breaking to false, AlertsStandardItem("unknown") to true))
        val expected = listOf("breaking_news" to false, "weather" to true)
        // A second manager over a new store reads the same choices back, showing they were saved
        // as JSON.
        assertEquals(expected, UserPushSubscriptions(UserPushSubscriptionsStoreImpl(), braze).saved())
        clearInvocations(braze)
        // After the spy is cleared, replaying the attributes is expected to send one Braze call
        // per saved item.
        manager.setPushAlertsAttributesAgain()
        verify(braze).setUserPushSubscription("breaking_news", false)
        verify(braze).setUserPushSubscription("weather", true)
    }

    @Test
    fun updatesKeepChoicesTakeAutoJoinAndWriteOnlyChanges() {
        val braze = spyKoin<BrazeAnalytics>()
        val manager = GlobalContext.get().get<UserPushSubscriptionsManager>()
        manager.updateAndSubscribeToNewItems(listOf(breaking, weather))
        manager.updateAlertSubscription(breaking, false)
        val json = SharedPrefsUtils.getUserPushSubscriptions()
        clearInvocations(braze)
        // The same items again leave the stored JSON unchanged and make no Braze call.
        manager.updateAndSubscribeToNewItems(listOf(breaking, weather))
        assertEquals(json, SharedPrefsUtils.getUserPushSubscriptions())
        verifyNoInteractions(braze)
        // The renamed breaking item keeps its false choice, the new traffic item joins as true,
        // and weather is dropped because it is absent.
        manager.updateAndSubscribeToNewItems(listOf(breaking.copy(name = "News"), AlertsStandardItem("traffic", "Traffic", true)))
        assertEquals(listOf("breaking_news" to false, "traffic" to true), manager.saved())
        manager.updateAndSubscribeToNewItems(listOf(breaking))
        assertEquals(listOf("breaking_news" to false), manager.saved())
        // Unparseable JSON is expected to give an empty list rather than an exception.
        SharedPrefsUtils.setUserPushSubscriptions("{broken")
        assertTrue(UserPushSubscriptionsStoreImpl().retrievePushSubscriptions().isEmpty())
    }
}
