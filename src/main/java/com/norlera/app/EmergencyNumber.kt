/*
 * One dialable emergency entry, with its shown label, icon and colour.
 */
package com.norlera.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class EmergencyNumber(
    val number: String,
    val labelKey: String,
    val icon: ImageVector,
    val color: Color,
)
