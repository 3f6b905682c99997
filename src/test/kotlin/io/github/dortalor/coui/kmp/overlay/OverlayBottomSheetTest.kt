/*
 * Tests OverlayBottomSheet with a handle panel in a landscape window. The sheet must open
 * collapsed at its peek, expand when dragged up, ask to be dismissed when dragged to the bottom or
 * on back, and follow a slow drag. With allowDismiss = false, it must snap back to its peek and
 * never call onDismissRequest. All positions come from the body text's root bounds, and mdpi lets
 * pixel literals stand for dp.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Landscape, so a handle panel opens collapsed; mdpi keeps 1 px = 1 dp.
@Config(qualifiers = "w700dp-h400dp-mdpi")
class OverlayBottomSheetTest {

    @Test
    fun handleSheetOpensAtPeekDragsUpAndDismissesOnDragDownAndBack() {
        var show by mutableStateOf(true)
        var requests = 0
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    OverlayBottomSheet(
                        show = show,
                        handlePanel = true,
                        onDismissRequest = { requests++; show = false },
                    ) {
                        Box(Modifier.fillMaxSize()) { Text("Sheet body") }
                    }
                }
            }
        }.advance(1500)
        // The compose view's height in pixels. Every drag target below is measured up from this
        // value.
        val height = h.view.height.toFloat()
        fun bodyTop() = h.node("Sheet body").boundsInRoot.top

        // Collapsed: only the 82 dp peek shows above the window bottom.
        val peekTop = bodyTop()
        // The body top must lie inside the peek band. With a height of 400 it has to fall in (318,
        // 360): below the 82-dp line, but with at least 40 px of body showing.
        assertTrue("peek top $peekTop of $height", peekTop > height - 82f && peekTop < height - 40f)

        // Dragging the handle up expands the sheet.
        h.drag(Offset(350f, height - 75f), Offset(350f, height - 300f)).advance(1500)
        val expandedTop = bodyTop()
        assertTrue("expanded top $expandedTop", expandedTop < height - 200f)
        assertEquals(0, requests)

        // A drag down to the window bottom dismisses it.
        h.drag(Offset(350f, expandedTop), Offset(350f, height - 2f), steps = 5).advance(1500)
        assertEquals(1, requests)
        assertFalse(h.has("Sheet body"))

        // Back dismisses a shown sheet too.
        show = true
        h.advance(1500)
        assertTrue(h.has("Sheet body"))
        // Back counts as a second dismiss request. The callback also clears show, so the body
        // disappears.
        h.pressBack().advance(1500)
        assertEquals(2, requests)
        assertFalse(h.has("Sheet body"))
    }

    @Test
    fun sheetFollowsAFingerThatMovesSlowly() {
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    OverlayBottomSheet(show = true, handlePanel = true, onDismissRequest = {}) {
                        Box(Modifier.fillMaxSize()) { Text("Slow body") }
                    }
                }
            }
        }.advance(1500)
        val height = h.view.height.toFloat()
        val peekTop = h.node("Slow body").boundsInRoot.top
        // 2 px a frame, well below the touch slop, on the sheet's body.
        h.drag(Offset(350f, peekTop + 10f), Offset(350f, peekTop - 150f), steps = 80).advance(1500)
        val top = h.node("Slow body").boundsInRoot.top
        // Passing means the slow moves were not lost, and the sheet rose well above its peek.
        assertTrue("top $top, peek $peekTop", top < height - 200f)
    }

    @Test
    fun sheetThatMayNotDismissStaysOnDragDownAndBack() {
        var requests = 0
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    OverlayBottomSheet(
                        show = true,
                        handlePanel = true,
                        allowDismiss = false,
                        onDismissRequest = { requests++ },
                    ) {
                        Box(Modifier.fillMaxSize()) { Text("Kept body") }
                    }
                }
            }
        }.advance(1500)
        val height = h.view.height.toFloat()
        val peekTop = h.node("Kept body").boundsInRoot.top

        // The drag starts 10 px above the body top, near the handle, and ends at the bottom edge.
        // A dismissible sheet would request dismissal here.
        h.drag(Offset(350f, peekTop - 10f), Offset(350f, height - 2f), steps = 5).advance(1500)
        h.pressBack().advance(1500)
        assertEquals(0, requests)
        // It comes back to rest at its peek.
        val top = h.node("Kept body").boundsInRoot.top
        // A 2-px tolerance allows for sub-pixel rounding after the settle animation.
        assertTrue("top $top, peek $peekTop", kotlin.math.abs(top - peekTop) < 2f)
    }
}
