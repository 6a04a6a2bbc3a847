/*
 * Robolectric tests of the home, settings and internet screens and of EmergencyDirectory's rules.
 * Onboarding is skipped before each test and the default locale is restored after it. numbers
 * switches AppSettings.region and checks that each directory number is on screen. started takes
 * the next activity intent Robolectric recorded. brightness samples a rendered pixel to tell the
 * light theme from the dark one.
 */
package com.norlera.app

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.norlera.app.ui.ContactLinks
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Home, Settings and Internet tabs (jobs 4, 12, 13). */
@RunWith(RobolectricTestRunner::class)
class HomeSettingsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each read pulls the next intent from the queue instead of keeping one.
     */
    private val started get() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    /**
     * Captured when the test instance is built, so restoreLocale can undo the Locale.setDefault
     * calls made in the tests.
     */
    private val locale = Locale.getDefault()

    @Before
    fun skipOnboarding() = compose.runOnUiThread { AppSettings.onboardingDone = true }

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Returns the directory's numbers for region after asserting that each one is displayed, so
     * the list and the screen are checked together.
     */
    private fun numbers(region: String): List<String> {
        compose.runOnUiThread { AppSettings.region = region }
        return EmergencyDirectory.items(region).map { it.number }.onEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun homeShowsTheChosenCountrysNumbersAndDialsThem() {
        // FR lists four numbers in this order and shows the SAMU label.
        assertEquals(listOf("15", "18", "112", "17"), numbers("FR"))
        compose.onNodeWithText("SAMU").assertExists()
        assertEquals(listOf("911"), numbers("US"))
        // After switching to US, the French 15 must be gone from the screen.
        compose.onNodeWithText("15").assertDoesNotExist()
        // Under fr-ZZ, region("auto") is null (see directoryRules), yet items("auto") still gives
        // 112 alone, and tapping it dials tel:112.
        Locale.setDefault(Locale("fr", "ZZ"))
        assertEquals(listOf("112"), numbers("auto"))
        compose.onNodeWithText("112").performClick()
        val dial = started
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:112", dial.dataString)
    }

    @Test
    fun homeCountsExpiredKitItems() {
        compose.onNodeWithText("à vérifier", substring = true).assertDoesNotExist()
        // An expiry two days in the past makes the item expired.
        val expired = KitItem(name = "Gaze", category = KitCategory.PANSEMENTS, quantity = 1, expiry = System.currentTimeMillis() - 2 * KitItem.DAY)
        // Adding through the application's kitStore on the UI thread must update the home count to
        // "1 à vérifier".
        compose.runOnUiThread { ApplicationProvider.getApplicationContext<NorleRaApp>().kitStore.add(expired) }
        compose.onNodeWithText("1 à vérifier").performScrollTo().assertExists()
    }

    @Test
    fun homeGuideShortcutOpensTheGuide() {
        compose.onNodeWithText("Hémorragie").performScrollTo().performClick()
        compose.onNodeWithText(Guides.bleeding.warning!!).assertExists()
        compose.onNodeWithText("Comprimer la plaie").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsChangeAppearanceAndCountryAtOnce() {
        compose.onNodeWithContentDescription("Réglages").performClick()
        // Above 128 means the default theme is light; choosing Sombre must drop the value below
        // 128.
        assertTrue(brightness() > 128)
        compose.onNodeWithText("Sombre").performClick()
        assertTrue(brightness() < 128)
        // Tapping the "Automatique (…)" row opens the country list. Belgium is named with the same
        // Locale call the screen uses, and picking it must set region to BE.
        compose.onNodeWithText("Automatique (", substring = true).performScrollTo().performClick()
        compose.onNodeWithText(Locale("", "BE").getDisplayCountry(AppLanguage.displayLocale(compose.activity))).performScrollTo().performClick()
        assertEquals("BE", AppSettings.region)
        // After settings close, home shows Belgium's merged medical-and-fire entry and police 101.
        compose.onNodeWithContentDescription("Fermer").performScrollTo().performClick()
        compose.onNodeWithText("Médical et pompiers").assertExists()
        compose.onNodeWithText("101").assertExists()
    }

    /**
     * Draws the decor view into an ARGB bitmap and averages the red, green and blue of the pixel
     * two in from the bottom-right corner, giving a value from 0 to 255.
     */
    private fun brightness(): Int {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixel = bitmap.getPixel(view.width - 2, view.height - 2)
        return (android.graphics.Color.red(pixel) + android.graphics.Color.green(pixel) + android.graphics.Color.blue(pixel)) / 3
    }

    @Test
    fun contactLinkOpensItsPage() {
        compose.onNodeWithContentDescription("Réglages").performClick()
        compose.onNodeWithText("Telegram").performScrollTo().performClick()
        val view = started
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(ContactLinks.TELEGRAM, view.dataString)
    }

    @Test
    fun internetTabReturnsHome() {
        compose.onNodeWithText("Internet").performClick()
        compose.onNodeWithText("Aucune connexion internet nécessaire").assertExists()
        // The matcher takes the clickable "Accueil" node that is not selectable, so a selectable
        // node with the same text is skipped.
        compose.onNode(hasText("Accueil") and hasClickAction() and !isSelectable()).performClick()
        compose.onNodeWithText("Numéros d'urgence").assertExists()
    }

    @Test
    fun directoryRules() {
        // Under Locale.FRANCE, a known code is kept, "auto" takes the locale's FR, and the unknown
        // ZZ also comes back as FR.
        Locale.setDefault(Locale.FRANCE)
        assertEquals("BE", EmergencyDirectory.region("BE"))
        assertEquals("FR", EmergencyDirectory.region("auto"))
        assertEquals("FR", EmergencyDirectory.region("ZZ"))
        // When the locale's country is not matched, "auto" yields null.
        Locale.setDefault(Locale("fr", "ZZ"))
        assertNull(EmergencyDirectory.region("auto"))
        // Shared numbers merge: a general number takes the label, medical and fire share one entry.
        assertEquals(listOf("Urgences"), EmergencyDirectory.items("US").map { it.labelKey })
        // BE lists the shared 100 first, then 112, then police 101.
        assertEquals(listOf("Médical et pompiers" to "100", "Urgences" to "112", "Police" to "101"),
            EmergencyDirectory.items("BE").map { it.labelKey to it.number })
        // MA has no general entry, only the merged medical-and-fire entry and police.
        assertEquals(listOf("Médical et pompiers", "Police"), EmergencyDirectory.items("MA").map { it.labelKey })
        // Sorted by French country names, Algérie, Allemagne, Arabie saoudite and Argentine come
        // first, and the sorted list is as long as profiles.
        val sorted = EmergencyDirectory.sortedRegions(Locale.FRENCH)
        assertEquals(listOf("DZ", "DE", "SA", "AR"), sorted.take(4))
        assertEquals(EmergencyDirectory.profiles.size, sorted.size)
    }
}
