package com.norlera.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/** A single item of the first-aid kit. */
data class KitItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val category: KitCategory,
    val quantity: Int,
    val expiry: Long? = null, // epoch millis, null = no expiry
    /** Days before expiry to get reminded. Null = default lead (see [effectiveReminderDays]). */
    val reminderDays: Int? = null
) {
    /** The reminder lead time to apply, defaulting to 30 days (a month). */
    val effectiveReminderDays: Int get() = reminderDays ?: 30

    /** Calendar days from today to the expiry day: 0 on that day, negative after it; Int.MAX_VALUE without expiry. */
    val daysUntilExpiration: Int
        get() = expiry?.let {
            ChronoUnit.DAYS.between(LocalDate.now(), Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()).toInt()
        } ?: Int.MAX_VALUE

    fun isExpired(): Boolean = expiry != null && expiry < System.currentTimeMillis()

    /**
     * Uses a fixed 60-day window rather than reminderDays, and an already expired item also counts
     * as expiring soon.
     */
    fun isExpiringSoon(): Boolean =
        expiry != null && expiry < System.currentTimeMillis() + 60L * DAY

    fun isMissing(): Boolean = quantity == 0

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("category", category.key)
        put("quantity", quantity)
        expiry?.let { put("expiry", it) }
        reminderDays?.let { put("reminderDays", it) }
    }

    companion object {
        /**
         * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
         */
        const val DAY = 86_400_000L

        /**
         * A missing id gets a fresh random one, which becomes permanent once the list is saved
         * again. Absent expiry or reminderDays stay null, matching what toJson omits.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): KitItem = KitItem(
            id = o.optString("id", UUID.randomUUID().toString()),
            name = o.optString("name"),
            category = KitCategory.fromKey(o.optString("category")),
            quantity = o.optInt("quantity", 0),
            expiry = if (o.has("expiry")) o.getLong("expiry") else null,
            reminderDays = if (o.has("reminderDays")) o.getInt("reminderDays") else null
        )
    }
}
