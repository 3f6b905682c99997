/*
 * Pixel tests of the progress indicators. NATIVE graphics mode makes Robolectric really draw, and
 * ComposeHarness.capture returns the drawn bitmap. Each test paints an indicator in pure colours
 * on a white ground and counts the exactly matching pixels. The checks therefore rest on how much
 * area each colour covers, not on layout.
 */
package io.github.dortalor.coui.kmp.basic

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressIndicatorTest {

    /**
     * Counts the pixels whose ARGB value matches exactly; blended edge pixels match neither colour
     * and are left out.
     */
    private fun Bitmap.count(color: Int): Int {
        var n = 0
        for (y in 0 until height) for (x in 0 until width) if (getPixel(x, y) == color) n++
        return n
    }

    @Test
    fun linearIndicatorFillsItsShareOfTheTrack() {
        // The test treats red as the filled part and blue as the remaining track.
        val colors = ProgressIndicatorColors(Color.Red, Color.Red, Color.Blue)
        val h = ComposeHarness.launch {
            COUITheme {
                // The white ground keeps every pixel outside the indicator from counting as red or
                // blue.
                Box(Modifier.background(Color.White).padding(8.dp)) {
                    LinearProgressIndicator(progress = 0.25f, modifier = Modifier.width(200.dp), colors = colors, heightDp = 8.dp)
                }
            }
        }.idle(3)
        val bitmap = h.capture()
        val red = bitmap.count(android.graphics.Color.RED)
        val blue = bitmap.count(android.graphics.Color.BLUE)
        assertTrue("nothing drawn", red > 0 && blue > 0)
        // With a quarter of the track filled, red should make up 0.25 of the red and blue pixels
        // together, within 0.05.
        assertEquals(0.25, red.toDouble() / (red + blue), 0.05)
    }

    // A turning spinner asks for a frame every frame, which the harness's looper never gets past,
    // so the spinner is drawn paused.
    @Test
    fun rotatingIndicatorDrawsItsArc() {
        val h = ComposeHarness.launch {
            COUITheme {
                Column(Modifier.background(Color.White)) {
                    RotatingProgressIndicator(color = Color.Red, size = 48.dp, ringSize = 44.dp, strokeWidth = 4.dp, paused = true)
                }
            }
        }.idle(3)
        val bitmap = h.capture()
        val red = bitmap.count(android.graphics.Color.RED)
        // A 270 degree arc of a 4dp stroke on a 44dp ring, at the test density.
        val density = h.activity.resources.displayMetrics.density
        // The stroke's centre line has a 40 dp diameter: the 44 dp ring less one 4 dp stroke.
        // Three quarters of that circumference times the stroke width gives the arc's area in dp²,
        // and density squared turns it into pixels. At density 1 that is about 377 pixels, and the
        // 30 percent margin covers blended edges.
        val expected = 0.75 * Math.PI * 40 * 4 * density * density
        assertEquals(expected, red.toDouble(), expected * 0.3)
    }
}
