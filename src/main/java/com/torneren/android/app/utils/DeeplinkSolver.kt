/*
 * Declares the deeplink-handling contract and helpers that read parts of a deeplink Uri, look up a
 * menu item by its deeplink, and run an action on each LiveData change.
 */
package com.torneren.android.app.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.hearst.magnumapi.network.model.config.MenuItem

interface DeeplinkSolver {
    fun isDeeplink(uri: Uri): Boolean
    fun handleAppLink(context: Context, uri: Uri?, extras: Intent?)
    fun handleMenuItem(ctx: Context, menu: MenuItem?): Boolean
}

/** 0 is the host, then the path segments; "" where there is none. */
fun getDeeplinkSegmentByIndex(uri: Uri, index: Int): String =
    (if (index == 0) uri.host else uri.pathSegments.getOrNull(index - 1)) ?: ""

/** The numeric last path segment, or 0. */
fun Uri.getCoidFromUriLastPath(): Long = lastPathSegment?.toLongOrNull() ?: 0

object MenuItemFinder {
    /**
     * Matching ignores case, so "Weather" finds an item whose deeplink is "weather". A null menu
     * or no match gives null.
     */
    fun getMenuItemWithMatchingDeeplink(menu: List<MenuItem>?, deeplink: String): MenuItem? =
        menu?.firstOrNull { it.deeplink.equals(deeplink, ignoreCase = true) }
}

fun <T> LifecycleOwner.doOnChange(liveData: LiveData<T>, action: (T) -> Unit) {
    liveData.observe(this) { action(it) }
}
