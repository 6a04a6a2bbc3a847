/*
 * Wraps the language, appearance and photo composables as lambda values that SettingsScreen passes
 * to Section.
 */
package com.norlera.app.ui

import androidx.compose.runtime.Composable

internal object SettingsSections {
  internal val language: @Composable () -> Unit = {
    LanguageSection()
  }
  internal val appearance: @Composable () -> Unit = {
    AppearanceSection()
  }
  internal val photo: @Composable () -> Unit = {
    PhotoSection()
  }
}
