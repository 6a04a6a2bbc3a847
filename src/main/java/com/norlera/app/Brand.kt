package com.norlera.app

import androidx.compose.ui.graphics.Color

/** The app's colours. */
object Brand {
    val hero = Color(0xFFC62828)
    val rescue = Color(0xFFD32F2F)
    val rescueDeep = Color(0xFF8E1B1B)
    val sky = Color(0xFF1E88E5)
    val amber = Color(0xFFE68A00)
    val calm = Color(0xFF2E7D32)
    val purple = Color(0xFF7B1FA2)
}

/** The tabs of the bottom bar. */
enum class AppTab { HOME, KIT, GUIDES, LOCAL_CHAT, INTERNET_CHAT }
