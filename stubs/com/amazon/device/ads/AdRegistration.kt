// Stand-in for Amazon Publisher Services (APS), an ad SDK that no registry here serves: it keeps the
// values it is given, so a run can read them back, and loads no ads.
package com.amazon.device.ads

import android.content.Context

enum class MRAIDPolicy { CUSTOM }

object AdRegistration {
    var appKey: String? = null
        private set
    var isGeoLocationUsed = false
        private set
    var mraidVersions: List<String> = emptyList()
        private set
    var mraidPolicy: MRAIDPolicy? = null
        private set

    fun getInstance(appKey: String, context: Context): AdRegistration = apply { this.appKey = appKey }
    fun useGeoLocation(use: Boolean) { isGeoLocationUsed = use }
    fun setMRAIDSupportedVersions(versions: Array<String>) { mraidVersions = versions.toList() }
    fun setMRAIDPolicy(policy: MRAIDPolicy) { mraidPolicy = policy }
}
