/*
 * Robolectric tests that drive MainActivity through a compose rule. They cover the onboarding
 * pages and whether their completion outlasts recreation, the order in which back presses close
 * settings, a guide and tabs, and how Context.tr looks up keys and fills placeholders.
 */
package com.norlera.app

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, onboarding, navigation and tr (jobs 1 to 3). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun onboardingLeadsHomeAndIsNotShownAgain() {
        compose.onNodeWithText("Toujours prêt").assertExists()
        compose.onNodeWithText("Continuer").performClick()
        compose.onNodeWithText("Un kit à jour").assertExists()
        compose.onNodeWithText("Continuer").performClick()
        compose.onNodeWithText("Commencer").performClick()
        compose.onNodeWithText("Numéros d'urgence").assertExists()
        // The activity is recreated and AppSettings.init runs again on it, yet home must still
        // show without the first onboarding page.
        compose.activityRule.scenario.recreate()
        AppSettings.init(compose.activity)
        compose.onNodeWithText("Numéros d'urgence").assertExists()
        compose.onNodeWithText("Toujours prêt").assertDoesNotExist()
    }

    @Test
    fun backClosesSettingsThenGuideThenTab() {
        // Setting the flag directly skips onboarding, so the app opens on home.
        AppSettings.onboardingDone = true
        compose.onNodeWithContentDescription("Réglages").performClick()
        compose.onNodeWithText("Apparence").assertExists()
        // Each back() closes one layer: settings first, then the open guide back to the guide
        // list, then the Guides tab back to home.
        back()
        compose.onNodeWithText("Massage cardiaque").performClick()
        compose.onNodeWithText("Étape par étape").assertExists()
        back()
        compose.onNodeWithText("En cas de danger vital", substring = true).assertExists()
        back()
        compose.onNodeWithText("Numéros d'urgence").assertExists()
        // A guide left open behind a chat tab: back returns home at once.
        compose.onNodeWithText("Massage cardiaque").performClick()
        compose.onNodeWithText("Chat").performClick()
        back()
        compose.onNodeWithText("Numéros d'urgence").assertExists()
    }

    /**
     * The dispatcher is invoked on the UI thread, where Compose's back handlers run.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun trReturnsPinnedStringWithArguments() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // %lld takes 70 and %% becomes a single %, so the result is the key with its placeholders
        // filled.
        assertEquals("Votre kit est prêt à 70 %", context.tr("Votre kit est prêt à %lld %%", 70))
        assertEquals("« Gaze » expire le 3 mai. Pensez à le remplacer.", context.tr("« %@ » expire le %@. Pensez à le remplacer.", "Gaze", "3 mai"))
        // A key listed in L10nKeys resolves through getString to its string resource.
        assertEquals(context.getString(R.string.s_accueil_74fe3), context.tr("Accueil"))
        // With no arguments, getOrNull finds nothing, so %@ stays as written and the result equals
        // the key.
        assertEquals("Pas une clé %@", context.tr("Pas une clé %@"))
    }
}
