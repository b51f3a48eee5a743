/*
 * Declares the app's single Koin module of app-wide singletons, built on first request. Some
 * bindings reuse the application's own instances, so Koin and direct callers share them. Others
 * are built from string resources or from other bindings that Koin resolves by type.
 */
package com.torneren.android.app.di

import com.hearst.magnumapi.network.ApiService
import com.torneren.android.app.R
import com.torneren.android.app.ads_analytics.AnalyticsService
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.ads_analytics.ComscoreWrapper
import com.torneren.android.app.ads_analytics.IAnalyticsService
import com.torneren.android.app.ads_analytics.firebase.FirebaseAnalyticsManager
import com.torneren.android.app.application.BrazeGeoHashSetter
import com.torneren.android.app.application.CheckAppVersionSupported
import com.torneren.android.app.application.HTVApplication
import com.torneren.android.app.application.OnboardingPendingLaunchManager
import com.torneren.android.app.application.deeplink.DeeplinkSolverImpl
import com.torneren.android.app.application.deeplink.HTVBrazeDeeplinkHandler
import com.torneren.android.app.application.permissions.PermissionRequestInterceptor
import com.torneren.android.app.ccpa.UpdateUserOptOutOfSaleStatus
import com.torneren.android.app.data.GetApiState
import com.torneren.android.app.data.HeaderLoader
import com.torneren.android.app.data.IHeaderLoader
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.push.ResyncBrazePushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptionsManager
import com.torneren.android.app.push.UserPushSubscriptionsStoreImpl
import com.torneren.android.app.support.DynamicImagesManager
import com.torneren.android.app.support.IDynamicResourcesManager
import com.torneren.android.app.utils.BackgroundJobsController
import com.torneren.android.app.utils.DeeplinkSolver
import com.torneren.android.app.utils.INavigator
import com.torneren.android.app.utils.Navigator
import com.torneren.android.app.utils.TwcAlertManager
import com.torneren.android.app.utils.location.ILocationDisclaimerManager
import com.torneren.android.app.utils.location.LocationDisclaimerManager
import com.torneren.android.app.videoplayer.openwrap.GetOpenWrapConfig
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import com.torneren.android.feature_df_onboarding.domain.WeatherAlertsEnabler

private val appModule = module {
    // The running Application must be an HTVApplication, or resolving this fails.
    single { androidApplication() as HTVApplication }
    // Taken from the application's lazy fields, so Koin and the application hand out one instance.
    single { get<HTVApplication>().getAppInstanceFusedLocationHelper() }
    single { get<HTVApplication>().ccpaRepository }
    // The application must also implement BrazeGeoHashSetter for this cast to succeed.
    single<BrazeGeoHashSetter> { androidApplication() as BrazeGeoHashSetter }
    // The base URL comes from the content_api_url resource.
    single { ApiService(androidContext().getString(R.string.content_api_url)) }
    single<IAnalyticsService> { AnalyticsService() }
    // Binds the Navigator object itself, not a new instance.
    single<INavigator> { Navigator }
    // The config is passed as a lambda, so it is read when invoked rather than when the solver is
    // built, which may be before the config has loaded.
    single<DeeplinkSolver> { DeeplinkSolverImpl(get(), { get<HTVApplication>().getAppConfigManager().appConfig }, get()) }
    single { FirebaseAnalyticsManager(androidContext()) }
    single { PermissionRequestInterceptor() }
    // Uses the same api_key resource that GetApiState reads.
    single<IHeaderLoader> { HeaderLoader(androidContext().getString(R.string.api_key)) }
    single<ILocationDisclaimerManager> { LocationDisclaimerManager(androidContext()) }
    single<IDynamicResourcesManager<String>> { DynamicImagesManager(androidContext()) }
    // Uses the application's AppConfigManager, the same instance the application holds.
    single { CheckAppVersionSupported(androidContext(), get<HTVApplication>().getAppConfigManager()) }
    single { SevereWeatherStore(androidContext()) }
    // Gets the SevereWeatherStore bound above, so both share one preferences file.
    single { BrazeAnalytics(androidContext(), get()) }
    single { GetApiState(androidContext()) }
    single { ComscoreWrapper(get()) }
    single { UpdateUserOptOutOfSaleStatus(get()) }
    single { BackgroundJobsController(androidContext()) }
    single<UserPushSubscriptions.LocalStore> { UserPushSubscriptionsStoreImpl() }
    // UserPushSubscriptions is bound under its manager interface and built from two other bindings
    // resolved by type.
    single<UserPushSubscriptionsManager> { UserPushSubscriptions(get(), get()) }
    single { OnboardingPendingLaunchManager() }
    single { TwcAlertManager(androidContext()) }
    single { WeatherAlertsEnabler(get(), get(), get()) }
    single { ResyncBrazePushSubscriptions(get(), get(), get()) }
    single { GetOpenWrapConfig(androidContext()) }
    // Gets the DeeplinkSolverImpl bound as DeeplinkSolver above.
    single { HTVBrazeDeeplinkHandler(get()) }
}

/**
 * The list handed to Koin at start.
 */
val allModules = listOf(appModule)
