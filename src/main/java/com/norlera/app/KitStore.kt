package com.norlera.app

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.json.JSONArray

private const val KEY = "kit.items.v1"

/**
 * The persisted, observable first-aid kit: a single list of [KitItem].
 *
 * Stored as one JSON array in SharedPreferences and exposed as Compose state, so every screen
 * recomputes readiness and alerts reactively when an item changes.
 * On first launch it is seeded with a small sample kit (see [sample]) so there is something to see;
 * the user can edit or clear it.
 */
class KitStore(private val context: Context) {
    /**
     * Always replaced with a new list and never mutated in place, so Compose sees each change.
     */
    var items by mutableStateOf<List<KitItem>>(emptyList())
        private set

    private val prefs = context.getSharedPreferences("norlera", Context.MODE_PRIVATE)

    init {
        // Must run before the alarm sync below, which reads items.
        load()
        // Re-arm the (non-repeating) alarms on every start.
        ReminderScheduler.sync(context, items)
    }

    /** Share of kit items that are present and not expiring soon (0..1). */
    val readiness: Float
        get() = if (items.isEmpty()) 0f else
            items.count { !it.isMissing() && !it.isExpiringSoon() }.toFloat() / items.size

    /** Items that need attention: missing or expiring soon. */
    val alerts: List<KitItem>
        get() = items.filter { it.isMissing() || it.isExpiringSoon() }

    /** Total units of items in a given category. */
    fun count(category: KitCategory): Int =
        items.filter { it.category == category }.sumOf { it.quantity }

    fun add(item: KitItem) { items = items + item; save() }

    fun update(item: KitItem) {
        // An unknown id leaves the list unchanged, but it is still saved and the alarms are
        // re-synced.
        items = items.map { if (it.id == item.id) item else it }; save()
    }

    fun delete(item: KitItem) { items = items.filter { it.id != item.id }; save() }

    fun setQuantity(item: KitItem, quantity: Int) {
        // A negative quantity is clamped to 0, which marks the item missing.
        update(item.copy(quantity = quantity.coerceAtLeast(0)))
    }

    private fun load() {
        val raw = prefs.getString(KEY, null)
        if (raw == null) {
            // First launch: start the kit with a demo sample the user can edit or remove.
            items = sample()
            // Persisting the sample makes later launches find a stored value, so the sample is
            // never generated twice.
            save()
            return
        }
        // A single unreadable entry drops the whole kit to empty. That empty list is written back
        // only on the next save.
        items = runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { KitItem.fromJson(array.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun save() {
        val array = JSONArray()
        items.forEach { array.put(it.toJson()) }
        // apply() writes asynchronously; items already holds the new list.
        prefs.edit().putString(KEY, array.toString()).apply()
        // Keep the local expiry alarms in sync with the list.
        ReminderScheduler.sync(context, items)
    }

    /**
     * A small demo kit for first launch: good stock, some items expiring soon and one missing.
     */
    private fun sample(): List<KitItem> {
        // Int × Long is computed as Long, so large day counts don't overflow.
        fun inDays(days: Int) = System.currentTimeMillis() + days * KitItem.DAY

        // Readiness starts at 7/10 = 0.7: the 30- and 45-day items fall inside the 60-day window
        // and one item has quantity 0.
        return listOf(
            KitItem(name = "Pansements adhésifs", category = KitCategory.PANSEMENTS, quantity = 24, expiry = inDays(400)),
            KitItem(name = "Compresses stériles", category = KitCategory.PANSEMENTS, quantity = 10, expiry = inDays(30)), // expiring soon
            KitItem(name = "Bande élastique", category = KitCategory.PANSEMENTS, quantity = 2),
            KitItem(name = "Antiseptique", category = KitCategory.DESINFECTION, quantity = 1, expiry = inDays(45)), // expiring soon
            KitItem(name = "Sérum physiologique", category = KitCategory.DESINFECTION, quantity = 8, expiry = inDays(200)),
            KitItem(name = "Paracétamol 500 mg", category = KitCategory.MEDICAMENTS, quantity = 12, expiry = inDays(300)),
            KitItem(name = "Antihistaminique", category = KitCategory.MEDICAMENTS, quantity = 0, expiry = inDays(180)), // missing
            KitItem(name = "Ciseaux", category = KitCategory.OUTILS, quantity = 1),
            KitItem(name = "Pince à épiler", category = KitCategory.OUTILS, quantity = 1),
            KitItem(name = "Couverture de survie", category = KitCategory.OUTILS, quantity = 2)
        )
    }
}
