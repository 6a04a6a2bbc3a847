/*
 * Turns an expiry-reminder alarm into a notification: reads the id, name and expiry extras that
 * ReminderScheduler put on the alarm's intent, checks posting permission, makes sure the channel
 * exists, then posts a localized, auto-cancelling notice.
 */
package com.norlera.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.text.DateFormat

/** Posts a local notification when an item's expiry-reminder alarm fires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without a name, such as the ones built only for cancelling, posts nothing.
        val name = intent.getStringExtra("name") ?: return
        val expiry = intent.getLongExtra("expiry", 0L)
        val id = intent.getStringExtra("id") ?: name
        if (!ReminderScheduler.canNotify(context)) return // permission revoked since scheduling
        ReminderScheduler.createChannel(context)

        val notification = NotificationCompat.Builder(context, ReminderScheduler.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.tr("Kit de secours : produit bientôt périmé"))
            .setContentText(context.tr(
                "« %@ » expire le %@. Pensez à le remplacer.",
                name, formatDate(context, expiry, DateFormat.LONG)))
            .setAutoCancel(true)
            .build()
        try {
            // The id hash is the notification id, so a later reminder for the same item replaces
            // the earlier one.
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        } catch (e: SecurityException) { /* permission not granted */ }
    }
}
