package com.torneren.android.app

import androidx.core.app.NotificationManagerCompat
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.ads_analytics.ComscoreWrapper
import com.torneren.android.app.ads_analytics.IAnalyticsService
import com.torneren.android.app.application.BrazeGeoHashSetter
import com.torneren.android.app.application.CheckAppVersionSupported
import com.torneren.android.app.application.OnboardingPendingLaunchManager
import com.torneren.android.app.application.deeplink.HTVBrazeDeeplinkHandler
import com.torneren.android.app.application.permissions.PermissionRequestInterceptor
import com.torneren.android.app.ccpa.UpdateUserOptOutOfSaleStatus
import com.torneren.android.app.data.GetApiState
import com.torneren.android.app.data.IHeaderLoader
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.push.ResyncBrazePushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptionsManager
import com.torneren.android.app.support.DataContext
import com.torneren.android.app.support.IDynamicResourcesManager
import com.torneren.android.app.utils.BackgroundJobsController
import com.torneren.android.app.utils.DeeplinkSolver
import com.torneren.android.app.utils.INavigator
import com.torneren.android.app.utils.TwcAlertManager
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import com.torneren.android.app.utils.location.ILocationDisclaimerManager
import com.torneren.android.app.videoplayer.openwrap.GetOpenWrapConfig
import com.hearst.magnumapi.network.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext

class AppStartTest : AppTestBase() {

    @Test
    fun onCreateRunsEveryStep() {
        val koin = GlobalContext.get()
        listOf(
            IAnalyticsService::class, INavigator::class, DeeplinkSolver::class, PermissionRequestInterceptor::class,
            IHeaderLoader::class, ILocationDisclaimerManager::class, IDynamicResourcesManager::class,
            CheckAppVersionSupported::class, BrazeAnalytics::class, GetApiState::class, ComscoreWrapper::class,
            UpdateUserOptOutOfSaleStatus::class, BackgroundJobsController::class, UserPushSubscriptionsManager::class,
            OnboardingPendingLaunchManager::class, TwcAlertManager::class, SevereWeatherStore::class,
            GetOpenWrapConfig::class, HTVBrazeDeeplinkHandler::class, ResyncBrazePushSubscriptions::class,
            ApiService::class, FusedLocationApiHelper::class, BrazeGeoHashSetter::class
        ).forEach { assertNotNull(it.simpleName, koin.get<Any>(it)) }
        assertNotNull(NotificationManagerCompat.from(app).getNotificationChannelCompat("new_notif_chan_general"))
        val metrics = app.resources.displayMetrics
        assertTrue(DataContext.isInitialized)
        assertEquals(metrics.widthPixels, DataContext.width)
        assertEquals(metrics.heightPixels, DataContext.height)
        assertEquals(metrics.density, DataContext.density)
        awaitAppConfig()
    }
}
