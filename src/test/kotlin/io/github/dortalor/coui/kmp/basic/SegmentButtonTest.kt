/*
 * Checks that tapping a SegmentButton segment selects it and slides the indicator under it. The
 * colours are forced to a white background and a pure blue indicator with transparent shadows, so
 * indicatorX can find the indicator by colour alone. It averages the x of every blue pixel in a
 * captured frame, and native graphics mode makes that capture real.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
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
class SegmentButtonTest {

    /** Mean x of the blue indicator's pixels. */
    private fun indicatorX(h: ComposeHarness): Float {
        val bitmap = h.capture()
        var sum = 0f
        var count = 0
        // Sampling every second row and column quarters the work, and for a solid shape the mean x
        // stays close to the full mean.
        for (y in 0 until bitmap.height step 2) for (x in 0 until bitmap.width step 2) {
            val p = bitmap.getPixel(x, y)
            // Android packs pixels as ARGB, so the low byte is blue, bits 16-23 are red and bits
            // 8-15 are green. The test keeps pixels that are strongly blue with little red or
            // green, which rules out the white background.
            if ((p and 0xFF) > 200 && ((p shr 16) and 0xFF) < 60 && ((p shr 8) and 0xFF) < 60) {
                sum += x; count++
            }
        }
        assertTrue("no indicator drawn", count > 0)
        return sum / count
    }

    @Test
    fun tappedSegmentIsSelectedAndTheIndicatorMovesToIt() {
        var selected by mutableIntStateOf(0)
        val h = ComposeHarness.launch {
            COUITheme {
                SegmentButton(
                    items = listOf("Day", "Week", "Month"),
                    selectedIndex = selected,
                    onSelectedIndexChange = { selected = it },
                    colors = SegmentButtonDefaults.segmentButtonColors(
                        backgroundColor = Color.White,
                        indicatorColor = Color.Blue,
                        indicatorShadowColor = Color.Transparent,
                        indicatorShadowEndColor = Color.Transparent,
                    ),
                )
            }
        }
        val before = indicatorX(h)
        // A real tap at the segment's centre, followed by 1500 of frames so the indicator can
        // finish moving.
        h.tap(h.node("Month").boundsInRoot.center).advance(1500)
        assertEquals(2, selected)
        val after = indicatorX(h)
        // The 20-pixel margins allow for antialiased edges and the two-pixel sampling grid.
        assertTrue("indicator stayed at $before", after > before + 20f)
        assertTrue(kotlin.math.abs(after - h.node("Month").boundsInRoot.center.x) < 20f)
    }
}
