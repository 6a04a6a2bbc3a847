/*
 * Shows one settings row: a tinted photo icon, then a toggle whose checked state is read from
 * AppSettings.compressImages and whose changes are written straight back to it.
 */
package com.norlera.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norlera.app.AppSettings
import com.norlera.app.tr
import androidx.compose.material.icons.Icons

@Composable
internal fun PhotoSection() {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(Icons.Filled.Photo, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f), available because this Box sits in the Row's scope, gives the toggle all
        // width left after the icon and the 12 dp spacer.
        Box(Modifier.weight(1f)) {
            ToggleRow(
                label = tr("Compresser les images"),
                checked = AppSettings.compressImages,
                onCheckedChange = { AppSettings.compressImages = it },
            )
        }
    }
}
