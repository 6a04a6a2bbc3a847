/*
 * Lists the three appearance choices as rows. Each row is marked selected when its value matches
 * AppSettings.appearance, and a tap stores that value, which MainActivity reads to pick its theme.
 */
package com.norlera.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.HorizontalDivider
import com.norlera.app.AppSettings
import com.norlera.app.tr

@Composable
internal fun AppearanceSection() {
    // The first element is what AppSettings.appearance stores; the label is translated through tr
    // before display.
    val options = listOf(
            Triple(0, "Automatique", Icons.Filled.BrightnessAuto),
            Triple(1, "Clair", Icons.Filled.LightMode),
            Triple(2, "Sombre", Icons.Filled.DarkMode),
        )
        // Each Triple is destructured in place. A divider goes only between rows, never above the
        // first.
        options.forEachIndexed { idx, (value, label, icon) ->
            if (idx > 0) HorizontalDivider()
            ChoiceRow(
                icon = icon,
                label = tr(label),
                selected = AppSettings.appearance == value,
                onClick = { AppSettings.appearance = value },
            )
        }
}
