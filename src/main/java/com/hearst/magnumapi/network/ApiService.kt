package com.hearst.magnumapi.network

import com.hearst.magnumapi.network.gson.AppGson
import java.net.URL

/**
 * The content API client: reads `baseUrl + path` as JSON. The base URL is a setting
 * (`content_api_url`), which points at stubs/servers on this machine.
 */
class ApiService(private val baseUrl: String) {

    /**
     * Blocks the calling thread; path must carry no query string, since ?apikey= is appended.
     */
    fun <T> get(path: String, apiKey: String, type: Class<T>): T =
        AppGson.CUSTOM.fromJson(URL("$baseUrl$path?apikey=$apiKey").readText(), type)
}
