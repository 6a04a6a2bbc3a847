/*
 * Draws a round count badge that stays recomposable without the usual annotations doing it.
 * CountBadge opens a restart group, draws the circle and count, then registers a CountBadgeRestart
 * so the runtime can call it again with the same arguments. ExpiredBadge packs its colours into
 * Long values for it.
 */
package com.norlera.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A round badge of [size] dp showing [count], in packed colours; restarted by [CountBadgeRestart]. */
@Composable
fun CountBadge(size: Float, count: Int, background: Long, content: Long, changed: Int, defaults: Int): Any {
    val composer = currentComposer.startRestartGroup(0x6b1d)
    // The Long carries the colour's ULong bits unchanged, so Color(value.toLong().toULong()) gives
    // back the same colour.
    Box(Modifier.size(size.dp).background(Color(background.toULong()), CircleShape), contentAlignment = Alignment.Center) {
        // The text scales with the badge: the default 28 dp badge gets 28 × 0.45 = 12.6 sp.
        Text("$count", color = Color(content.toULong()), fontSize = (size * 0.45f).sp, fontWeight = FontWeight.Bold)
    }
    @Suppress("UNCHECKED_CAST")
    composer.endRestartGroup()?.updateScope(
        CountBadgeRestart(size, count, background, content, changed, defaults) as (Composer, Int) -> Unit,
    )
    return Unit
}

@Composable
fun ExpiredBadge(count: Int, background: Color, content: Color = Color.White, size: Float = 28f) {
    CountBadge(size, count, background.value.toLong(), content.value.toLong(), 0, 0)
}
