/*
 * Lists the four first-aid kit categories, each pairing a French label, used as its key, with a
 * Material icon and a Brand color.
 */
package com.norlera.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Catégories du kit de secours. */
enum class KitCategory(val key: String, val icon: ImageVector, val color: Color) {
    PANSEMENTS("Pansements", Icons.Filled.Healing, Brand.rescue),
    DESINFECTION("Désinfection", Icons.Filled.WaterDrop, Brand.sky),
    MEDICAMENTS("Médicaments", Icons.Filled.Medication, Brand.amber),
    OUTILS("Outils", Icons.Filled.ContentCut, Brand.calm);

    companion object {
        /**
         * Compares key with each entry's label exactly, accents and case included. Any miss,
         * including an empty string, falls back to PANSEMENTS, so the result is never null. For
         * example, fromKey("Outils") returns OUTILS, but fromKey("Desinfection") returns
         * PANSEMENTS.
         */
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: PANSEMENTS
    }
}
