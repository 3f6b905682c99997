/*
 * Composes the progress and loading dialog layouts with a popup host that draws content inline
 * only while visible, so each dialog lives in the harness's own tree. Each test checks the texts,
 * presses Cancel, and checks that the callback ran once and the dialog left. The progress test
 * also counts pure red and blue pixels to check that the bar's fill matches progress 0.5.
 */
package io.github.dortalor.coui.kmp.layout

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.basic.ProgressIndicatorColors
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressDialogLayoutTest {

    /**
     * Counts pixels exactly equal to one ARGB colour over the whole bitmap.
     */
    private fun Bitmap.count(color: Int): Int {
        var n = 0
        for (y in 0 until height) for (x in 0 until width) if (getPixel(x, y) == color) n++
        return n
    }

    @Test
    fun progressDialogShowsItsValueAndCancels() {
        var show by mutableStateOf(true)
        var cancelled = 0
        val h = ComposeHarness.launch {
            COUITheme {
                ProgressDialogContentLayout(
                    show = show,
                    progress = 0.5f,
                    popupHost = { visible, content -> if (visible) content() },
                    title = "Copying",
                    titleColor = Color.Black,
                    cancelAction = DialogButtonBarAction("Cancel") { cancelled++; show = false },
                    progressColors = ProgressIndicatorColors(Color.Red, Color.Red, Color.Blue),
                    backgroundColor = Color.White,
                    enableWindowDim = false,
                )
            }
        }.advance(600)
        assertTrue(h.texts().containsAll(listOf("Copying", "Cancel")))
        val bitmap = h.captureHardware()
        val red = bitmap.count(android.graphics.Color.RED)
        val blue = bitmap.count(android.graphics.Color.BLUE)
        assertTrue("no progress bar drawn", red > 0 && blue > 0)
        // With progress 0.5, red must make up 0.5 of the red and blue pixels, within 0.05. So 100
        // red to 100 blue passes, 55 to 45 sits at the limit, and 60 to 40 fails.
        assertEquals(0.5, red.toDouble() / (red + blue), 0.05)

        // The Cancel action both counts the click and sets show to false, so after the advance the
        // popup host stops drawing the content.
        h.click("Cancel").advance(600)
        assertEquals(1, cancelled)
        assertFalse(h.has("Copying"))
    }

    @Test
    fun loadingDialogShowsItsTextAndCancels() {
        ComposeHarness.pauseFrames()
        var show by mutableStateOf(true)
        var cancelled = 0
        val h = ComposeHarness.launch {
            COUITheme {
                LoadingDialogContentLayout(
                    show = show,
                    popupHost = { visible, content -> if (visible) content() },
                    text = "Loading",
                    cancelAction = DialogButtonBarAction("Cancel") { cancelled++; show = false },
                    enableWindowDim = false,
                )
            }
        }.advance(600)
        assertTrue(h.texts().containsAll(listOf("Loading", "Cancel")))
        h.click("Cancel").advance(600)
        assertEquals(1, cancelled)
        assertFalse(h.has("Loading"))
    }
}
