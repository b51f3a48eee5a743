/*
 * Contract for keeping the user's push alert subscriptions. Each subscription is a
 * PushSubscriptionItem that pairs an alert with a subscribed flag, and the flag can change in
 * place.
 */
package com.torneren.android.app.push

import com.hearst.magnumapi.network.model.config.AlertsStandardItem

interface UserPushSubscriptionsManager {
    val subscriptionsList: List<PushSubscriptionItem>
    fun updateAlertSubscription(item: AlertsStandardItem, subscribe: Boolean)
    fun updateAlertSubscriptions(alertsAndShouldSubscribeBools: Map<AlertsStandardItem, Boolean>)
    fun updateAndSubscribeToNewItems(newAlertsStandardList: List<AlertsStandardItem>)
    fun setPushAlertsAttributesAgain()
}

class PushSubscriptionItem(val alertsStandardItem: AlertsStandardItem, var subscribed: Boolean)
