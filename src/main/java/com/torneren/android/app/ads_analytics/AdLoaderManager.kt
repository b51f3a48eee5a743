package com.torneren.android.app.ads_analytics

import com.hearst.magnumapi.network.model.config.AppConfig
import com.torneren.android.app.application.HTVApplication
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Keeps what ad loading reads: the OpenWrap log level and the config values of the current app config.
 */
class AdLoaderManager private constructor() : KoinComponent {

    var isOpenWrapLogEnabled = false
        private set
    var openWrapConfigValues: AppConfig? = null
        private set

    fun setOpenWrapLogLevel(enabled: Boolean) {
        isOpenWrapLogEnabled = enabled
    }

    fun updateOpenWrapConfigurationValues() {
        // A snapshot: null until the config has loaded, and later config loads are not seen unless
        // this runs again.
        openWrapConfigValues = get<HTVApplication>().getAppConfigManager().appConfig
    }

    companion object {
        /**
         * Created on first use; lazy is synchronized by default, so every thread gets the same
         * instance.
         */
        private val singleton by lazy { AdLoaderManager() }
        fun getInstance(): AdLoaderManager = singleton
    }
}
