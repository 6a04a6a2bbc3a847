package com.norlera.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * App settings, persisted in SharedPreferences and held as Compose state, so a change shows at
 * once on every screen that reads it.
 */
object AppSettings {
    private lateinit var prefs: SharedPreferences
    private val values = mutableStateMapOf<String, Any?>()

    /** Loads the stored settings; called once from [NorleRaApp.onCreate]. */
    fun init(context: Context) {
        prefs = context.getSharedPreferences("norlera.settings", Context.MODE_PRIVATE)
        values.clear()
        values.putAll(prefs.all)
    }

    private fun <T> stored(default: T) = object : ReadWriteProperty<Any?, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = (values[property.name] ?: default) as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            values[property.name] = value
            prefs.edit().apply {
                when (value) {
                    is Boolean -> putBoolean(property.name, value)
                    is Int -> putInt(property.name, value)
                    else -> putString(property.name, value as String)
                }
            }.apply()
        }
    }

    var onboardingDone by stored(false)

    /** 0 follows the system, 1 light, 2 dark. */
    var appearance by stored(0)

    var compressImages by stored(true)

    /** The country of the emergency numbers: an ISO code of [EmergencyDirectory], or "auto". */
    var region by stored("auto")

    /** The name shown to the others in the local chat. */
    var chatName by stored("")

    /** This install's chat token, made on first use. */
    var chatToken by stored("")
}

object AppLanguage {
    /** The locale the app shows dates and countries in: its per-app language, else the system's. */
    fun displayLocale(context: Context): Locale = context.resources.configuration.locales[0]
}
