package com.norlera.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Une fiche premiers secours de la bibliothèque locale. */
data class FirstAidGuide(
    val id: String,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val color: Color,
    val minutes: Int,
    val warning: String? = null,
    val usesCprTimer: Boolean = false,
    val steps: List<GuideStep> = emptyList(),
)
