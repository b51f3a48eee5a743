/*
 * Boots the app process. onCreate starts Koin first, because every field delegated with by
 * inject() is resolved lazily from Koin on first access. It then sets up logging, analytics, the
 * API client, Braze, ad SDKs, image loading and several monitors, and last registers the instance
 * on the EventBus. After that the class is driven by events. Foregrounding re-evaluates the CCPA
 * opt-out, background jobs, weather-alert permissions and Braze location. A location grant
 * re-evaluates jobs and Braze location. A sticky app-config event updates push subscriptions, ad
 * config, the sunset-screen check and the OpenWrap store URL. Many steps run as coroutines via
 * launch, so their work can finish after the calling method returns.
 */
package com.torneren.android.app.application

import android.content.Context
import android.location.Location
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.braze.Braze
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.fonfon.kgeohash.GeoHash
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.hearst.android.hub.onFailure
import com.hearst.android.hub.onSuccess
import com.hearst.android.hub.androidutils.miscellaneous.LOG_TAG
import com.hearst.android.hub.androidutils.permissions.hasLocationAndBackgroundLocationPermissions
import com.hearst.android.hub.androidutils.permissions.hasLocationPermissions
import com.hearst.magnumapi.network.ApiService
import com.torneren.android.app.R
import com.torneren.android.app.ads_analytics.AdLoaderManager
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.ads_analytics.ComscoreWrapper
import com.torneren.android.app.ads_analytics.IAnalyticsService
import com.torneren.android.app.ads_analytics.ParselyWrapper
import com.torneren.android.app.ads_analytics.createCCPAPrivacyStringForOpenWrap
import com.torneren.android.app.application.deeplink.HTVBrazeDeeplinkHandler
import com.torneren.android.app.application.permissions.PermissionRequestInterceptor
import com.torneren.android.app.ccpa.UpdateUserOptOutOfSaleStatus
import com.torneren.android.app.data.GetApiState
import com.torneren.android.app.data.IHeaderLoader
import com.torneren.android.app.data.local.ContentCache
import com.torneren.android.app.data.network.Api
import com.torneren.android.app.di.allModules
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.feature_sunset.SunsetActivity
import com.torneren.android.app.push.HTVBrazeReceiver
import com.torneren.android.app.push.HTVInAppMessageManagerListener
import com.torneren.android.app.push.ResyncBrazePushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptionsManager
import com.torneren.android.app.support.DataContext
import com.torneren.android.app.support.IDynamicResourcesManager
import com.torneren.android.app.support.events.AppConfigUpdatedEvent
import com.torneren.android.app.support.events.AppStateEvent
import com.torneren.android.app.support.events.UserGrantedLocationPermissionEvent
import com.torneren.android.app.support.events.logEventReceived
import com.torneren.android.app.support.events.registerToEventBus
import com.torneren.android.app.utils.BackgroundJobsController
import com.torneren.android.app.utils.CrashReportingTree
import com.torneren.android.app.utils.DeeplinkSolver
import com.torneren.android.app.utils.Foreground
import com.torneren.android.app.utils.INavigator
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.StoreRatingsPopupVerifier
import com.torneren.android.app.utils.TwcAlertManager
import com.torneren.android.app.utils.location.ILocationDisclaimerManager
import com.torneren.android.app.utils.location.ZipQueries
import com.torneren.android.app.utils.notification.NotificationChannelsHelper
import com.torneren.android.app.utils.notification.isPushEnabled
import com.torneren.android.app.videoplayer.openwrap.GetOpenWrapConfig
import com.jakewharton.threetenabp.AndroidThreeTen
import com.pubmatic.openwrap.POWConfiguration
import com.pubmatic.openwrap.models.POWApplicationInfo
import torneren.android.feature_common.R as CR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber

/**
 * This is the top-level application class where we override [Application.onCreate] to initialize classes,
 * dependencies, APIs, etc.
 */
