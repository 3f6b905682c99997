/*
 * Exercises Scaffold's layout and its popup host. The first test checks three things: the top bar,
 * body and bottom bar all appear; the content padding keeps the body between the bars; and a
 * PopupLayout declared inside the padded content shows and hides with its state while being drawn
 * above the bars. The second test nests one Scaffold in another, pushed down by 100 dp, and checks
 * where two popups land depending on renderInRootScaffold. Each assertion follows a harness
 * advance so that animations settle first.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScaffoldTest {

    @Test
    fun showsTopBarContentAndBottomBarAndHostsAPopupAboveThem() {
        val show = mutableStateOf(false)
        // Captured from inside the content lambda so that the padding Scaffold computed can be
        // checked after launch; each recomposition of the content overwrites it.
        var padding = PaddingValues()
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold(
                    topBar = { SmallTopAppBar(title = "Top") },
                    bottomBar = { Text("Bottom") },
                ) { contentPadding ->
                    padding = contentPadding
                    Column(Modifier.padding(contentPadding)) {
                        Text("Body")
                        // The popup is given the MutableState itself, so writing show.value later
                        // shows or hides it.
                        COUIPopupUtils.PopupLayout(isShow = show, enableWindowDim = false) { Text("Popup") }
                    }
                }
            }
        }.advance(300)
        assertTrue(h.texts().containsAll(listOf("Top", "Body", "Bottom")))
        assertFalse(h.has("Popup"))
        // The content is padded clear of both bars, so the body sits between them.
        val top = h.node("Top").boundsInRoot
        val body = h.node("Body").boundsInRoot
        val bottom = h.node("Bottom").boundsInRoot
        // Both paddings must be positive: with bars on both sides, the content lambda has to be
        // told to clear each of them.
        assertTrue(padding.calculateTopPadding().value > 0f && padding.calculateBottomPadding().value > 0f)
        assertTrue(body.top >= top.bottom && body.bottom <= bottom.top)

        show.value = true
        // Waits 600, the same as for the hide below, so the popup's entry can finish before it is
        // looked up.
        h.advance(600)
        // The popup is drawn by the Scaffold's host at the top of the window, not in the padded
        // content where it was declared.
        assertTrue(h.has("Popup"))
        // top.bottom is the top bar's lower edge, so a popup starting above it cannot lie inside
        // the padded column.
        assertTrue(h.node("Popup").boundsInRoot.top < top.bottom)

        show.value = false
        h.advance(600)
        assertFalse(h.has("Popup"))
    }

    @Test
    fun aNestedScaffoldSendsPopupsToTheOutermostHostUnlessToldToKeepThem() {
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    Box(Modifier.padding(top = 100.dp)) {
                        Scaffold {
                            COUIPopupUtils.PopupLayout(isShow = remember { mutableStateOf(true) }, enableWindowDim = false) {
                                Text("Root")
                            }
                            COUIPopupUtils.PopupLayout(
                                isShow = remember { mutableStateOf(true) },
                                enableWindowDim = false,
                                renderInRootScaffold = false,
                            ) {
                                Text("Local")
                            }
                        }
                    }
                }
            }
        }.advance(600)
        // The inner Scaffold's top in pixels is 100 dp times the density: for example, 100 at
        // density 1 or 275 at density 2.75.
        val inner = 100f * h.view.resources.displayMetrics.density
        // Default routing sends this popup to the outer host, which the 100 dp padding does not
        // shift, so it starts above the inner Scaffold.
        assertTrue(h.node("Root").boundsInRoot.top < inner)
        // With renderInRootScaffold = false, this popup stays with the inner Scaffold and starts
        // at or below its offset.
        assertTrue(h.node("Local").boundsInRoot.top >= inner)
    }
}
