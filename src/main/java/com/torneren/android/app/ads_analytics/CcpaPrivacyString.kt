package com.torneren.android.app.ads_analytics

/**
 * The IAB US Privacy string for OpenWrap ("1YYN" opted out, "1YNN" not), or null where CCPA is not checked.
 */
fun createCCPAPrivacyStringForOpenWrap(shouldCheckConsentStatusInCF: Boolean, hasOptedOutOfSale: Boolean): String? =
    if (shouldCheckConsentStatusInCF) "1Y${if (hasOptedOutOfSale) "Y" else "N"}N" else null
