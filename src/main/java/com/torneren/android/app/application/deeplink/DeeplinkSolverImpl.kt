/*
 * Routes an incoming link Uri to a screen through Navigator, choosing by the first three path-like
 * segments read with getDeeplinkSegmentByIndex, by equality with the config's privacy and terms
 * URLs, or by a menu item whose deeplink matches the link. handleAppLink is the entry point: it
 * reads the config from the injected supplier, sends any campaign parameters to analytics, and
 * then dispatches to the content, menu, location-permission or fallback branches. isDeeplink is a
 * separate predicate over the same segments. handleMenuItem maps a MenuItem's type to an activity
 * and is also part of the public interface. Location permission requests run in a GlobalScope
 * coroutine that waits briefly and then switches to the main thread to use the active foreground
 * activity.
 */
package com.torneren.android.app.application.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.hearst.android.hub.androidutils.miscellaneous.LOG_TAG
import com.hearst.magnumapi.network.model.config.AppConfig
import com.hearst.magnumapi.network.model.config.MenuItem
import com.hearst.magnumapi.network.model.config.MenuType
import com.torneren.android.app.activity.HtvWebViewActivity
import com.torneren.android.app.ads_analytics.firebase.FirebaseAnalyticsManager
import com.torneren.android.app.ads_analytics.firebase.FirebaseEvent
import com.torneren.android.app.application.HTVActivity
import com.torneren.android.app.feature_settings.R
import com.torneren.android.app.utils.DeeplinkSolver
import com.torneren.android.app.utils.Foreground
import com.torneren.android.app.utils.MenuItemFinder
import com.torneren.android.app.utils.Navigator
import com.torneren.android.app.utils.getCoidFromUriLastPath
import com.torneren.android.app.utils.getDeeplinkSegmentByIndex
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG as APP_LOG_TAG
import com.torneren.android.app.utils.kotlinextensions.addGETParam
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import timber.log.Timber
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getAppConfig is a supplier called on each use rather than a stored value, so every call sees
 * whatever config it returns at that moment.
 */
