// Stand-in for PubMatic OpenWrap's app info (see POWConfiguration.kt): keeps the store URL.
package com.pubmatic.openwrap.models

import android.content.Context

class POWApplicationInfo(context: Context) {
    var storeUrl: String? = null
        private set

    fun setStoreURL(url: String) { storeUrl = url }
}
