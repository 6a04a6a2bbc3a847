package com.norlera.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPolice
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Phone
import java.util.Locale

/**
 * Emergency numbers per country, resolved from the stored region preference or the phone locale.
 * Regions not in the directory fall back to 112 for every service.
 */
object EmergencyDirectory {

    /**
     * The order of these constants has no effect; entry order comes from how the items are added.
     */
    private enum class Kind { MEDICAL, FIRE, POLICE, GENERAL }

    /**
     * The general number is optional, so entries given three arguments get a null general number.
     */
    private fun p(m: String, f: String, po: String, g: String? = null) =
        EmergencyProfile(m, f, po, g)

    /**
     * Keys are uppercase ISO country codes, matching the uppercased device country used in
     * lookups.
     */
    val profiles: Map<String, EmergencyProfile> = mapOf(
        "FR" to p("15", "18", "17", "112"),
        "BE" to p("100", "100", "101", "112"),
        "CH" to p("144", "118", "117", "112"),
        "LU" to p("112", "112", "113", "112"),
        "DE" to p("112", "112", "110", "112"),
        "AT" to p("144", "122", "133", "112"),
        "ES" to p("112", "112", "112", "112"),
        "IT" to p("118", "115", "113", "112"),
        "PT" to p("112", "112", "112", "112"),
        "NL" to p("112", "112", "112", "112"),
        "GB" to p("999", "999", "999", "112"),
        "IE" to p("112", "112", "112", "999"),
        "SE" to p("112", "112", "112", "112"),
        "NO" to p("113", "110", "112", "112"),
        "DK" to p("112", "112", "112", "112"),
        "FI" to p("112", "112", "112", "112"),
        "PL" to p("999", "998", "997", "112"),
        "GR" to p("166", "199", "100", "112"),
        "TR" to p("112", "112", "112", "112"),
        "RU" to p("103", "101", "102", "112"),
        "UA" to p("103", "101", "102", "112"),
        "US" to p("911", "911", "911", "911"),
        "CA" to p("911", "911", "911", "911"),
        "MX" to p("911", "911", "911", "911"),
        "BR" to p("192", "193", "190", "112"),
        "AR" to p("107", "100", "101", "911"),
        "AU" to p("000", "000", "000", "112"),
        "NZ" to p("111", "111", "111", "111"),
        "MA" to p("15", "15", "19"),
        "DZ" to p("14", "14", "17"),
        "TN" to p("190", "198", "197"),
        "SN" to p("15", "18", "17"),
        "CI" to p("185", "180", "110"),
        "EG" to p("123", "180", "122"),
        "SA" to p("997", "998", "999", "112"),
        "AE" to p("998", "997", "999", "112"),
        "IN" to p("108", "101", "100", "112"),
        "CN" to p("120", "119", "110"),
        "JP" to p("119", "119", "110"),
        "KR" to p("119", "119", "112")
    )

    /** The fallback profile used when no known region can be resolved. */
    private val fallback = EmergencyProfile("112", "112", "112", "112")

    /**
     * Resolves the stored region preference to an effective country code: [stored] when it
     * names a known country, the device region when [stored] is "auto" or unknown, or null
     * when neither is in the directory.
     */
    fun region(stored: String): String? {
        // "auto" is checked first so it always defers to the device region; an unknown stored code
        // falls through the same way.
        if (stored != "auto" && profiles.containsKey(stored)) return stored
        // An empty or unlisted device country fails the lookup and yields null, which makes
        // callers use the 112 fallback.
        val detected = java.util.Locale.getDefault().country.uppercase()
        return detected.takeIf { it in profiles }
    }

    /**
     * Always returns a profile: unknown or unresolvable regions get 112 for every service.
     */
    fun profile(stored: String): EmergencyProfile = region(stored)?.let { profiles[it] } ?: fallback

    /** Human-readable name of [stored]'s effective region, or null if none is known. */
    fun regionName(stored: String, locale: java.util.Locale): String? =
        region(stored)?.let { java.util.Locale("", it).getDisplayCountry(locale) }

    /** Country codes sorted by their locale-specific display names. */
    fun sortedRegions(locale: java.util.Locale): List<String> =
        profiles.keys.sortedBy { java.util.Locale("", it).getDisplayCountry(locale).lowercase(locale) }

    /**
     * The emergency entries for a region, one per distinct number; services sharing a number
     * are merged into a single labelled entry.
     */
    fun items(stored: String): List<EmergencyNumber> {
        val profile = profile(stored)
        // Uses the resolved region, not the raw preference, so "auto" on a device set to one of
        // these countries also gets this label.
        val isSamu = region(stored) in listOf("FR", "SN", "TN")
        val inputs = buildList {
            add(Kind.MEDICAL to profile.medical)
            add(Kind.FIRE to profile.fire)
            // Countries without a general number add no general entry, leaving at most three
            // entries.
            profile.general?.let { add(Kind.GENERAL to it) }
            add(Kind.POLICE to profile.police)
        }
        val numbers = linkedMapOf<String, MutableList<Kind>>()
        // Numbers are grouped in first-seen order, so entries keep the medical, fire, general,
        // police order; e.g. US maps all four kinds to 911 and yields one entry.
        for ((kind, number) in inputs) numbers.getOrPut(number) { mutableListOf() }.add(kind)
        return numbers.map { (number, kinds) ->
            when {
                // A number that includes the general service is always labelled as general, even
                // when other services share it.
                Kind.GENERAL in kinds -> EmergencyNumber(number, "Urgences", Icons.Filled.Phone, Brand.sky)
                Kind.MEDICAL in kinds && Kind.FIRE in kinds ->
                    EmergencyNumber(number, "Médical et pompiers", Icons.Filled.MedicalServices, Brand.rescue)
                Kind.MEDICAL in kinds ->
                    EmergencyNumber(number, if (isSamu) "SAMU" else "Médical", Icons.Filled.MedicalServices, Brand.rescue)
                Kind.FIRE in kinds ->
                    EmergencyNumber(number, "Pompiers", Icons.Filled.LocalFireDepartment, Brand.amber)
                else ->
                    EmergencyNumber(number, "Police", Icons.Filled.LocalPolice, Brand.calm)
            }
        }
    }
}
