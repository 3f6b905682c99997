/*
 * Exercises the overlay list popups: a plain list popup, a cascading popup with a sub-list, the
 * cascading popup's reaction to predictive-back gestures, and a navigation popup menu. Each popup
 * is shown inside a padded box next to an "Anchor" text. Each test usually holds visibility in a
 * snapshot-state show flag, so a callback that sets it to false recomposes the popup away. The
 * cascading back-gesture test instead feeds back events straight into the activity's
 * OnBackPressedDispatcher.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.popup.DropdownEntriesPopupContent
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListPopupTest {

    /**
     * Wraps the content in the theme and Scaffold. The padding moves the popup's surroundings away
     * from the window corner.
     */
    private fun host(content: @Composable () -> Unit) = ComposeHarness.launch {
        COUITheme {
            Scaffold {
                Box(Modifier.padding(top = 60.dp, start = 20.dp)) {
                    Text("Anchor")
                    content()
                }
            }
        }
    }

    @Test
    fun listPopupShowsItsRowsAndPicksOne() {
        // show is snapshot state, so the callbacks below that clear it trigger a recomposition
        // that removes the popup.
        var show by mutableStateOf(true)
        var picked = -1
        val entries = listOf(DropdownEntry(listOf(DropdownItem("Copy"), DropdownItem("Paste"))))
        val h = host {
            OverlayListPopup(show = show, onDismissRequest = { show = false }) {
                ListPopupColumn {
                    // The second lambda parameter is the item's index across the entries. "Paste"
                    // is second, so picking it sets picked to 1.
                    DropdownEntriesPopupContent(entries, DropdownDefaults.dropdownColors()) { _, item ->
                        picked = item
                        show = false
                    }
                }
            }
        }.advance(1000)
        assertTrue(h.texts().containsAll(listOf("Copy", "Paste")))
        h.click("Paste").advance(1000)
        assertEquals(1, picked)
        // "Copy" disappears only because the pick callback cleared show, not because the popup
        // closes by itself.
        assertFalse(h.has("Copy"))
    }

    @Test
    fun cascadingPopupOpensASubListAndPicksFromIt() {
        var show by mutableStateOf(true)
        var picked = ""
        val entries = listOf(
            DropdownEntry(
                listOf(
                    DropdownItem("Open"),
                    DropdownItem(
                        "Share",
                        children = listOf(
                            DropdownItem("Mail", onClick = { picked = "Mail" }),
                            DropdownItem("Chat", onClick = { picked = "Chat" }),
                        ),
                    ),
                )
            )
        )
        val h = host {
            OverlayCascadingListPopup(show = show, entries = entries, onDismissRequest = { show = false })
        }.advance(1000)
        assertTrue(h.has("Share"))
        // A child item stays hidden until its parent row is clicked.
        assertFalse(h.has("Mail"))

        h.click("Share").advance(1000)
        assertTrue(h.texts().containsAll(listOf("Mail", "Chat")))
        h.click("Chat").advance(1000)
        assertEquals("Chat", picked)
        // Picking from the sub-list has to call onDismissRequest, since that is the only place
        // that clears show.
        assertFalse(show)
        assertFalse(h.has("Share"))
    }

    @Test
    fun cascadingPopupFollowsABackGestureAndACancelledOneKeepsItsSubList() {
        val entries = listOf(
            DropdownEntry(listOf(DropdownItem("Open"), DropdownItem("Share", children = listOf(DropdownItem("Mail")))))
        )
        val h = host {
            OverlayCascadingListPopup(show = true, entries = entries, onDismissRequest = {})
        }.advance(1000)
        // The back dispatcher lives on ComponentActivity. Dispatching to it directly drives the
        // popup's back callback without any real system gesture.
        val back = (h.activity as ComponentActivity).onBackPressedDispatcher
        // Starts a left-edge back gesture and reports one progress value; the BackEventCompat
        // arguments are touch x, touch y, progress and edge. It then idles three frames so the
        // popup can lay out in its gesture state.
        fun startBack(progress: Float) {
            back.dispatchOnBackStarted(BackEventCompat(0f, 0f, 0f, BackEventCompat.EDGE_LEFT))
            back.dispatchOnBackProgressed(BackEventCompat(10f, 0f, progress, BackEventCompat.EDGE_LEFT))
            h.idle(3)
        }
        val width = h.node("Share").boundsInRoot.width
        // A tenth into the gesture the popup has shrunk by a tenth, not to a tenth.
        startBack(0.1f)
        // If the popup scaled to the progress value, a 200-px-wide row would drop to 20 px and
        // fail this check, which requires more than 160 px.
        assertTrue(h.node("Share").boundsInRoot.width > width * 0.8f)
        // Cancelling must restore the popup fully, so the following click on "Share" still lands
        // on the row.
        back.dispatchOnBackCancelled()
        h.advance(1000)

        h.click("Share").advance(1000)
        // A second half-way gesture with the sub-list open, then cancelled. The sub-list must
        // survive the cancel rather than being collapsed by the started gesture.
        startBack(0.5f)
        back.dispatchOnBackCancelled()
        h.advance(1000)
        assertTrue(h.has("Mail"))
    }

    @Test
    fun navigationPopupMenuNavigatesAndCloses() {
        var show by mutableStateOf(true)
        var route = ""
        val items = listOf(
            DropdownItem("Home", onClick = { route = "home" }),
            DropdownItem("Settings", onClick = { route = "settings" }),
        )
        val h = host {
            // Each item carries its own onClick, and the popup is expected to run it and then
            // request dismissal.
            OverlayNavigationPopupMenu(show = show, items = items, onDismissRequest = { show = false })
        }.advance(1000)
        assertTrue(h.texts().containsAll(listOf("Home", "Settings")))
        h.click("Settings").advance(1000)
        assertEquals("settings", route)
        assertFalse(h.has("Home"))
    }
}
