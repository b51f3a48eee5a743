package com.torneren.android.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.torneren.android.app.application.Application
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import servers.StubServers

/** The host's part for every test: the stub servers, WorkManager, and a clean slate afterwards. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun initWorkManager() {
        // The map lives in an object that outlasts each test, and the servers stay up between
        // tests, so entries are cleared before each test.
        StubServers.twcRegistrations.clear()
        // Robolectric cannot bind Firebase's session service, so the sessions SDK throws on its own thread,
        // which Android would not: only those throwables are dropped.
        val crashHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            if (e.stackTrace.none { it.className.startsWith("com.google.firebase.sessions") }) crashHandler?.uncaughtException(thread, e)
        }
        // A SynchronousExecutor runs work on the calling thread, so a work state is settled as
        // soon as the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun reset() {
        // Koin is global; startKoin throws if Koin is already started, so it is stopped here for
        // the next test's Application.
        stopKoin()
        // EventBus.getDefault() keeps a static instance; clearing it drops the subscribers left by
        // this test's screens.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done], while background work (network, IO) finishes. */
    fun idleUntil(done: () -> Boolean) {
        // A 10 s limit, after which check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives background threads time to post their results to the main
            // looper.
            Thread.sleep(10)
        }
    }

    fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
    )

    fun setLocation(latitude: Double, longitude: Double) = Location(LocationManager.FUSED_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        time = System.currentTimeMillis() - 60_000 // older than any cache
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(this)
    }

    /** A spy on Koin's instance of [T], given in its place from now on. */
    inline fun <reified T : Any> spyKoin(): T = Mockito.spy(GlobalContext.get().get<T>()).also { GlobalContext.get().declare(it) }

    /**
     * A dialog without an AppCompat title gives the string "null", because toString is called on a
     * null text.
     */
    fun dialogTitles() = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString() }

    fun awaitAppConfig() = idleUntil { app.getAppConfigManager().appConfig != null }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StubServers.start()
    }
}
