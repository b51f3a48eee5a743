/*
 * Turns each Braze push payload into a notification on the general channel. Tapping it opens the
 * notification router, carrying the push's deeplink and campaign id. Each notification gets a
 * request code from the current time, so its pending intent does not replace an earlier push's.
 */
package com.torneren.android.app.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.braze.IBrazeNotificationFactory
import com.braze.models.push.BrazeNotificationPayload
import com.torneren.android.app.R
import com.torneren.android.app.notification_router.NotificationRouterActivity
import com.torneren.android.app.utils.notification.NotificationChannelsHelper

/**
 * Builds the notification of a Braze push; its tap opens [NotificationRouterActivity] with the
 * push's deeplink as data and its campaign id as the extra "cid".
 */
class HTVBrazeReceiver : IBrazeNotificationFactory {

    override fun createNotification(payload: BrazeNotificationPayload): Notification? {
        // With no context no notification can be built, so null is returned.
        val context = payload.context ?: return null
        // A null deeplink leaves the data unset; NEW_TASK is needed to start an activity from a
        // non-activity context.
        val intent = Intent(context, NotificationRouterActivity::class.java)
            .setData(payload.deeplink?.let(Uri::parse))
            .putExtra("cid", payload.campaignId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Equal intents share a PendingIntent unless request codes differ, and FLAG_UPDATE_CURRENT
        // would overwrite the earlier extras. toInt keeps only the low 32 bits of the millisecond
        // time.
        val pendingIntent = PendingIntent.getActivity(
            context, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Auto-cancel removes the notification once it is tapped.
        return NotificationCompat.Builder(context, NotificationChannelsHelper.GENERAL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_hnp_logo)
            .setContentTitle(payload.titleText)
            .setContentText(payload.contentText)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
    }
}
