package com.norlera.app.ui

import androidx.compose.runtime.Composable

/**
 * Holds each settings section as one shared composable lambda instance.
 */
internal object ComposableSingletonsSettingsScreen {
  internal val lambda_1: @Composable () -> Unit = {
    SettingsScreenLambda1()
  }
  internal val lambda_2: @Composable () -> Unit = {
    SettingsScreenLambda2()
  }
  internal val lambda_3: @Composable () -> Unit = {
    SettingsScreenLambda3()
  }
}
