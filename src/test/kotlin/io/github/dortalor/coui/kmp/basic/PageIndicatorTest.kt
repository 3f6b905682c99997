/*
 * Checks that a PageIndicator tracks a HorizontalPager and that tapping a dot scrolls the pager to
 * that page. The indicator is drawn with red dots and a blue trace. traceX finds the current
 * page's dot from the blue pixels in a captured bitmap, which is why native graphics is on. The
 * trace position before the tap is compared with the position after it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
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
class PageIndicatorTest {

    /** Mean x of the pixels drawn in the trace colour (blue), i.e. where the current page's dot is. */
    private fun traceX(h: ComposeHarness): Float {
        val bitmap = h.capture()
        var sum = 0f
        var count = 0
        // Scans only the top-left 200 by 40 pixels, where the indicator sits above the pager in
        // the column.
        for (y in 0 until minOf(bitmap.height, 40)) for (x in 0 until minOf(bitmap.width, 200)) {
            val p = bitmap.getPixel(x, y)
            val r = (p shr 16) and 0xFF
            val b = p and 0xFF
            // A pixel counts as trace when its blue is strong and its red weak, which leaves out
            // the red dots and most blended edges.
            if (b > 150 && r < 100) {
                sum += x; count++
            }
        }
        // Fails with a message here, rather than letting the function return the NaN that 0f / 0
        // gives.
        assertTrue("no trace drawn", count > 0)
        return sum / count
    }

    @Test
    fun indicatorFollowsThePagerAndTappedDotScrollsIt() {
        lateinit var state: PagerState
        val h = ComposeHarness.launch {
            COUITheme {
                // The pager has three pages, so the last dot is index 2.
                state = rememberPagerState { 3 }
                Column {
                    PageIndicator(
                        pagerState = state,
                        modifier = Modifier.testTag("indicator"),
                        colors = PageIndicatorColors(dotColor = Color.Red, traceColor = Color.Blue),
                    )
                    HorizontalPager(state, Modifier.size(100.dp)) { Box(Modifier.fillMaxSize()) }
                }
            }
        }
        val first = traceX(h)
        // Tapping near the right end picks the last dot, which scrolls the pager there.
        val bounds = h.nodeWithTag("indicator").boundsInRoot
        // The tap lands one pixel in from the right edge, on the vertical centre; advance(1500)
        // lets the scroll finish before currentPage is read.
        h.tap(Offset(bounds.right - 1f, bounds.center.y)).advance(1500)
        assertEquals(2, state.currentPage)
        val last = traceX(h)
        // The trace must move right by more than half the indicator's width. For example, with a
        // 60 px indicator and the first trace at 10, the last must be past 40.
        assertTrue("trace stayed at $first", last > first + bounds.width / 2f)
    }
}
