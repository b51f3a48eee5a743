/*
 * Every public opener goes through the two private start overloads. One builds an explicit intent
 * for the screen class, with the key-value pairs packed into a Bundle by bundleOf. The other adds
 * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity, then starts the intent. Null
 * arguments are stored as null extras under their keys, and each key string here is the name the
 * extra is stored under.
 */
package com.torneren.android.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.bundleOf
import com.hearst.magnumapi.network.model.config.MenuItem
import com.torneren.android.app.activity.ArticleDetailActivity
import com.torneren.android.app.activity.ClosingsActivity
import com.torneren.android.app.activity.FeedActivity
import com.torneren.android.app.activity.HtvWebViewActivity
import com.torneren.android.app.activity.InteractiveRadarActivity
import com.torneren.android.app.activity.MainActivity
import com.torneren.android.app.activity.PushCustomizeActivity
import com.torneren.android.app.activity.SearchActivity
import com.torneren.android.app.activity.SettingsActivity
import com.torneren.android.app.activity.SevereWeatherAlertsActivity
import com.torneren.android.app.activity.UtilityMapActivity
import com.torneren.android.app.activity.WeatherActivity
import com.torneren.android.app.activity.WeatherAlertsActivity
import com.torneren.android.app.feature_sunset.SunsetActivity

/** Opens the app's screens, each with its values as extras. */
object Navigator : INavigator {

    private fun start(ctx: Context, intent: Intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as the Application.
        if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    /**
     * bundleOf throws IllegalArgumentException for a value whose type a Bundle cannot hold, so
     * every extra passed here must be of such a type.
     */
    private fun start(ctx: Context, screen: Class<*>, vararg extras: Pair<String, Any?>) =
        start(ctx, Intent(ctx, screen).putExtras(bundleOf(*extras)))

    override fun startVersionSunsetActivity(context: Context) = start(context, SunsetActivity::class.java)

    fun startMainActivity(ctx: Context) = start(ctx, MainActivity::class.java)

    fun startWebViewActivity(ctx: Context, title: String?, type: HtvWebViewActivity.Type, url: String?, adTag: String? = null) =
        start(ctx, HtvWebViewActivity::class.java, "title" to title, "type" to type, "url" to url, "ad_tag" to adTag)

    fun startUtilityMapActivity(ctx: Context) = start(ctx, UtilityMapActivity::class.java)

    fun startSevereWeatherAlertsActivity(ctx: Context, askForLocationPermission: Boolean) =
        start(ctx, SevereWeatherAlertsActivity::class.java, "ask_for_location_permission" to askForLocationPermission)

    /**
     * The menu is copied into an ArrayList, which is Serializable, and bundleOf stores it that
     * way. A null menu is stored as null.
     */
    fun startInteractiveRadar(ctx: Context, menu: List<MenuItem>?, adTag: String?) =
        start(ctx, InteractiveRadarActivity::class.java, "menu" to menu?.let(::ArrayList), "ad_tag" to adTag)

    fun startWeatherAlertsActivity(ctx: Context, title: String? = null, adTag: String? = null) =
        start(ctx, WeatherAlertsActivity::class.java, "title" to title, "ad_tag" to adTag)

    fun startSearchActivity(ctx: Context, title: String, adTag: String) =
        start(ctx, SearchActivity::class.java, "title" to title, "ad_tag" to adTag)

    fun startWeatherActivity(ctx: Context, adTag: String?) = start(ctx, WeatherActivity::class.java, "ad_tag" to adTag)

    fun startFeedActivity(ctx: Context, endpoint: String, adTag: String?) =
        start(ctx, FeedActivity::class.java, "endpoint" to endpoint, "ad_tag" to adTag)

    fun startSettingsActivity(ctx: Context) = start(ctx, SettingsActivity::class.java)

    fun startClosingsActivity(ctx: Context, title: String, adTag: String) =
        start(ctx, ClosingsActivity::class.java, "title" to title, "ad_tag" to adTag)

    fun startArticleDetailActivity(ctx: Context, coid: Long?) = start(ctx, ArticleDetailActivity::class.java, "coid" to coid)

    fun startPushCustomizeActivity(ctx: Context, adTag: String) = start(ctx, PushCustomizeActivity::class.java, "ad_tag" to adTag)

    /**
     * ACTION_VIEW is implicit, so the system picks the app that opens the URI. If no app can,
     * startActivity throws ActivityNotFoundException.
     */
    fun launchBrowser(ctx: Context, url: String?) = start(ctx, Intent(Intent.ACTION_VIEW, Uri.parse(url ?: "")))
}
