// The start of the app here: the real MainActivity and PartyBotApp under Robolectric (its host),
// against the stand-ins. Saves a screenshot of the first screen to target/start.png and prints its path.
// Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Its package is the app's, not com.dorribex.stubs, so that it runs inside Robolectric's sandbox.
package com.dorribex

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dorribex.stubs.StandInRunner
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(StandInRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        // The first screen is whatever follows "booting partybot…": sign-in, the shell, or the setup notice.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("booting partybot…").fetchSemanticsNodes().isEmpty() }
        rule.waitForIdle()
        val out = File("target/start.png").absoluteFile
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("first screen: $out")
    }
}
