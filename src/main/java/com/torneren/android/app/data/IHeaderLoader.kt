package com.torneren.android.app.data

interface IHeaderLoader {
    fun initialize()
}

/** The request headers of the content API: the API key, set once at start. */
class HeaderLoader(private val apiKey: String) : IHeaderLoader {
    /**
     * Empty until initialize runs; anything read earlier carries no API key.
     */
    var headers: Map<String, String> = emptyMap()
        private set

    override fun initialize() {
        headers = mapOf("apikey" to apiKey)
    }
}
