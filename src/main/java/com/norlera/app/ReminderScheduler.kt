package com.norlera.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import java.util.Calendar

/**
 * Local expiry reminders, fully on-device.
 *
 * For each kit item with an expiry date and a positive reminder lead, an [AlarmManager] alarm is set
 * for the morning (09:00) of `expiry - reminderDays`. Alarms are re-synced whenever the kit changes.
 * Notifications are posted from the receiver, only if the app may post them.
 */
object ReminderScheduler {
    const val CHANNEL = "kit_expiry"
    private const val KEY_SCHEDULED = "kit.reminders.scheduled"

    /** Registers the notification channel; idempotent. */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.tr("Rappels de péremption"),
                NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Millis at which the reminder should fire (09:00 N days before expiry), or null if none/past. */
    fun triggerTime(item: KitItem): Long? {
        val expiry = item.expiry ?: return null
        // A zero or negative lead disables the reminder.
        if (item.effectiveReminderDays <= 0) return null
        val cal = Calendar.getInstance()
        cal.timeInMillis = expiry
        // With the default lead of 30, an expiry on day D fires at 09:00 local time on D − 30. The
        // expiry's time of day is discarded.
        cal.add(Calendar.DAY_OF_YEAR, -item.effectiveReminderDays)
        cal.set(Calendar.HOUR_OF_DAY, 9)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        val trigger = cal.timeInMillis
        // Items already inside their lead window get no alarm.
        return if (trigger > System.currentTimeMillis()) trigger else null
    }

    /**
     * Re-arms exactly the alarms that should be pending: cancels every previously-scheduled id and
     * schedules the current ones (tracked ids stored in prefs).
     */
    fun sync(context: Context, items: List<KitItem>) {
        val alarm = context.getSystemService(AlarmManager::class.java) ?: return
        val prefs = context.getSharedPreferences("norlera", Context.MODE_PRIVATE)
        // Cancel exactly what was scheduled before.
        prefs.getStringSet(KEY_SCHEDULED, emptySet())?.forEach { id ->
            alarm.cancel(pendingIntent(context, id, null, null))
        }
        val scheduled = mutableSetOf<String>()
        items.forEach { item ->
            val trigger = triggerTime(item) ?: return@forEach
            // Never null once triggerTime returned a value; this line only unwraps it.
            val expiry = item.expiry ?: return@forEach
            // set() = one-shot alarm; re-armed again on the next sync.
            alarm.set(AlarmManager.RTC_WAKEUP, trigger, pendingIntent(context, item.id, item.name, expiry))
            scheduled.add(item.id)
        }
        // Only alarms actually set are recorded, so the next sync cancels exactly these.
        prefs.edit().putStringSet(KEY_SCHEDULED, scheduled).apply()
    }

    private fun pendingIntent(context: Context, id: String, name: String?, expiry: Long?): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            // A per-id action keeps intents distinct even when two ids share a hashCode request
            // code.
            action = "com.norlera.app.REMINDER.$id"
            putExtra("id", id)
            if (name != null) putExtra("name", name)
            if (expiry != null) putExtra("expiry", expiry)
        }
        return PendingIntent.getBroadcast(
            context, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Whether the app may post notifications (always true before API 33). */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
