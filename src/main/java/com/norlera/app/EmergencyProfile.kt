package com.norlera.app

/** Emergency numbers of one country. [general] is the catch-all number, null if the country has none. */
data class EmergencyProfile(
    val medical: String,
    val fire: String,
    val police: String,
    val general: String?,
)
