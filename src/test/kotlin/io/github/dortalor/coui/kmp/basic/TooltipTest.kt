package io.github.dortalor.coui.kmp.basic

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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

    private fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    private fun View.screenTop(): Int = IntArray(2).also(::getLocationOnScreen)[1]

    @Test
    fun tooltipShowsBelowOrAboveItsAnchorAsSpaceAllowsAndDismisses() {
        lateinit var scope: CoroutineScope
        lateinit var topState: TooltipState
        lateinit var bottomState: TooltipState
        val anchors = mutableMapOf<String, Rect>()
        val harness = ComposeHarness.launch {
            scope = rememberCoroutineScope()
            topState = rememberTooltipState()
            bottomState = rememberTooltipState()
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
                    TooltipBox(
                        state = topState,
                        tooltip = { Tooltip(text = "Top tip") },
                        modifier = Modifier.align(Alignment.TopCenter)
                            .onGloballyPositioned { anchors["top"] = it.boundsInWindow() },
                    ) { Text("Top anchor") }
                    TooltipBox(
                        state = bottomState,
                        tooltip = { Tooltip(text = "Bottom tip") },
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .onGloballyPositioned { anchors["bottom"] = it.boundsInWindow() },
                    ) { Text("Bottom anchor") }
                }
            }
        }
        val viewTop = harness.view.screenTop()

        // Asked for above, but the top anchor has no room there, so its tooltip opens below it.
        scope.launch { topState.show() }
        harness.advance(600)
        val topPopup = popupShowing("Top tip")!!
        println("DBG viewTop=$viewTop anchors=$anchors popupTop=${topPopup.screenTop()} h=${topPopup.height} lp=${topPopup.layoutParams} loc=${IntArray(2).also(topPopup::getLocationInWindow).toList()}")
        assertTrue(topPopup.screenTop() >= viewTop + anchors.getValue("top").bottom - 1)

        scope.launch { bottomState.show() }
        harness.advance(600)
        val bottomPopup = popupShowing("Bottom tip")!!
        assertTrue(bottomPopup.screenTop() + bottomPopup.height <= viewTop + anchors.getValue("bottom").top + 1)

        bottomState.dismiss()
        harness.advance(600)
        assertNull(popupShowing("Bottom tip"))
    }
}
