/*
 * Builds OpenWrap's config with the Google Play page of the running package; the test expects it
 * to end in id=com.torneren.android.app.
 */
package com.torneren.android.app.videoplayer.openwrap

import android.content.Context
import com.hearst.android.hub.Result

data class OpenWrapConfig(val playStoreUrl: String)

/** OpenWrap's app values: the app's store page. */
class GetOpenWrapConfig(private val context: Context) {
    suspend fun execute(): Result<OpenWrapConfig> =
        Result.of { OpenWrapConfig("https://play.google.com/store/apps/details?id=${context.packageName}") }
}
