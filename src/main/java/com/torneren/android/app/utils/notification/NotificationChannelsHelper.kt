/*
 * Creates the general notification channel and checks whether pushes on a given channel can be
 * shown.
 */
package com.torneren.android.app.utils.notification

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.torneren.android.app.R

object NotificationChannelsHelper {
    const val GENERAL_CHANNEL_ID = "new_notif_chan_general"

    fun createGeneralNotificationChannel(context: Context) {
        val channel = NotificationChannelCompat.Builder(GENERAL_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.notification_channel_general))
            .build()
        // A repeat call with the same id keeps the existing channel's user settings.
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }
}

/** Notifications are on for the app and the channel exists and is not blocked. */
fun isPushEnabled(context: Context, channelId: String): Boolean {
    val manager = NotificationManagerCompat.from(context)
    // A channel that was never created gives false, even when app notifications are on.
    val channel = manager.getNotificationChannelCompat(channelId) ?: return false
    // IMPORTANCE_NONE is the importance a channel has once the user blocks it.
    return manager.areNotificationsEnabled() && channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
}
