/*
 * One shared Gson with default settings, which ApiService parses with.
 */
package com.hearst.magnumapi.network.gson

import com.google.gson.Gson

object AppGson {
    val CUSTOM: Gson = Gson()
}
