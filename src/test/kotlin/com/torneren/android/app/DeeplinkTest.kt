/*
 * Tests DeeplinkSolver, either resolved from Koin or built directly as DeeplinkSolverImpl with its
 * own config source and a mocked FirebaseAnalyticsManager. Each link or menu item goes to the
 * solver, and the test then reads the next activity started on the Robolectric application and
 * compares only the simple class name of its component. The tests cover which URIs count as
 * deeplinks, the screen each link or menu type opens, the campaign events sent to Firebase, the
 * location permission link, and a Braze push routed through NotificationRouterActivity.
 */
package com.torneren.android.app

import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import com.braze.Braze
import com.braze.enums.Channel
import com.braze.models.push.BrazeNotificationPayload
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction
import com.hearst.magnumapi.network.model.config.MenuItem
import com.hearst.magnumapi.network.model.config.MenuType
import com.torneren.android.app.activity.MainActivity
import com.torneren.android.app.ads_analytics.firebase.FirebaseAnalyticsManager
import com.torneren.android.app.ads_analytics.firebase.FirebaseEvent
import com.torneren.android.app.application.deeplink.DeeplinkSolverImpl
import com.torneren.android.app.notification_router.NotificationRouterActivity
import com.torneren.android.app.utils.DeeplinkSolver
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DeeplinkTest : AppTestBase() {
    private val solver get() = GlobalContext.get().get<DeeplinkSolver>()
    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next one and gives
     * null when none is left.
     */
    private fun opened(): Intent? = shadowOf(app).nextStartedActivity
    /**
     * Returns null when there is no intent or the intent names no component, as with an intent
     * that carries only a URI.
     */
    private fun screen(intent: Intent?) = intent?.component?.className?.substringAfterLast('.')
    private fun route(link: String): String? {
        // Every call in these tests passes null as the third argument.
        solver.handleAppLink(app, Uri.parse(link), null)
        return screen(opened())
    }

    @Test
    fun isDeeplinkFollowsItsRules() {
        mapOf(
            "htv://native/x" to true, "htv://content/article/1" to true, "htv://mainfeed" to true,
            "htv://locationpermission" to true, "https://a.com/alerts" to true, "https://a.com/weather/radar" to true,
            "https://a.com/weather" to false, "https://a.com/news/alerts" to false, "htv:///alerts" to false
        ).forEach { (link, expected) -> assertEquals(link, expected, solver.isDeeplink(Uri.parse(link))) }
    }

    @Test
    fun handleAppLinkOpensTheScreenOfEachBranch() {
        // Before the app config loads, a native weather link is expected to open MainActivity.
        // After awaitAppConfig, the same link opens WeatherActivity.
        assertEquals("MainActivity", route("htv://native/weather"))
        awaitAppConfig()
        mapOf(
            "https://example.com/privacy" to "HtvWebViewActivity", "htv://mainfeed" to "MainActivity",
            "htv://content/Video/1234" to "ArticleDetailActivity", "htv://content/article/1000" to "MainActivity",
            "htv://content/podcast/1234" to "MainActivity", "htv://native/content-map" to "UtilityMapActivity",
            "htv://native/weather" to "WeatherActivity", "htv://native/unknown" to "MainActivity",
            "https://a.com/locationpermission" to "SevereWeatherAlertsActivity",
            "https://a.com/weather/radar" to "InteractiveRadarActivity", "https://a.com/alerts" to "WeatherAlertsActivity",
            "https://a.com/news/article/1234" to "ArticleDetailActivity", "https://a.com/news/1234" to "MainActivity"
        ).forEach { (link, screen) -> assertEquals(link, screen, route(link)) }
        // The terms link is expected to carry the settings_terms string as its title extra.
        solver.handleAppLink(app, Uri.parse("https://example.com/terms"), null)
        assertEquals(app.getString(R.string.settings_terms), opened()!!.getStringExtra("title"))
        grantLocation()
        setLocation(40.7, -74.0)
        // Fetches the location once so the solver has coordinates for the radar URL.
        runBlocking { GlobalContext.get().get<FusedLocationApiHelper>().getLocation(false, 0) }
        solver.handleAppLink(app, Uri.parse("htv://native/weather/radar"), null)
        // The radar link is expected to open the configured URL with the coordinates appended as
        // lat and lng.
        assertEquals("https://example.com/radar?lat=40.7&lng=-74.0", opened()!!.getStringExtra("url"))
        // A config copy with both the privacy and terms URLs null. The alerts link is still
        // expected to open WeatherAlertsActivity.
        val noUrls = app.getAppConfigManager().appConfig!!.copy(connect_privacy_url = null, connect_terms_url = null)
        DeeplinkSolverImpl(GlobalContext.get().get(), { noUrls }, Mockito.mock(FirebaseAnalyticsManager::class.java))
            .handleAppLink(app, Uri.parse("https://a.com/alerts"), null)
        assertEquals("WeatherAlertsActivity", screen(opened()))
    }

    @Test
    fun campaignParametersGoToFirebase() {
        awaitAppConfig()
        val firebase = Mockito.mock(FirebaseAnalyticsManager::class.java)
        // The config source is a lambda, so the solver reads the current config each time it
        // handles a link.
        val solver = DeeplinkSolverImpl(GlobalContext.get().get(), { app.getAppConfigManager().appConfig }, firebase)
        solver.handleAppLink(app, Uri.parse("htv://mainfeed"), null)
        solver.handleAppLink(app, Uri.parse("htv://mainfeed?utm_source=mail&utm_campaign=spring"), null)
        // Takes the first argument of each call on the mock, in call order.
        val events = Mockito.mockingDetails(firebase).invocations.map { it.arguments[0] as FirebaseEvent }
        // Two links give two events. The plain link gives CampaignDetails, with no medium
        // parameter as checked below. The utm link gives AppOpen, whose source parameter is
        // "mail".
        assertTrue(events.size == 2 && events[0] is FirebaseEvent.CampaignDetails && events[1] is FirebaseEvent.AppOpen)
        assertEquals("mail", events[1].params.getString("source"))
        assertNull(events[0].params.getString("medium"))
    }

    @Test
    fun handleMenuItemOpensEachMenuType() {
        // Maps each menu item to the screen it should open. For feed items the endpoint picks
        // WeatherActivity, MainActivity or FeedActivity.
        mapOf(
            MenuItem(MenuType.search, "Search", "ad") to "SearchActivity",
            MenuItem(MenuType.feed, endpoint = "Weather") to "WeatherActivity",
            MenuItem(MenuType.feed, endpoint = "main") to "MainActivity",
            MenuItem(MenuType.feed, endpoint = "sports") to "FeedActivity",
            MenuItem(MenuType.settings) to "SettingsActivity",
            MenuItem(MenuType.alerts, "Alerts", "ad") to "WeatherAlertsActivity",
            MenuItem(MenuType.closings, "Closings", "ad") to "ClosingsActivity",
            MenuItem(MenuType.content, coid = 5) to "ArticleDetailActivity",
            MenuItem(MenuType.alerts_custom, ad_tag = "ad") to "PushCustomizeActivity",
            MenuItem(MenuType.webview, "Web", endpoint = "https://a.com") to "HtvWebViewActivity"
        ).forEach { (item, screen) ->
            assertTrue(solver.handleMenuItem(app, item))
            // item.toString() names the failing item in the assertion message.
            assertEquals(item.toString(), screen, screen(opened()))
        }
        // A ccpa item is expected to start an intent whose data is the endpoint URI rather than
        // one that names a screen.
        assertTrue(solver.handleMenuItem(app, MenuItem(MenuType.ccpa, endpoint = "https://a.com/ccpa")))
        assertEquals(Uri.parse("https://a.com/ccpa"), opened()!!.data)
        // A null item, an empty item and a feed item without an endpoint each return false.
        assertFalse(solver.handleMenuItem(app, null))
        assertFalse(solver.handleMenuItem(app, MenuItem()))
        assertFalse(solver.handleMenuItem(app, MenuItem(MenuType.feed)))
        // Null here also shows that none of the three false cases queued an intent.
        assertNull(opened())
    }

    @Test
    fun locationPermissionLinkAsksTheActiveScreenOrSaysGranted() {
        awaitAppConfig()
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Without permission the request is not made at once, so the test first sees null and then
        // waits for the request to be made.
        solver.handleAppLink(app, Uri.parse("htv://locationpermission"), null)
        assertNull(shadowOf(screen).lastRequestedPermission)
        idleUntil { shadowOf(screen).lastRequestedPermission != null }
        // The request code expected for this permission request.
        assertEquals(85, shadowOf(screen).lastRequestedPermission.requestCode)
        grantLocation()
        solver.handleAppLink(app, Uri.parse("htv://locationpermission"), null)
        // When permission is already granted, the link is expected to show a dialog instead of
        // asking again.
        idleUntil { app.getString(R.string.has_permission_dialog_title) in dialogTitles() }
    }

    @Test
    fun tappedPushOpensTheRouterWhichRoutesItsLink() {
        awaitAppConfig()
        // Push keys: t is the title, a the text, uri the deeplink and cid the campaign id.
        val push = bundleOf("t" to "Title", "a" to "Text", "uri" to "htv://native/weather", "cid" to "campaign")
        // The app's custom notification factory builds the notification. Sending its content
        // intent stands in for a tap.
        Braze.customBrazeNotificationFactory!!.createNotification(BrazeNotificationPayload(push, context = app))!!.contentIntent.send()
        val tapped = opened()!!
        assertEquals("NotificationRouterActivity", screen(tapped))
        assertEquals("campaign", tapped.getStringExtra("cid"))
        // Building the router with the tapped intent routes its link and finishes the router.
        val router = Robolectric.buildActivity(NotificationRouterActivity::class.java, tapped).setup().get()
        assertEquals("WeatherActivity", screen(opened()))
        assertTrue(router.isFinishing)

        // A router built without that intent stays open until newIntent delivers it. It then
        // finishes without starting any activity, as the null check shows.
        val idle = Robolectric.buildActivity(NotificationRouterActivity::class.java).setup()
        assertFalse(idle.get().isFinishing)
        idle.newIntent(tapped)
        assertTrue(idle.get().isFinishing)
        assertNull(opened())

        // Links that Braze opens through its own deeplink handler are expected to reach
        // MainActivity for mainfeed.
        BrazeDeeplinkHandler.getInstance().gotoUri(app, UriAction(Uri.parse("htv://mainfeed"), null, false, Channel.PUSH))
        assertEquals("MainActivity", screen(opened()))
    }
}
