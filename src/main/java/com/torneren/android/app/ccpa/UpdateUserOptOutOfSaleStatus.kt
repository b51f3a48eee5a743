/*
 * Stores the CCPA flags in shared preferences and refreshes them from the content API.
 */
package com.torneren.android.app.ccpa

import com.torneren.android.app.data.network.Api
import com.torneren.android.app.utils.SharedPrefsUtils

/** The user's CCPA state, as the content API last gave it. */
class CcpaRepository {
    /**
     * Both flags read false until the first update stores them.
     */
    fun shouldCheckConsentStatusInCF(): Boolean = SharedPrefsUtils.prefs.getBoolean(APPLIES, false)
    fun hasUserOptedOutOfSale(): Boolean = SharedPrefsUtils.prefs.getBoolean(OPTED_OUT, false)

    fun update(status: CcpaStatus) {
        // Both flags are written in one edit, so readers see them change together.
        SharedPrefsUtils.prefs.edit().putBoolean(APPLIES, status.applies).putBoolean(OPTED_OUT, status.opted_out).apply()
    }

    private companion object {
        const val APPLIES = "ccpa_applies"
        const val OPTED_OUT = "ccpa_opted_out"
    }
}

data class CcpaStatus(val applies: Boolean = false, val opted_out: Boolean = false)

/** Refreshes [CcpaRepository] from the content API's `ccpa` document. */
class UpdateUserOptOutOfSaleStatus(private val ccpaRepository: CcpaRepository) {
    suspend fun execute() {
        // Errors from Api reach the caller and leave the stored flags as they were.
        ccpaRepository.update(Api.getOptOutOfSaleStatus())
    }
}