open class Application : HTVApplication(), BrazeGeoHashSetter {

    companion object {
        private const val CONTENT_CACHE_SIZE = 20
        /**
         * 2 * 60 * 1000 evaluates to 120,000, which is two minutes if ContentCache reads it as
         * milliseconds; it is passed with CONTENT_CACHE_SIZE (20) to every cache built in initApi.
         */
        private const val CONTENT_CACHE_TTL: Long = 2 * 60 * 1000
        /**
         * Pause before the single retry made by retryGetPushTokenAndResyncIfNeeded.
         */
        private const val GET_PUSH_TOKEN_RETRY_DELAY_MS: Long = 5000 // 5 seconds
        // TODO: refactor to remove use of global instances.
        @Deprecated(message = "Inject the application instance with DI instead.")
        lateinit var INSTANCE: Application
    }

    /**
     * Assigned from applicationContext at the start of onCreate; reading it earlier throws
     * UninitializedPropertyAccessException, so every init helper that uses it must run after that
     * assignment.
     */
    lateinit var context: Context

    init {
        // Runs when the instance is constructed, before onCreate, so INSTANCE is set as soon as
        // the system creates the application object; a later instance would overwrite it.
        INSTANCE = this
    }

    /**
     * These delegates resolve from Koin on first use, not at construction, which is why
     * initDependencyInjection must run before any of them is touched in onCreate.
     */
    private val analyticsService: IAnalyticsService by inject()
    private val navigator: INavigator by inject()
    val deeplinkSolver: DeeplinkSolver by inject()
    private val permissionRequestInterceptor: PermissionRequestInterceptor by inject()
    private val headerLoader: IHeaderLoader by inject()
    private val locationDisclaimerManager: ILocationDisclaimerManager by inject()
    private val dynamicImagesManager: IDynamicResourcesManager<String> by inject()
    private val checkAppVersionSupported: CheckAppVersionSupported by inject()
    private val brazeAnalytics by inject<BrazeAnalytics>()
    private val getApiState: GetApiState by inject()
    private val comscoreWrapper: ComscoreWrapper by inject()
    private val updateUserOptOutOfSaleStatus: UpdateUserOptOutOfSaleStatus by inject()
    private val backgroundJobsController: BackgroundJobsController by inject()
    private val userPushSubscriptions: UserPushSubscriptionsManager by inject()
    private val onboardingPendingLaunchManager: OnboardingPendingLaunchManager by inject()
    private val twcAlertManager: TwcAlertManager by inject()
    private val severeWeatherStore: SevereWeatherStore by inject()
    private val getOpenWrapConfig: GetOpenWrapConfig by inject()
    private val htvBrazeDeeplinkHandler: HTVBrazeDeeplinkHandler by inject()
    private val resyncBrazePushSubscriptions: ResyncBrazePushSubscriptions by inject()

    override fun onCreate() {
        super.onCreate()
        // Set before any init helper, since initApi's callers, initBraze,
        // initAmazonPublisherServices, initParsely and others read context.
        context = applicationContext

        // Initialize Dependency Injection first
        initDependencyInjection()
        // Loads the time-zone data that the ThreeTen backport needs before any of its date and
        // time code runs.
        AndroidThreeTen.init(this)

        // Initialised early because showPermissionsRevokedModal and the sunset check later ask
        // Foreground for the active activity.
        Foreground.init(this)
        initTimberLogging()

        // Log app start time
        analyticsService.setStartTime(System.currentTimeMillis())

        // Initialize Firebase
        initFirebaseAnalytics()

        // Convert dp for UI layout
        setScreenDimensions()

        // Create a notification channel for standard notification prompts
        NotificationChannelsHelper.createGeneralNotificationChannel(context)

        // init Api
        initApi()

        // init Braze
        initBraze()

        // init LocationHelper
        initFusedLocationHelper()

        // init content layer
        initContentLayer()

        // init Comscore
        initComscore()

        // init Fresco
        initFresco()

        // init APS
        initAmazonPublisherServices()

        // init Parsely
        initParsely()

        // init OpenWrap SDK
        initOpenWrap()

        // Init PermissionRequestInterceptor
        permissionRequestInterceptor.initialize()

        // Start monitoring for location disclaimer needed.
        locationDisclaimerManager.startMonitoring()

        // Start monitoring for onboarding pending launch status changes.
        onboardingPendingLaunchManager.startMonitoring()

        // Start monitoring for Google Store ratings popup needed.
        StoreRatingsPopupVerifier.getInstance().startMonitoring()

        // Initialize header loader
        headerLoader.initialize()

        // Register to the global EventBus
        registerToEventBus(this)
    }