class DeeplinkSolverImpl(
    private val fusedLocationHelper: FusedLocationApiHelper,
    private val getAppConfig: () -> AppConfig?,
    private val firebaseAnalyticsManager: FirebaseAnalyticsManager
) : DeeplinkSolver {

    /**
     * Accepts a link when its first segment is one of four hosts, when its second segment is
     * "alerts", or when its second and third segments are "weather" and "radar" whatever the first
     * is. Comparisons are case-sensitive. An empty first segment always gives false, even with
     * "alerts" second.
     */
    override fun isDeeplink(uri: Uri): Boolean {
        val host = getDeeplinkSegmentByIndex(uri, 0)
        val node1 = getDeeplinkSegmentByIndex(uri, 1)
        val node2 = getDeeplinkSegmentByIndex(uri, 2)
        return host.isNotEmpty() &&
                (
                        "native" == host ||
                                "content" == host ||
                                "mainfeed" == host ||
                                "locationpermission" == host ||
                                "alerts" == node1 ||
                                ("weather" == node1 && "radar" == node2)
                        )
    }

    /**
     * Unlike the radar rule in isDeeplink, this one also requires "native" as the first segment.
     */
    private fun isRadarDeeplink(uri: Uri): Boolean {
        val host = getDeeplinkSegmentByIndex(uri, 0)
        val node1 = getDeeplinkSegmentByIndex(uri, 1)
        val node2 = getDeeplinkSegmentByIndex(uri, 2)
        return ("native" == host && "weather" == node1 && "radar" == node2)
    }

    /**
     * With no current location the url comes back unchanged. Otherwise it gains lat and lng
     * parameters built from the coordinates' toString form.
     */
    private fun getRadarGeoLink(url: String): String {
        var returnUrl = url
        val location = fusedLocationHelper.currentLocation
        if (location != null) {
            val latitude = location.latitude.toString()
            val longitude = location.longitude.toString()
            returnUrl = returnUrl.addGETParam("lat", latitude)
            returnUrl = returnUrl.addGETParam("lng", longitude)
        }
        return returnUrl
    }

    /**
     * Missing parameters stay null in the bundle. Example: a link with only utm_source=mail sends
     * both events, with medium and campaign null.
     */
    private fun getCampaignParamsAndSendToFirebase(uri: Uri) {
        // Source.
        val source = uri.getQueryParameter("utm_source")
        // Medium.
        val medium = uri.getQueryParameter("utm_medium")
        // Campaign.
        val campaign = uri.getQueryParameter("utm_campaign")
        Timber.tag(LOG_TAG).d("getCampaignParamsAndSendToFirebase. source:$source - medium:$medium - campaign:$campaign")

        // `== true` turns a missing parameter into false, so only a non-blank value counts.
        if (source?.isNotBlank() == true || medium?.isNotBlank() == true || campaign?.isNotBlank() == true) {
            val bundle = bundleOf(
                "source" to source,
                "medium" to medium,
                "campaign" to campaign
            )
            firebaseAnalyticsManager.sendEvent(FirebaseEvent.CampaignDetails(bundle))
            firebaseAnalyticsManager.sendEvent(FirebaseEvent.AppOpen(bundle))
        } else {
            Timber.tag(LOG_TAG).d("No campaign parameters available in deeplink.")
        }
    }

    /**
     * Handles an incoming deeplink or App Link; falls back to the main screen
     * when there is no link or no app config.
     *
     * NOTE: whenever we change this keep [isDeeplink] in sync.
     *
     * @param extras extra info from incoming Intent (not used).
     */
    override fun handleAppLink(context: Context, uri: Uri?, extras: Intent?) {
        val appConfig = getAppConfig()
        // A missing link or config opens the main screen before analytics run, so no campaign
        // event is sent.
        if (uri == null || appConfig == null) {
            Navigator.startMainActivity(context)
            return
        }

        // Send campaign parameters to Firebase, if present.
        getCampaignParamsAndSendToFirebase(uri)
        // These are used in multiple code paths ==========
        val host = getDeeplinkSegmentByIndex(uri, 0)
        val node1 = getDeeplinkSegmentByIndex(uri, 1)
        val node2 = getDeeplinkSegmentByIndex(uri, 2)
        // =================================================
        val privacyUrl = appConfig.connect_privacy_url
        val termsUrl = appConfig.connect_terms_url

        // The first matching branch wins. Host branches come before the second-segment branches,
        // so native/weather/radar takes the native menu lookup. startInteractiveRadar is reached
        // only when the first segment is some other value. Example: x/weather/radar opens the
        // radar, and x/locationpermission opens severe-weather alerts rather than asking for
        // permission.
        when {
             // A config lacking either URL matches no link here. Both matches ignore case and
             // compare the whole link string, query included.
             uri.toString().equals(privacyUrl, ignoreCase = true) -> {
                 val title = context.getString(R.string.settings_privacy)
                 // Opens the incoming link itself, not the config value, in a web view titled with
                 // the settings string.
                 Navigator.startWebViewActivity(context, title, HtvWebViewActivity.Type.URL,  uri.toString())
            }
            uri.toString().equals(termsUrl, ignoreCase = true) -> {
                val title = context.getString(R.string.settings_terms)
                Navigator.startWebViewActivity(context, title, HtvWebViewActivity.Type.URL,  uri.toString())
            }
            "mainfeed" == host -> {
                Navigator.startMainActivity(context)
            }
            "content" == host -> {
                handleContentDeeplink(context, uri)
            }
            "native" == host -> {
                // "content-map" under native skips the menu lookup entirely.
                if (node1 == "content-map") {
                    Navigator.startUtilityMapActivity(context)
                } else {
                    findCorrespondingMenuItemAndHandleIt(context, uri, appConfig)
                }
            }
            "locationpermission" == host -> {
                // The returned Job is ignored, and the request happens after handleAppLink has
                // already returned.
                askForLocationPermissionsAfterDelay()
            }
            "locationpermission" == node1 -> {
                Navigator.startSevereWeatherAlertsActivity(context, true)
            }
            "weather" == node1 && "radar" == node2 -> {
                val menu = appConfig.menu
                // Passes the whole config menu with no third argument.
                Navigator.startInteractiveRadar(context, menu, null)
            }
            "alerts" == node1 -> {
                Navigator.startWeatherAlertsActivity(context)
            }
            else -> {
                // First try to handle it as an internal link, on failure navigate to MainActivity.
                handleContentAppLinks(context, uri, appConfig)
            }
        }
    }

    private fun findCorrespondingMenuItemAndHandleIt(ctx: Context, uri: Uri, appConfig: AppConfig) {
        // The link is lowercased with Locale.US before matching. A null result makes
        // handleMenuItem return false, so the main screen opens.
        val matchingMenuItem: MenuItem? = MenuItemFinder.getMenuItemWithMatchingDeeplink(appConfig.menu, uri.toString().toLowerCase(Locale.US))
        val menuHandled = handleMenuItem(ctx, matchingMenuItem)
        if (!menuHandled) {
           Navigator.startMainActivity(ctx)
        }
    }

    /**
     * @return `true` if MenuType is supported and handled; `false` otherwise
     */
    override fun handleMenuItem(ctx: Context, menu: MenuItem?): Boolean {
        // A null item or a null type returns false without starting anything.
        if (menu?.type == null) {
            Timber.tag(APP_LOG_TAG).e("Null MenuItem or MenuType.")
            return false
        }

        // Several branches assert text, ad_tag or endpoint with !!, so an item lacking one of them
        // throws instead of returning false.
        when (menu.type!!) {
            MenuType.search -> Navigator.startSearchActivity(ctx, menu.text!!, menu.ad_tag!!)
            MenuType.feed -> {
                // Only this lowercased copy is compared. Example: "Weather" opens the weather
                // screen, while "News" goes to startFeedActivity with the original "News".
                val menuEndpoint = menu.endpoint?.toLowerCase()
                when {
                    menuEndpoint == null ->  {
                        // Returning false here makes menu-driven callers fall back to the main
                        // screen.
                        Timber.tag(APP_LOG_TAG).w("COID-based feeds not yet supported")
                        return false
                    }
                    menuEndpoint == "weather" -> {
                        Navigator.startWeatherActivity(ctx, menu.ad_tag)
                    }
                    menuEndpoint == "main" -> {
                        Navigator.startMainActivity(ctx)
                    }
                    else -> {
                        Navigator.startFeedActivity(ctx, menu.endpoint!!, menu.ad_tag)
                    }
                }
            }
            MenuType.settings -> Navigator.startSettingsActivity(ctx)
            MenuType.alerts -> Navigator.startWeatherAlertsActivity(ctx, menu.text!!, menu.ad_tag!!)
            MenuType.closings -> Navigator.startClosingsActivity(ctx, menu.text!!, menu.ad_tag!!)
            MenuType.content -> Navigator.startArticleDetailActivity(ctx, menu.coid)
            MenuType.alerts_custom -> Navigator.startPushCustomizeActivity(ctx, menu.ad_tag!!)
            // Passes the endpoint as is, even when it is null.
            MenuType.ccpa -> Navigator.launchBrowser(ctx, menu.endpoint)
            MenuType.webview -> {
                // The radar check reads the item's own deeplink field, not the incoming link. The
                // location is appended only when that deeplink is native/weather/radar and the
                // endpoint is non-null.
                var url = menu.endpoint
                val uri = Uri.parse(menu.deeplink ?: "")
                if (isRadarDeeplink(uri) && url != null) {
                    url = getRadarGeoLink(url)
                }
                Navigator.startWebViewActivity(ctx, menu.text, HtvWebViewActivity.Type.URL, url, menu.ad_tag)
            }
            else -> return false
        }
        // Reached only by branches that started navigation.
        return true
    }

    /**
     * Opens internal App links if possible, otherwise the main screen.
     */
    private fun handleContentAppLinks(ctx: Context, uri: Uri?, appConfig: AppConfig) {
        // A null link returns without any navigation, unlike every other fallback here.
        if (uri == null) {
            return
        }
        val coid = uri.getCoidFromUriLastPath()
        val url = uri.toString()
        // Keep in-sync with [handleContentDeeplink].
        if (url.isNotEmpty() &&
            coid > 0 && coid != appConfig.push_homescreen_coid &&
            url.contains("article")
        ) {
            // Requires a positive coid that differs from push_homescreen_coid, with "article"
            // appearing anywhere in the full link string, host and query included. Example: a link
            // containing "article" whose coid is 12345 opens article 12345. A coid of 0 or the
            // homescreen coid opens the main screen.
            Navigator.startArticleDetailActivity(ctx, coid)
        } else {
            Navigator.startMainActivity(ctx)
        }
    }

    /**
     * Keep in-sync with [handleContentAppLinks].
     */
    private fun handleContentDeeplink(ctx: Context, uri: Uri) {
        // The content type is the second segment, lowercased before the allowed-set check.
        // Example: content/Video/... with coid 42 opens article 42, while content/podcast/...
        // opens the main screen.
        val type = getDeeplinkSegmentByIndex(uri, 1)
        val coid = uri.getCoidFromUriLastPath()
        // Reads the config again instead of taking it as a parameter. A null config opens the main
        // screen.
        val appConfig = getAppConfig()
        val allowedTypes = setOf("article", "listicle", "gallery", "video", "livevideo")
        if (type.isNotEmpty() && coid > 0 && appConfig != null &&
            coid != appConfig.push_homescreen_coid && type.toLowerCase() in allowedTypes
        ) {
            Navigator.startArticleDetailActivity(ctx, coid)
        } else {
            Navigator.startMainActivity(ctx)
        }
    }

    /**
     * Starts a coroutine that, after a short delay, asks the active activity
     * for location permissions if the app is in the foreground.
     *
     * @param needBgPermissionToo set to true when background location permission is needed as well
     */
    private fun askForLocationPermissionsAfterDelay(needBgPermissionToo : Boolean = false,
                                                    requestId: Int = 85): Job {
        // GlobalScope ties the coroutine to no activity lifecycle, and without a dispatcher
        // argument the body starts on Dispatchers.Default. The Job is returned so a caller could
        // cancel it.
        return GlobalScope.launch {
            // Wait a bit so that we are ready to show the system permissions dialog()
            delay(500)
            val activeActivity: HTVActivity? = Foreground.getActiveActivity()
            // If the app has gone to the background or has no active activity after the wait,
            // nothing is requested and nothing is shown.
            if(Foreground.isForeground() && activeActivity != null){
                withContext(Dispatchers.Main) {
                    // The permission UI must run on the main thread, hence the switch. requestId
                    // and the background flag are forwarded unchanged.
                    askForLocationPermissionsOnMain(activeActivity, this@DeeplinkSolverImpl, requestCode = requestId, needBgPermissionToo)
                }

            }
        }
    }

    /**
     * Builds UI, so it must be called on the main thread. The dialog can be cancelled, and its
     * single OK button only dismisses it.
     */
    fun showAlreadyGotPermissionDialog(activeActivity: HTVActivity) {
        val dialog = AlertDialog.Builder(activeActivity)
            .setTitle(torneren.android.feature_common.R.string.has_permission_dialog_title)
            .setMessage(torneren.android.feature_common.R.string.has_permission_dialog_text)
            .setCancelable(true)
            .setPositiveButton(torneren.android.feature_common.R.string.okay) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
        dialog.show()
    }



}
