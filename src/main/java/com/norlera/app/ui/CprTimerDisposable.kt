/*
 * Runs a CPR metronome card in Compose. A coroutine keyed on the running flag waits one beat per
 * loop, then advances elapsed time and the compression count and optionally beeps. While running,
 * the same effect keeps the screen on. CprTimerDisposable turns that off and releases the tone
 * generator when the composable leaves.
 */
package com.norlera.app.ui

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.View

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norlera.app.tr
import kotlinx.coroutines.delay

private class CprTimerDisposable(
    private val view: View,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
        // tone can be null when creating the ToneGenerator failed.
        tone?.release()
    }
}

/**
 * The compression metronome of the CPR guide: a beat at the chosen rate, compressions counted in
 * cycles of 30 with the breaths prompt between them, optional tone; the screen stays on while it
 * runs.
 */
@Composable
internal fun CprTimer() {
    val view = LocalView.current
    // Created once per composition. A construction failure becomes null, which turns off the beep
    // but leaves the timer working.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull() }
    var running by remember { mutableStateOf(false) }
    var sound by remember { mutableStateOf(false) }
    var rate by remember { mutableIntStateOf(110) }
    var compressions by remember { mutableIntStateOf(0) }
    var elapsed by remember { mutableLongStateOf(0L) }
    DisposableEffect(view, tone) { CprTimerDisposable(view, tone) }
    // A change to running cancels and restarts this block, so a pause stops the loop inside delay.
    LaunchedEffect(running) {
        view.keepScreenOn = running
        while (running) {
            // The rate is read on every loop, so a change applies from the next beat. Integer
            // division drops the remainder: at 110/min a beat is 545 ms, and 110 beats add 59,950
            // ms.
            val beat = 60_000L / rate
            delay(beat)
            elapsed += beat
            compressions++
            if (sound) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("Minuteur de massage"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // This is true only on exact multiples of 30, such as 30 or 60, so the breaths prompt
            // shows for one beat.
            Text(if (compressions > 0 && compressions % 30 == 0) tr("Donnez 2 insufflations") else tr("Comprimez en rythme"))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(tr("Compressions") + " : $compressions")
                // Counts completed cycles: 65 compressions shows cycle 2.
                Text(tr("Cycle") + " : ${compressions / 30}")
                // Shows minutes and zero-padded seconds: 125,000 ms shows 2:05.
                Text(tr("Durée") + " : " + "%d:%02d".format(elapsed / 60_000, elapsed / 1000 % 60))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The rate moves in steps of 5 and stays between 100 and 120 per minute.
                IconButton(onClick = { rate = (rate - 5).coerceAtLeast(100) }) { Icon(Icons.Filled.Remove, "-") }
                Text(tr("%lld /min", rate))
                IconButton(onClick = { rate = (rate + 5).coerceAtMost(120) }) { Icon(Icons.Filled.Add, "+") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { running = !running }) { Text(tr(if (running) "Pause" else "Démarrer")) }
                // Reset also stops the metronome.
                OutlinedButton(onClick = { running = false; compressions = 0; elapsed = 0L }) { Text(tr("Réinitialiser")) }
            }
            ToggleRow(tr("Son du métronome"), sound) { sound = it }
        }
    }
}
