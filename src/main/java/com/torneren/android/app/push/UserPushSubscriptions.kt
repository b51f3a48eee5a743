/*
 * Keeps the user's alert subscriptions in step across memory, a LocalStore and Braze. Every change
 * goes through persist, which swaps the in-memory list, saves it, and then pushes each item's
 * attribute and subscribed flag to Braze. Lookups match by AlertsStandardItem.isSameAlert rather
 * than by equality. The public update methods are synchronized on the instance, so the list is not
 * replaced in the middle of an update.
 */
package com.torneren.android.app.push

import com.hearst.magnumapi.network.model.config.AlertsStandardItem
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import com.hearst.android.hub.androidutils.miscellaneous.LOG_TAG as HUB_LOG_TAG

import timber.log.Timber

/**
 * UserPushSubscriptions
 *
 * Handles user subscription for alerts and Braze
 */
class UserPushSubscriptions(
    private val localStorage: LocalStore,
    private val brazeAnalytics: BrazeAnalytics
) : UserPushSubscriptionsManager {

    /**
     * Loaded once from the LocalStore at construction; only persist assigns it, and reads are
     * synchronized.
     */
    override var subscriptionsList: List<PushSubscriptionItem> = localStorage.retrievePushSubscriptions()
        @Synchronized get
        private set

    interface LocalStore {
        fun retrievePushSubscriptions(): List<PushSubscriptionItem>
        fun savePushSubscriptions(newSubscriptionsList: List<PushSubscriptionItem>)
    }

    private fun persist(newSubscriptionsList: List<PushSubscriptionItem>) {
        Timber.tag(LOG_TAG).v("Updating user push subscriptions.")
        subscriptionsList = newSubscriptionsList
        localStorage.savePushSubscriptions(subscriptionsList)
        setUserPushSubscriptions(subscriptionsList)
    }

    /**
     * Items with a null or empty attribute are skipped, so the !! below never sees null.
     */
    private fun setUserPushSubscriptions(subscriptionsList: List<PushSubscriptionItem>) {
        subscriptionsList
            .filter { !it.alertsStandardItem.attribute.isNullOrEmpty() }
            .forEach {
                brazeAnalytics.setUserPushSubscription(it.alertsStandardItem.attribute!!, it.subscribed)
            }
    }

    private fun getSubscription(searchedItem: AlertsStandardItem): PushSubscriptionItem? {
        // Invalid alerts never match a saved subscription, so update calls for them change
        // nothing.
        if (!searchedItem.isValidAlert) {
            return null
        }

        return subscriptionsList.firstOrNull {
            AlertsStandardItem.isSameAlert(searchedItem, it.alertsStandardItem)
        }
    }

    @Synchronized
    override fun updateAlertSubscription(item: AlertsStandardItem, subscribe: Boolean) {
        val subscription = getSubscription(item)
        if (subscription != null) {
            Timber.tag(HUB_LOG_TAG).d("Updating subscription for ${item.name} to $subscribe")
            // The item is changed in place, so persist gets the same list back and in effect saves
            // it and resyncs Braze.
            subscription.subscribed = subscribe
            persist(subscriptionsList)
        }
    }

    @Synchronized
    override fun updateAlertSubscriptions(alertsAndShouldSubscribeBools: Map<AlertsStandardItem, Boolean>) {
        for ((item, subscribe) in alertsAndShouldSubscribeBools) {
            val subscription = getSubscription(item)
            if (subscription != null) {
                subscription.subscribed = subscribe
            }
        }
        // Runs even when no entry matched, so every call saves the list and resyncs Braze.
        persist(subscriptionsList)
    }

    @Synchronized
    override fun updateAndSubscribeToNewItems(newAlertsStandardList: List<AlertsStandardItem>) {
        val newAlertsAndShouldSubscribeList = ArrayList<PushSubscriptionItem>()

        var shouldSetNotifyNewEntryFlags = false
        for (item in newAlertsStandardList) {
            // New items take their subscribed state from auto_join, while items already saved keep
            // the user's earlier choice.
            var subscribed = item.auto_join
            // an item without a saved subscription is new, so it counts as a difference
            var filterDiffs = true
            val subscription = getSubscription(item)
            if (subscription != null) {
                // Once a difference is found, the flag stays true for the rest of the loop. For
                // example, with saved [A, B] and incoming [A, B2], where B2 is the same alert as B
                // but has other fields, the flag is set at B2.
                filterDiffs = shouldSetNotifyNewEntryFlags || item != subscription.alertsStandardItem
                subscribed = subscription.subscribed
            }
            val newItem = PushSubscriptionItem(item, subscribed)
            newAlertsAndShouldSubscribeList.add(newItem)

            // set notifyNewEntry flags when needed
            shouldSetNotifyNewEntryFlags = filterDiffs
        }

        // If notifyNewEntry flags didn't changed yet we verify if there are removed items
        if (!shouldSetNotifyNewEntryFlags) {
            // This branch is only reached when every incoming item matched a saved one unchanged.
            // An incoming list of the same length can still have dropped a saved alert, which the
            // loop below checks.
            if (newAlertsStandardList.size < subscriptionsList.size) {
                // fewer items than before means some were removed
                shouldSetNotifyNewEntryFlags = true
            } else {
                val currentUserAlertsStandardItems = subscriptionsList.map { it.alertsStandardItem }

                for (currentItem in currentUserAlertsStandardItems) {
                    val hasItem = newAlertsStandardList.find { AlertsStandardItem.isSameAlert(currentItem, it) } != null
                    if (!hasItem) {
                        shouldSetNotifyNewEntryFlags = true
                        break
                    }
                }
            }
        }

        // We completely overwrite the old list with the new one.
        if (shouldSetNotifyNewEntryFlags) {
            // When nothing was added, changed or removed, the stored list is kept and Braze is not
            // called.
            persist(newAlertsAndShouldSubscribeList)
        }
    }

    override fun setPushAlertsAttributesAgain() {
        // Takes one snapshot through the synchronized getter; this method itself is not
        // synchronized and saves nothing.
        val subscriptionsList = subscriptionsList
        Timber.tag(HUB_LOG_TAG).d("Retrieved user push subscriptions from local storage. Trying to resync with Braze.")
        setUserPushSubscriptions(subscriptionsList)
    }
}
