/*
 * Checks how ListDetailLayout, SideNavigationBar and SidePaneLayout rearrange as the width they
 * get changes. Each test sets the component's width through a state value and reads the result in
 * two ways: counts of pure red and pure blue pixels in a captured bitmap, and the content width
 * recorded by onSizeChanged. The mdpi qualifier with a 1000 dp window makes one pixel equal one
 * dp, so widths are compared against plain numbers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1000dp-h1000dp-mdpi")
class PaneLayoutsTest {

    /** Pixels drawn in pure red (the list pane) and in pure blue (the detail pane). */
    private fun ComposeHarness.redAndBlue(bitmap: android.graphics.Bitmap = capture()): Pair<Int, Int> {
        var red = 0
        var blue = 0
        // Samples every fourth pixel in both directions, so each count is about a sixteenth of the
        // covered area. Only exact red or blue matches, so blended edge pixels count toward
        // neither.
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) {
            when (bitmap.getPixel(x, y)) {
                android.graphics.Color.RED -> red++
                android.graphics.Color.BLUE -> blue++
            }
        }
        return red to blue
    }

    @Test
    fun listDetailShowsBothPanesWhenWideAndOnePaneWhenNarrow() {
        // width and hasDetail are state, so changing them after launch recomposes the sized Box.
        var width: Dp by mutableStateOf(900.dp)
        var hasDetail by mutableStateOf(true)
        val h = ComposeHarness.launch {
            COUITheme {
                Box(Modifier.size(width, 640.dp)) {
                    ListDetailLayout(
                        list = { Box(Modifier.fillMaxSize().background(Color.Red)) },
                        // The detail is small, so a list placed under it would still show.
                        detail = if (hasDetail) ({ Box(Modifier.size(40.dp).background(Color.Blue)) }) else null,
                    )
                }
            }
        }
        val (wideRed, wideBlue) = h.redAndBlue()
        // At 900 dp, both the list and the detail pane are drawn.
        assertTrue(wideRed > 0 && wideBlue > 0)
        width = 360.dp
        // idle(3) lets the resize recompose before capture. At 360 dp, zero red shows that the
        // list pane is not drawn at all.
        val (narrowRed, narrowBlue) = h.idle(3).redAndBlue()
        assertEquals(0, narrowRed)
        assertTrue(narrowBlue > 0)
        hasDetail = false
        // With no detail, the narrow layout shows the list alone.
        val (listRed, listBlue) = h.idle(3).redAndBlue()
        assertTrue(listRed > 0)
        assertEquals(0, listBlue)
    }

    @Test
    fun sideNavigationDocksBesideTheContentWhenWideAndOverlaysItWhenNarrow() {
        var width: Dp by mutableStateOf(800.dp)
        var contentWidth = 0
        val h = ComposeHarness.launch {
            COUITheme {
                Box(Modifier.size(width, 600.dp)) {
                    SideNavigationBar(
                        drawerContent = { Box(Modifier.fillMaxSize().background(Color.Blue)) },
                        state = rememberSideNavigationBarState(initialOpen = true),
                    ) {
                        Box(Modifier.fillMaxSize().background(Color.Red).onSizeChanged { contentWidth = it.width })
                    }
                }
            }
        }.advance(1000)
        // mdpi, so px equal dp. Docked: the content gets what the 280 dp drawer leaves.
        assertEquals(800 - 280, contentWidth)
        val (dockedRed, dockedBlue) = h.redAndBlue()
        // Both colours are found, so the drawer and the content are drawn side by side.
        assertTrue(dockedRed > 0 && dockedBlue > 0)
        width = 400.dp
        h.advance(1000)
        // Overlay: the content keeps the full width and the drawer lies over it.
        assertEquals(400, contentWidth)
        assertTrue(h.redAndBlue().second > 0)
    }

    @Test
    fun sidePaneSitsBesideTheContentWhenWideAndOverItWhenNarrow() {
        var width: Dp by mutableStateOf(800.dp)
        var contentWidth = 0
        val h = ComposeHarness.launch {
            COUITheme {
                Box(Modifier.size(width, 600.dp)) {
                    // The content has no background, so any blue found comes from the pane.
                    SidePaneLayout(pane = { Box(Modifier.fillMaxSize().background(Color.Blue)) }) {
                        Box(Modifier.fillMaxSize().onSizeChanged { contentWidth = it.width })
                    }
                }
            }
        }.advance(1000)
        // mdpi: 1 px per dp. Split: the content gets what the 224 dp pane leaves.
        assertEquals(800 - 224, contentWidth)
        // The toggle is found by its content description. After the animation, the collapsed pane
        // leaves the content the full 800 px.
        h.click("Shrink and expand button").advance(1500)
        assertEquals(800, contentWidth)
        // No blue in the hardware capture means the collapsed pane draws nothing on screen.
        assertEquals(0, h.redAndBlue(h.captureHardware()).second)
        // Expands the pane again before narrowing, so the narrow check starts from an open pane.
        h.click("Shrink and expand button").advance(1500)
        // Narrow: the content keeps its full width and the pane pushes it aside.
        width = 400.dp
        h.advance(500)
        assertEquals(400, contentWidth)
        // Blue is present at 400 dp while the content keeps all 400 px, so the pane is drawn over
        // the content.
        assertTrue(h.redAndBlue(h.captureHardware()).second > 0)
    }
}
