/*
 * Tests the tooltip in two ways. A composed TooltipBox has its TooltipState shown from a
 * composition scope and dismissed directly, and its popup is found by scanning every window root
 * for a Compose root whose semantics carry the tooltip text. CouiTooltipPositionProvider is also
 * called directly with fixed window, anchor and popup sizes. The provider writes the side it picks
 * into the TooltipLayoutState passed to it, and the test reads that after each call.
 */
package io.github.dortalor.coui.kmp.basic

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class TooltipTest {

    /**
     * A Popup asks for a frame on every frame; paused, the choreographer gives them only as the
     * clock moves, so the harness's frames end.
     */
    @Before
    fun pauseChoreographer() {
        ShadowChoreographer.setPaused(true)
        // The exit waits with delay(), which must follow the looper's clock like the frames do.
        System.setProperty("kotlinx.coroutines.main.delay", "true")
    }

    /** The window root of the popup that shows [text], if one is open. */
    private fun popupShowing(text: String): View? =
        WindowManagerGlobal.getInstance().viewRootNames.mapNotNull { name ->
            WindowManagerGlobal.getInstance().getRootView(name)
        }.firstOrNull { root ->
            composeRoot(root)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false)?.any { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
            } == true
        }

    /**
     * Searches the view tree depth first and returns the first view that is a ViewRootForTest, or
     * null when no branch holds one.
     */
    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    @Test
    fun tooltipBoxShowsItsTooltipAndDismissesIt() {
        lateinit var scope: CoroutineScope
        lateinit var state: TooltipState
        val harness = ComposeHarness.launch {
            scope = rememberCoroutineScope()
            state = rememberTooltipState()
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.fillMaxSize()) {
                    TooltipBox(
                        state = state,
                        tooltip = { Tooltip(text = "Tip") },
                        modifier = Modifier.align(Alignment.Center),
                    ) { Text("Anchor") }
                }
            }
        }
        // Before show(), no window root holds the text Tip.
        assertNull(popupShowing("Tip"))

        // show() is launched on the composition's scope, while dismiss() below is called straight
        // from the test.
        scope.launch { state.show() }
        // 600 ms of clock lets the shown state and the popup settle before both are checked.
        harness.advance(600)
        assertTrue(state.isVisible)
        assertTrue(popupShowing("Tip") != null)

        state.dismiss()
        // The same advance after dismiss covers the exit's delay, which follows the looper clock
        // as set up in the @Before method.
        harness.advance(600)
        assertFalse(state.isVisible)
        assertNull(popupShowing("Tip"))
    }

    @Test
    fun tooltipGoesAboveItsAnchorUnlessOnlyBelowHasRoom() {
        val layoutState = TooltipLayoutState(density = 1f)
        val provider = CouiTooltipPositionProvider(layoutState)
        val window = IntSize(320, 470)
        val popup = IntSize(90, 72)

        // This anchor sits 8 px from the top, leaving only 8 px above for a 72 px popup but 470 -
        // 43 = 427 px below, so the provider picks Below.
        val nearTop = IntRect(150, 8, 170, 43)
        val belowTop = provider.calculatePosition(nearTop, window, LayoutDirection.Ltr, popup)
        assertEquals(TooltipSide.Below, layoutState.placement!!.side)
        assertTrue(belowTop.y >= nearTop.bottom)

        // This anchor ends 8 px from the 470 px bottom, leaving 427 px above and 8 px below, so
        // the provider keeps Above.
        val nearBottom = IntRect(150, 427, 170, 462)
        val aboveBottom = provider.calculatePosition(nearBottom, window, LayoutDirection.Ltr, popup)
        assertEquals(TooltipSide.Above, layoutState.placement!!.side)
        assertTrue(aboveBottom.y + popup.height <= nearBottom.top)
    }
}
