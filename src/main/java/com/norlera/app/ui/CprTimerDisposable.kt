package com.norlera.app.ui

import android.media.ToneGenerator
import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class CprTimerDisposable(
    private val view: View,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    /**
     * Undoes the timer's effects: lets the screen sleep again and frees the tone generator, if one
     * was created.
     */
    override fun dispose() {
        view.keepScreenOn = false
        tone?.release()
    }
}
