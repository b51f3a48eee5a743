/*
 * Holds the tapped push's deeplink as LiveData, built through its own factory.
 */
package com.torneren.android.app.notification_router

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Emits the deeplink of the tapped push, when it has one. */
class NotificationRouterViewModel(deeplink: Uri?) : ViewModel() {
    /**
     * A value is set only for a non-null deeplink; otherwise observers receive nothing.
     */
    val openDeepLinkScreenEvent: LiveData<Uri> = MutableLiveData<Uri>().apply { deeplink?.let { value = it } }
}

class NotificationRouterViewModelFactory(private val deeplink: Uri?) : ViewModelProvider.Factory {
    /**
     * Ignores modelClass, so asking it for another ViewModel type fails at the caller with
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = NotificationRouterViewModel(deeplink) as T
}