    /**
     * Init FirebaseAnalytics
     */
    private fun initFirebaseAnalytics() {
        // Collection is switched on explicitly at every process start.
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
    }

    /**
     * Starts Koin with all the app modules.
     */
    open fun initDependencyInjection() {
        // Koin rejects a second start in the same process, so this must run once; being open, a
        // subclass can replace the module setup.
        startKoin {
            // Level.NONE keeps Koin from logging its own activity.
            androidLogger(Level.NONE)
            androidContext(this@Application)
            modules(allModules)
        }
    }

    fun initApi() {
        // Taken straight from the Koin scope rather than through a delegate, since it is needed
        // only here.
        val apiService = getKoinScope().get<ApiService>()
        // The result is destructured in order into apiKey, medianetId and topicsURL, so its
        // component order must match these names.
        val (apiKey, medianetId, topicsURL) = getApiState.execute()
        // A new cache is built on every call and handed to Api.init together with the service and
        // the three state values.
        val contentCache = ContentCache(CONTENT_CACHE_SIZE, CONTENT_CACHE_TTL)
        Api.init(apiService, contentCache, apiKey, medianetId, topicsURL)
    }

    /**
     * Without location permission the geohash is cleared in Braze. With permission but a null
     * location Braze is not touched, so a geohash set earlier stays. Any exception is logged and
     * swallowed, so callers see no failure.
     */
    override fun setBrazeUserGeoHash(location: Location?) {
        try {
            if (hasLocationPermissions(this)) {
                location?.let {
                    // Precision 9 gives a nine-character geohash, sent to Braze as its string
                    // form.
                    val geoHash = GeoHash(location, 9)
                    brazeAnalytics.setUserGeoHash(geoHash.toString())
                    Timber.tag(LOG_TAG).d("set geoHash in Braze to: $geoHash")
                } ?: run {
                    Timber.tag(LOG_TAG).d("location null: no geoHash to set in Braze")
                }
            } else {
                brazeAnalytics.unSetUserGeoHash()
                Timber.tag(LOG_TAG).d("unset geoHash in Braze")
            }
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).e("error in setBrazeUserGeoHash: ${e.message}")
        }
    }

    /**
     * Init Timber logging
     */
    private fun initTimberLogging() {
        // Timber calls made before this line are not routed through CrashReportingTree.
        Timber.plant(CrashReportingTree())
    }

    /**
     * Background jobs need both foreground and background location. Lacking either cancels the
     * job, and having both schedules them. It is called on each foreground and after a location
     * grant, so the job state follows permissions changed in system settings.
     */
    private fun recheckBackgroundJobsState() {
        if (hasLocationAndBackgroundLocationPermissions(this)) {
            backgroundJobsController.scheduleJobs()
        } else {
            backgroundJobsController.cancelJob()
        }
    }

    /**
     * Checks whether the current user no longer has the necessary permissions to execute
     * weather follow me as well as displaying weather notifications, if so, turn those services off.
     * If the user previously had weather services ON, but has since turned off location
     * permissions or notification permissions, let them know.
     */
    private fun disableWeatherAlertsIfLostPermissions() {

        // Location permissions turned off OR notification permissions turned off
        if (!hasLocationAndBackgroundLocationPermissions(this) ||
            !isPushEnabled(this, NotificationChannelsHelper.GENERAL_CHANNEL_ID)) {

            // The three flags are read before they are cleared below; reading them afterwards
            // would always give false, and the unregister calls and modal would never run.
            val hadFollowMeOn: Boolean = severeWeatherStore.isFollowMeEnabled()
            val hadStormApproachingOn: Boolean = severeWeatherStore.isStormApproachingEnabled()
            val hadLightningNearbyOn: Boolean = severeWeatherStore.isLightningNearbyEnabled()

            // Example: follow-me off, storm on, lightning off gives true, so storm-approaching is
            // unregistered and the modal is shown.
            val hadAnyWeatherServicesOn: Boolean =
                hadFollowMeOn || hadStormApproachingOn || hadLightningNearbyOn

            // turn weather services off
            severeWeatherStore.setFollowMeEnabled(false)
            severeWeatherStore.setStormApproachingEnabled(false)
            severeWeatherStore.setLightningNearbyEnabled(false)

            // Braze attributes are cleared and the severe-weather zips refreshed whenever a
            // permission is missing, even if no service was on, so Braze matches the store.
            brazeAnalytics.setStormApproachingOn(false)
            brazeAnalytics.setLightningNearbyOn(false)
            brazeAnalytics.setFollowMeWeatherOn(false)
            brazeAnalytics.refreshUserSevereWeatherZips()

            // Unregistering and the modal happen only when at least one service was on; follow-me
            // has no unregister call here and only counts toward showing the modal.
            if (hadAnyWeatherServicesOn) {
                if (hadStormApproachingOn) {
                    // Each unregister runs in its own coroutine, so neither blocks the foreground
                    // event handler or waits for the other.
                    launch { twcAlertManager.unregisterForStormApproaching() }
                }

                if (hadLightningNearbyOn) {
                    launch { twcAlertManager.unregisterForNearbyLightning() }
                }

                // Location is checked first, so when both location and notifications are missing
                // the location message is the one logged; either branch shows the same modal.
                if (!hasLocationAndBackgroundLocationPermissions(this)) {
                    Timber.tag(LOG_TAG).w("Had weather services before but turned location permissions off.")
                    launch { showPermissionsRevokedModal() }
                } else {
                    Timber.tag(LOG_TAG).w("Had weather services before but turned notification off in OS settings")
                    launch { showPermissionsRevokedModal() }
                }
            }
        } else {
            Timber.tag(LOG_TAG).d("Can still execute Follow Me weather and display the notifications.")
        }
    }

    private suspend fun showPermissionsRevokedModal() {
        // The dialog must be built on the main thread, hence the switch to Dispatchers.Main from
        // the launching coroutine.
        withContext(Dispatchers.Main) {
            // keep the onboarding from showing again on the next push
            ensureOnboardingWillNotShow()
            // ensureOnboardingWillNotShow runs before this check, so it takes effect even when no
            // activity is in the foreground and the dialog is skipped.
            val activity = Foreground.getActiveActivity() ?: return@withContext
            // The builder is given the active activity, because an AlertDialog needs an activity
            // window and cannot be shown from the application context.
            val dialog = AlertDialog.Builder(activity, R.style.BaseDialogButtons)
                .setIcon(R.drawable.ic_hnp_logo)
                .setTitle(R.string.notification_switch_not_set_title)
                .setMessage(R.string.notification_switch_not_set_description)
                .setPositiveButton(R.string.snowday_dialog_button_text) { dialog, _ -> dialog.dismiss() }
                .show()

            (dialog.findViewById(android.R.id.message) as TextView?)?.let { tv ->
                tv.movementMethod = LinkMovementMethod.getInstance()
                // The message view exists only after show(). LinkMovementMethod makes links in the
                // message clickable, and the text is centred. If the view is not found, both
                // changes are skipped.
                tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }
    }

    /**
     * init amazon publisher services
     */
    private fun initAmazonPublisherServices() {
        // Registration with the Amazon app id comes first, then the static geolocation and MRAID
        // options are applied.
        val amazonAppId = context.getString(R.string.amazon_app_id)
        AdRegistration.getInstance(amazonAppId, context)
        AdRegistration.useGeoLocation(true)
        // MRAID 1.0 through 3.0 are declared supported, under a CUSTOM policy.
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
    }

    private fun initBraze() {
        // True only when the Braze API key resource is not blank; otherwise none of the Braze
        // hooks below, including the token resync, are installed.
        if (hasBrazeSupport()) {

            Timber.tag(LOG_TAG).d("Configuring Braze. Push token: ${Braze.getInstance(context).registeredPushToken}")

            // Braze Push Message Handling
            Braze.customBrazeNotificationFactory = HTVBrazeReceiver()

            // Config custom Braze InApp Messages
            val inAppManager = BrazeInAppMessageManager.getInstance()
            // The custom listener is set before the manager subscribes to in-app message events,
            // so every message it receives goes through the listener.
            inAppManager.setCustomInAppMessageManagerListener(HTVInAppMessageManagerListener())
            inAppManager.ensureSubscribedToInAppMessageEvents(applicationContext)

            // Custom handling of Braze deeplinks
            BrazeDeeplinkHandler.setBrazeDeeplinkHandler(htvBrazeDeeplinkHandler)

            // Re-sync the user's push subscriptions in case the FCM token has changed.
            launch { getPushTokenAndResync() }
        }
    }

    /**
     * Waits for the FCM token and, once it is non-null, re-syncs Braze push subscriptions. A null
     * token or any exception, including one from the resync itself, leads to the retry helper.
     * Because the retry passes shouldRetry = false, there are at most two attempts: fail at 0 s,
     * retry about 5 s later, then give up.
     */
    private suspend fun getPushTokenAndResync(shouldRetry: Boolean = true) {
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            token?.let {
                Timber.tag(LOG_TAG).d("Token: $token")
                resyncBrazePushSubscriptions.execute()
            } ?: run {
                Timber.tag(LOG_TAG).e("Token is null")
                retryGetPushTokenAndResyncIfNeeded(shouldRetry)
            }
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).w(e, "Token generation failed")
            retryGetPushTokenAndResyncIfNeeded(shouldRetry)
        }
    }

    private suspend fun retryGetPushTokenAndResyncIfNeeded(shouldRetry: Boolean) {
        // The second attempt arrives with shouldRetry false and stops here, which ends the
        // recursion.
        if (!shouldRetry) return

        // Wait for a bit and try again.
        delay(GET_PUSH_TOKEN_RETRY_DELAY_MS)
        getPushTokenAndResync(shouldRetry = false)
    }

    private fun initFresco() {
        // Set up Fresco pipeline config
        val imagePipelineConfig: ImagePipelineConfig =
            ImagePipelineConfig.newBuilder(context).setDownsampleEnabled(true).build()
        // Downsampling lets Fresco scale large images down while decoding; the built config is
        // passed into Fresco.initialize.
        Fresco.initialize(context, imagePipelineConfig)
    }

    private fun initComscore() {
        comscoreWrapper.initComscore(applicationContext)
    }

    private fun initParsely() {
        // The Parse.ly URL is plain concatenation: shared URL resource, the app's API key, then
        // shared domain resource, with no separators added.
        val parselyUrl = context.getString(CR.string.parsely_url) +
                context.getString(R.string.parsely_apikey) +
                context.getString(CR.string.parsely_domain)

        ParselyWrapper.initialize(context, parselyUrl)
    }

    private fun initContentLayer() {
        getAppConfigManager().initialize()
    }

    /**
     * Used to set the screen height and width into [DataContext] object.
     * Used to convert dp for Views.
     */
    private fun setScreenDimensions() {
        // On any failure the exception is logged and setInitialized(true) is never reached, so
        // code checking that flag can tell the dimensions were not stored.
        try {
            val displayMetrics = context.resources.displayMetrics

            // set screen density
            DataContext.setScreenDensity(displayMetrics.density)

            // set screen width
            DataContext.setScreenWidth(displayMetrics.widthPixels)

            // set screen height
            DataContext.setScreenHeight(displayMetrics.heightPixels)

            // mark screen dimensions as set
            DataContext.setInitialized(true)
        } catch (exception: Exception) {
            Timber.tag(LOG_TAG).e(exception, "error setting screen dimensions: ")
        }
    }

    private fun initFusedLocationHelper() {
        getAppInstanceFusedLocationHelper().init()
    }

    private fun initOpenWrap() {
        AdLoaderManager.getInstance().setOpenWrapLogLevel(false)
    }

    @Subscribe
    fun onAppForegrounded(event: AppStateEvent.OnAppForegroundedEvent) {
        // Order on each foreground: async opt-out update, Crashlytics user id, dynamic image
        // cleanup, job rescheduling, weather permission check, then Braze location.
        logEventReceived(this, event)
        // Update user out of sale status
        updateUserOptOutOfSaleStatus()
        // set Crashlytics userId
        val brazeUserId = Braze.getInstance(this).deviceId

        // A blank Braze device id leaves any earlier Crashlytics user id in place rather than
        // replacing it with a blank one.
        if (brazeUserId.isNotBlank()) {
            FirebaseCrashlytics.getInstance().setUserId(brazeUserId)
        }
        dynamicImagesManager.clearAllInvalidResources()

        recheckBackgroundJobsState()

        // if we had weather services before...
        disableWeatherAlertsIfLostPermissions()

        tryInitializeBrazeLocationService()
    }

    @Subscribe
    fun onAppBackgrounded(event: AppStateEvent.OnAppBackgroundedEvent) {
        logEventReceived(this, event)
        // Set to false on every background event, so the first-launch flag reads false from the
        // first backgrounding onward.
        SharedPrefsUtils.setAppFirstLaunch(false)
    }

    @Subscribe
    fun onUserGrantedLocationPermission(event: UserGrantedLocationPermissionEvent) {
        logEventReceived(this, event)
        // A fresh grant may complete the foreground-plus-background requirement, so jobs and Braze
        // location are re-evaluated now rather than at the next foreground.
        recheckBackgroundJobsState()
        tryInitializeBrazeLocationService()
    }

    /**
     * Sticky: EventBus delivers the latest sticky AppConfigUpdatedEvent on registration, so a
     * config posted before registerToEventBus in onCreate is still handled here.
     */
    @Suppress("unused")
    @Subscribe(sticky = true)
    fun onAppConfigUpdated(event: AppConfigUpdatedEvent) {
        logEventReceived(this, event)
        val appConfig = event.appConfig
        SharedPrefsUtils.setPushHomeCoid(appConfig.push_homescreen_coid)

        // add default zip from appconfig into zip lookup table
        if (SharedPrefsUtils.getDefaultZipString().isEmpty()) {
            // Added only while no default zip string is stored; a null default_zipcode is passed
            // through the elvis operator as an empty string.
            ZipQueries.getInstance().add(appConfig.default_zipcode ?: "", "")
        }

        // Null entries are dropped first; if alerts_standard itself is null, the subscription
        // update is skipped entirely.
        appConfig.alerts_standard
            ?.filterNotNull()
            ?.let { userPushSubscriptions.updateAndSubscribeToNewItems(it) }
        brazeAnalytics.updateBrazeCurrentZip()
        AdLoaderManager.getInstance().updateOpenWrapConfigurationValues()

        // Re-check if it needs to launch the sunset activity
        checkIfNeedsToLaunchSunsetActivity()

        // Runs after every config update, so the OpenWrap store URL is fetched again each time.
        initializeOpenWrap()
    }

    private fun initializeOpenWrap() {
        // The fetch runs in a coroutine. On success, a new POWApplicationInfo carrying the Play
        // Store URL is set on POWConfiguration. On failure, setAppInfo is not called and only a
        // warning is logged.
        launch {
            getOpenWrapConfig.execute()
                .onSuccess { openWrapConfig ->
                    val appInfo = POWApplicationInfo(this@Application).apply {
                        setStoreURL(openWrapConfig.playStoreUrl)
                    }
                    POWConfiguration.getInstance().setAppInfo(appInfo)
                }
                .onFailure { error ->
                    Timber.tag(LOG_TAG).w(error, "Could not fetch and set OpenWrap store URL")
                }
        }
    }

    private fun checkIfNeedsToLaunchSunsetActivity() {
        Timber.tag(LOG_TAG).d("Checking if this app version is supported.")
        // execute() is called from a non-suspending function, so the check completes on the thread
        // that delivered the config event.
        checkAppVersionSupported.execute()
            .onSuccess { isAppVersionSupported ->
                when {
                    // Branches are tried in order. A supported version stops at the first. An
                    // unsupported one opens the sunset screen only if it is not already the active
                    // activity, so repeated config updates do not stack copies.
                    isAppVersionSupported -> {
                        Timber.tag(LOG_TAG).d("App version is supported.")
                    }
                    isAlreadyShowingSunsetActivity() -> {
                        Timber.tag(LOG_TAG)
                            .d("App version is not supported, but Sunset screen is already being displayed.")
                    }
                    else -> {
                        Timber.tag(LOG_TAG).d("App version is not supported. Launching Sunset screen.")
                        navigator.startVersionSunsetActivity(context)
                    }
                }
            }
            .onFailure { error ->
                Timber.tag(LOG_TAG).w(error, "Could not verify if app version is supported")
            }
    }

    private fun isAlreadyShowingSunsetActivity(): Boolean {
        return Foreground.getActiveActivity() is SunsetActivity
    }

    /**
     * Held in memory only, so Braze location is requested at most once per process, on the first
     * foreground or grant that meets all three conditions.
     */
    private var isBrazeLocationInitialized: Boolean = false

    private fun tryInitializeBrazeLocationService() {
        if (hasBrazeSupport() &&
            hasLocationAndBackgroundLocationPermissions(this) &&
            !isBrazeLocationInitialized) {

            Braze.getInstance(context).requestLocationInitialization()
            isBrazeLocationInitialized = true
        }
    }

    /**
     * Holds the running opt-out update so that a new foreground event can cancel it before
     * starting another.
     */
    private var updateUserOutOfSaleJob: Job? = null

    private fun updateUserOptOutOfSaleStatus() {
        Timber.tag(LOG_TAG).d("updateUserOptOutOfSaleStatus")
        updateUserOutOfSaleJob?.cancel()
        updateUserOutOfSaleJob = launch {
            updateUserOptOutOfSaleStatus.execute()
            comscoreWrapper.updatePersistentLabels()
            // Cleared once the opt-out status and Comscore labels are updated; a call arriving
            // after this point starts a new job without cancelling the CCPA step below.
            updateUserOutOfSaleJob = null
            // Set CCPA String for OpenWrap usage
            createCCPAPrivacyStringForOpenWrap(
                shouldCheckConsentStatusInCF = ccpaRepository.shouldCheckConsentStatusInCF(),
                hasOptedOutOfSale = ccpaRepository.hasUserOptedOutOfSale()
            )?.let {
                // The string is built from ccpaRepository's two consent values; when
                // createCCPAPrivacyStringForOpenWrap returns null, setCCPAString is not called.
                POWConfiguration.getInstance().setCCPAString(it)
            }
        }
    }

    override fun hasBrazeSupport(): Boolean {
        // Read from resources on every call, not cached: any API key with non-whitespace text
        // counts as Braze support.
        return applicationContext.getString(R.string.com_braze_api_key)
            .isNotBlank()
    }
}
