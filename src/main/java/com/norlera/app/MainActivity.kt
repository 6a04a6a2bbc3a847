/*
 * Hosts the whole Compose UI. It picks light or dark from the stored appearance setting, builds a
 * Material 3 theme with the brand colours, and shows RootScreen with the application's kit store
 * and chat service.
 */
package com.norlera.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Appearance 1 forces light and 2 forces dark. Any other value, including 0, follows
            // the system setting.
            val dark = when (AppSettings.appearance) {
                1 -> false
                2 -> true
                else -> isSystemInDarkTheme()
            }
            val colors = if (dark) darkColorScheme(primary = Brand.rescue, secondary = Brand.sky)
            else lightColorScheme(primary = Brand.rescue, secondary = Brand.sky)
            MaterialTheme(colorScheme = colors) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    RootScreen(app.kitStore, app.chatService)
                }
            }
        }
    }
}
