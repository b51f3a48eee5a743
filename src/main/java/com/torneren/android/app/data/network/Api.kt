/*
 * Central access to the content API.
 */
package com.torneren.android.app.data.network

import com.hearst.magnumapi.network.ApiService
import com.hearst.magnumapi.network.model.config.AppConfig
import com.torneren.android.app.ccpa.CcpaStatus
import com.torneren.android.app.data.local.ContentCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's content layer: reads through [ApiService], cached in [ContentCache]. */
object Api {
    private lateinit var apiService: ApiService
    private lateinit var contentCache: ContentCache
    private lateinit var apiKey: String
    lateinit var medianetId: String
        private set
    lateinit var topicsURL: String
        private set

    /**
     * Must run before any read or before medianetId or topicsURL are used; until then the lateinit
     * fields throw UninitializedPropertyAccessException.
     */
    fun init(apiService: ApiService, contentCache: ContentCache, apiKey: String, medianetId: String, topicsURL: String) {
        this.apiService = apiService
        this.contentCache = contentCache
        this.apiKey = apiKey
        this.medianetId = medianetId
        this.topicsURL = topicsURL
    }

    private suspend fun <T : Any> read(path: String, type: Class<T>): T = withContext(Dispatchers.IO) {
        // A cache hit returns without a request. On a miss, cast of null gives null, so the value
        // is fetched and stored under its path. Example: reading "config" twice within the cache's
        // lifetime makes one request.
        type.cast(contentCache.get(path)) ?: apiService.get(path, apiKey, type).also { contentCache.put(path, it) }
    }

    suspend fun getAppConfig(): AppConfig = read("config", AppConfig::class.java)

    suspend fun getOptOutOfSaleStatus(): CcpaStatus = read("ccpa", CcpaStatus::class.java)
}
