/*
 * Stores the subscription list as one JSON string in shared preferences, through SharedPrefsUtils
 * and AppGson.CUSTOM. Reading never throws: a blank string or a parse failure gives an empty list.
 * A failed write is only logged.
 */
package com.torneren.android.app.push

import com.google.gson.reflect.TypeToken
import com.hearst.magnumapi.network.gson.AppGson
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG

import java.lang.reflect.Type

import timber.log.Timber

class UserPushSubscriptionsStoreImpl : UserPushSubscriptions.LocalStore {

    override fun retrievePushSubscriptions(): List<PushSubscriptionItem> {
        val json = SharedPrefsUtils.getUserPushSubscriptions()
        var subscriptionsList: List<PushSubscriptionItem> = ArrayList()
        if (json.isBlank()) {
            Timber.tag(LOG_TAG).d("No user push alerts subscriptions saved in local storage. Initializing empty.")
        } else {
            Timber.tag(LOG_TAG).d("Retrieving user push alerts subscriptions from local storage: $json")
            try {
                // The TypeToken keeps the element type, which a plain class literal would lose to
                // generic erasure.
                val typeOfList: Type = object : TypeToken<ArrayList<PushSubscriptionItem>>() {}.type
                subscriptionsList = AppGson.CUSTOM.fromJson(json, typeOfList)
            } catch (throwable: Throwable) {
                // The raw JSON is logged before the error so the bad value can be inspected.
                Timber.tag(LOG_TAG).i("json: $json")
                Timber.tag(LOG_TAG).e(throwable, "Unable to parse saved subscriptions list. Initializing empty.")
            }
        }
        return subscriptionsList
    }

    override fun savePushSubscriptions(newSubscriptionsList: List<PushSubscriptionItem>) {
        try {
            SharedPrefsUtils.setUserPushSubscriptions(AppGson.CUSTOM.toJson(newSubscriptionsList))
        } catch (e: Exception) {
            Timber.tag(LOG_TAG).w(e, "savePushSubscriptions")
        }
    }
}
