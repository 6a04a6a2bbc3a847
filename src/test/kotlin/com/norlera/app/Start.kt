/*
 * Launches MainActivity under Robolectric through the launcher intent that the package manager
 * resolves, then waits for Compose to settle. It prints every text found in the semantics tree and
 * renders the window's decor view into a PNG file. The empty compose rule attaches to whichever
 * activity the scenario starts, so the rule and the scenario work on one UI.
 */
package com.norlera.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=Start`, see README): runs the app in Robolectric, its
 * Android host here, from the manifest's launcher intent; prints the first screen's texts and
 * saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The `!!` fails the run here if the manifest declares no launcher activity for this
        // package.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // A view that has not been laid out reports 0 by 0, and createBitmap rejects a
                // zero size; coerceAtLeast(1) gives a 1 by 1 image instead.
                val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The path is relative to the working directory, and the target directory must
                // already exist. PNG is lossless, so the quality of 100 is ignored.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Saved target/screen.png")
        }
    }
}
