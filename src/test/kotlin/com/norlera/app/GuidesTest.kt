/*
 * Opens the Guides tab of MainActivity before each test. The tests then check the order of the
 * guide list and one guide's content, the CPR timer under a hand-driven clock, the
 * country-dependent call button, and the lookup rules of Guides. screenKeptOn walks the window's
 * view tree to find any view that holds keepScreenOn.
 */
package com.norlera.app

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The guides and the CPR timer (jobs 7, 8). */
@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun openGuides() {
        // The flag is set on the UI thread before the first click, so the activity shows its tabs
        // instead of onboarding.
        compose.runOnUiThread { AppSettings.onboardingDone = true }
        compose.onNodeWithText("Guides").performClick()
    }

    @Test
    fun listsTheSixGuidesInOrderAndOpensOne() {
        // Each essential guide's title is found by its text, and its top y in root coordinates is
        // recorded. The list equals its sorted copy only if the titles appear top to bottom in
        // essentials order.
        val tops = Guides.essentials.map { compose.onNodeWithText(it.title).fetchSemanticsNode().positionInRoot.y }
        assertEquals(tops.sorted(), tops)
        // performScrollTo brings the row into view before the click, since the column can run past
        // the screen.
        compose.onNodeWithText("PLS").performScrollTo().performClick()
        compose.onNodeWithText(Guides.recovery.warning!!).assertExists()
        Guides.recovery.steps.forEach { compose.onNodeWithText(it.title).assertExists() }
        // The back control is found by its content description "Guides". Back on the list, the
        // intro line must show as rendered text with no literal ** markers.
        compose.onNodeWithContentDescription("Guides").performScrollTo().performClick()
        compose.onNodeWithText("**15**", substring = true).assertDoesNotExist()
        compose.onNodeWithText("En cas de danger vital, appelez d'abord le 15 ou le 112, puis suivez la fiche.").assertExists()
    }

    @Test
    fun cprTimerCountsPausesResetsAndKeepsTheScreenOn() {
        compose.onNodeWithText("Massage cardiaque").performClick()
        compose.onNodeWithText("Démarrer").performScrollTo()
        // With autoAdvance off, time moves only through the advanceTimeBy calls, so compression
        // counts are exact.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Démarrer").performClick()
        // In Long division 60_000 / 110 is 545 ms; times 31 that is 16_895 ms, plus a 100 ms
        // margin. That is 31 beats at 110 per minute, still in cycle 1.
        compose.mainClock.advanceTimeBy(60_000L / 110 * 31 + 100)
        compose.onNodeWithText("Compressions : 31").assertExists()
        compose.onNodeWithText("Cycle : 1").assertExists()
        assertTrue(screenKeptOn())
        compose.onNodeWithText("Pause").performClick()
        // Five paused seconds must leave the count at 31 and release keepScreenOn.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithText("Compressions : 31").assertExists()
        assertFalse(screenKeptOn())
        compose.onNodeWithText("Réinitialiser").performClick()
        // One frame lets the reset recompose before the zero count is checked.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Compressions : 0").assertExists()
        compose.onNodeWithText("Démarrer").performClick()
        // 545 × 30 + 100 = 16_450 ms; after the 30th compression the timer must ask for two
        // breaths.
        compose.mainClock.advanceTimeBy(60_000L / 110 * 30 + 100)
        compose.onNodeWithText("Donnez 2 insufflations").assertExists()
        assertTrue(screenKeptOn())
        // Leaving the guide with back must clear keepScreenOn within one second of clock time.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.mainClock.advanceTimeBy(1_000)
        assertFalse(screenKeptOn())
    }

    /**
     * True if the view or any descendant has keepScreenOn, searched depth first.
     */
    private fun screenKeptOn(view: View = compose.activity.window.decorView): Boolean =
        view.keepScreenOn || (view is ViewGroup && view.children.any { screenKeptOn(it) })

    @Test
    fun callButtonDialsTheCountrysMedicalNumber() {
        // With region CH, the burn guide's call button names 144, and tapping it must start
        // ACTION_DIAL to tel:144.
        compose.runOnUiThread { AppSettings.region = "CH" }
        compose.onNodeWithText("Brûlure").performScrollTo().performClick()
        compose.onNodeWithText("Appeler le 144").performScrollTo().performClick()
        // nextStartedActivity takes the next intent from the queue that Robolectric keeps of
        // started activities.
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:144", dial.action to dial.dataString)
    }

    @Test
    fun guideRules() {
        // Unknown and empty ids give null, "burn" maps to Guides.burn, and cpr is the only
        // essential guide with usesCprTimer.
        assertNull(Guides.byId("inconnu"))
        assertNull(Guides.byId(""))
        assertEquals(Guides.burn, Guides.byId("burn"))
        assertEquals(listOf(Guides.cpr), Guides.essentials.filter { it.usesCprTimer })
    }
}
