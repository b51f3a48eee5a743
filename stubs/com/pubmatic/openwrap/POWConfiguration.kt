// Stand-in for PubMatic OpenWrap, an ad SDK that no registry here serves: it keeps the values it is
// given, so a run can read them back, and loads no ads.
package com.pubmatic.openwrap

import com.pubmatic.openwrap.models.POWApplicationInfo

class POWConfiguration private constructor() {
    var applicationInfo: POWApplicationInfo? = null
        private set
    var ccpa: String? = null
        private set

    fun setAppInfo(appInfo: POWApplicationInfo) { applicationInfo = appInfo }
    fun setCCPAString(ccpaString: String) { ccpa = ccpaString }

    companion object {
        private val instance = POWConfiguration()
        fun getInstance(): POWConfiguration = instance
    }
}
