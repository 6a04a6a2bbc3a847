/*
 * Robolectric tests of KitItem's JSON, expiry and readiness rules, of KitStore's totals and
 * loading, of ReminderScheduler's alarm times and syncing, and of when ReminderReceiver posts a
 * notification. item builds an OUTILS item whose expiry is a number of days from now, with now
 * fixed when the test instance is built.
 */
package com.norlera.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the kit and its reminders. */
@RunWith(RobolectricTestRunner::class)
class KitRulesTest {
    private val app = ApplicationProvider.getApplicationContext<NorleRaApp>()
    private val now = System.currentTimeMillis()
    /**
     * days null gives an item with no expiry; lead sets reminderDays.
     */
    private fun item(days: Int?, lead: Int? = null, quantity: Int = 1) =
        KitItem(name = "Gaze", category = KitCategory.OUTILS, quantity = quantity, expiry = days?.let { now + it * KitItem.DAY }, reminderDays = lead)

    @Test
    fun jsonRoundTripAndDefaults() {
        val full = item(100, lead = 7)
        // Writing an item to JSON and reading it back must give an equal item.
        assertEquals(full, KitItem.fromJson(full.toJson()))
        // From only a name and an unknown category, fromJson gives PANSEMENTS, quantity 0, no
        // expiry or reminder, a 30-day effective lead and a generated non-empty id.
        val bare = KitItem.fromJson(JSONObject().put("name", "Gaze").put("category", "inconnue"))
        assertEquals(listOf(KitCategory.PANSEMENTS, 0, null, null, 30),
            listOf(bare.category, bare.quantity, bare.expiry, bare.reminderDays, bare.effectiveReminderDays))
        assertTrue(bare.id.isNotEmpty())
    }

    @Test
    fun expiringSoonAndReadiness() {
        // The "soon" window ends between 59 and 61 days. An expired item counts as soon, and one
        // without expiry never does.
        assertTrue(item(59).isExpiringSoon())
        assertTrue(item(-1).isExpiringSoon())
        assertFalse(item(61).isExpiringSoon())
        assertFalse(item(null).isExpiringSoon())
        // An item one day past expiry gives -1; one with no expiry gives Int.MAX_VALUE.
        assertEquals(-1, item(-1).daysUntilExpiration)
        assertEquals(Int.MAX_VALUE, item(null).daysUntilExpiration)
        // Writing "[]" under the store's key makes the new KitStore start empty, and its readiness
        // is then 0.
        app.getSharedPreferences("norlera", Context.MODE_PRIVATE).edit().putString("kit.items.v1", "[]").commit()
        val kit = KitStore(app)
        assertEquals(0f, kit.readiness)
        // Four items are added: 200 days out, 30 days out, quantity 0, and no expiry. Readiness
        // 0.5 is two of the four, with two alerts and a category count of 3.
        listOf(item(200), item(30), item(null, quantity = 0), item(null)).forEach { kit.add(it) }
        assertEquals(0.5f, kit.readiness)
        assertEquals(2, kit.alerts.size)
        assertEquals(3, kit.count(KitCategory.OUTILS))
    }

    @Test
    fun triggerTime() {
        // triggerTime is null without an expiry, with a lead of 0 or below, or when the lead
        // reaches back past now (expiry 10 days out, lead 30).
        assertNull(ReminderScheduler.triggerTime(item(null)))
        assertNull(ReminderScheduler.triggerTime(item(100, lead = 0)))
        assertNull(ReminderScheduler.triggerTime(item(100, lead = -3)))
        assertNull(ReminderScheduler.triggerTime(item(10, lead = 30)))
        // 100 days minus a 30-day lead is about 70 days out; the range allows for the trigger
        // moving to 9 o'clock local time.
        val trigger = ReminderScheduler.triggerTime(item(100, lead = 30))!!
        assertTrue(trigger in now + 68 * KitItem.DAY..now + 71 * KitItem.DAY)
        assertEquals(9, java.util.Calendar.getInstance().apply { timeInMillis = trigger }.get(java.util.Calendar.HOUR_OF_DAY))
    }

    @Test
    fun syncCancelsWhatItScheduledBefore() {
        // The shadow records the alarms set on the app's AlarmManager.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val kept = item(100)
        // Two of the three items have an expiry, which gives two alarms.
        ReminderScheduler.sync(app, listOf(kept, item(200), item(null)))
        assertEquals(2, alarms.scheduledAlarms.size)
        // A second sync with only kept cancels the 200-day alarm, leaving one alarm whose intent
        // carries kept's id.
        ReminderScheduler.sync(app, listOf(kept))
        assertEquals(listOf(kept.id), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") })
    }

    @Test
    fun receiverPostsNothingWithoutNameOrPermission() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The same intent is reused: the second call adds name, so the third call has both the
        // name and the permission.
        val intent = Intent(app, ReminderReceiver::class.java).putExtra("id", "x").putExtra("expiry", now)
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderReceiver().onReceive(app, intent)
        // A name is missing but the permission is granted, so nothing is posted. Then a name
        // without permission posts nothing, and only both together post one notification.
        assertEquals(0, notifications.size())
        shadowOf(app as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderReceiver().onReceive(app, intent.putExtra("name", "Gaze"))
        assertEquals(0, notifications.size())
        shadowOf(app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderReceiver().onReceive(app, intent)
        assertEquals(1, notifications.size())
    }

    @Test
    fun unreadableKitLoadsEmpty() {
        // Malformed JSON under the key loads as an empty kit rather than failing.
        app.getSharedPreferences("norlera", Context.MODE_PRIVATE).edit().putString("kit.items.v1", "{pas du json").commit()
        assertTrue(KitStore(app).items.isEmpty())
    }
}
