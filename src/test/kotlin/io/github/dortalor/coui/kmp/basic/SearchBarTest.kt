/*
 * Drives the search widgets through the harness's clicks and text entry and checks the state their
 * callbacks write back. The first test walks a SearchBar from collapsed to expanded: it picks a
 * history chip, types a query, clears the history and collapses. The second compares the height of
 * a folded SearchHistory with an unfolded one. The third checks that the fields in
 * TabWithSearchLayout and ToolbarFloatingSearchBar each update only their own query. Queries and
 * flags live in mutableStateOf vars that the composition reads, so writes from either side
 * recompose the UI.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.test.platform.app.InstrumentationRegistry
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchBarTest {

    /**
     * A finger puts a phone in touch mode; out of it (Robolectric's default) Android hands the
     * focus that a collapse clears straight back to the first focusable view, the search field.
     */
    @Before
    fun touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @Test
    fun searchBarExpandsTakesAQueryShowsAndClearsItsHistoryAndClearsOnCollapse() {
        var query by mutableStateOf("")
        var expanded by mutableStateOf(false)
        // A snapshot state list, so adds from onSearch and the clear from onClear both recompose
        // SearchHistory.
        val history = mutableStateListOf("kotlin", "compose")
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                SearchBar(
                    inputField = {
                        InputField(
                            query = query,
                            onQueryChange = { query = it },
                            onSearch = { history.add(0, it) },
                            expanded = expanded,
                            onExpandedChange = { expanded = it },
                            label = "Search",
                        )
                    },
                    onExpandedChange = { expanded = it },
                    expanded = expanded,
                ) {
                    SearchHistory(
                        title = "History",
                        items = history,
                        onItemClick = { query = it },
                        onClear = { history.clear() },
                        clearContentDescription = "Clear history",
                    )
                    Text("Results")
                }
            }
        }
        assertTrue(harness.has("Search"))
        // While collapsed, the history panel is not composed, so its items are absent.
        assertFalse(harness.has("kotlin"))

        // Clicking the editable field reports expansion through onExpandedChange; the advance lets
        // the panel appear.
        harness.click(harness.editable()).advance(500)
        assertTrue(expanded)
        assertTrue(harness.has("kotlin"))

        // A history chip hands its text on as the query.
        harness.click("compose")
        assertEquals("compose", query)

        // setText goes through the field's semantics and replaces the whole text, so "compose"
        // becomes "room" rather than gaining a suffix.
        harness.setText(harness.editable(), "room")
        assertEquals("room", query)
        // The label gives way to the query.
        assertFalse(harness.has("Search"))
        assertTrue(harness.has("room"))

        // Clearing the history fades the panel out and drops it.
        harness.click("Clear history").advance(800)
        assertTrue(history.isEmpty())
        assertFalse(harness.has("History"))

        // Written directly rather than through the UI, so the bar must react to the state alone.
        expanded = false
        harness.advance(1000)
        // Collapsing is expected to empty the query and remove the panel's content, including the
        // Results text.
        assertEquals("", query)
        assertFalse(harness.has("Results"))
    }

    @Test
    fun foldedHistoryShowsFewerLinesThanItsWholeList() {
        // Eighty items are far more than the folded line limit lets through, so folding has to cut
        // the height.
        val items = List(80) { "item$it" }
        var folded = 0
        var whole = 0
        ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Row {
                    // wrapContentHeight with unbounded = true lets the box take its content's full
                    // height, so onSizeChanged reports the unclipped height in pixels.
                    Box(Modifier.width(150.dp).wrapContentHeight(Alignment.Top, unbounded = true).onSizeChanged { folded = it.height }) {
                        SearchHistory(title = "History", items = items, onItemClick = {}, onClear = {})
                    }
                    Box(Modifier.width(150.dp).wrapContentHeight(Alignment.Top, unbounded = true).onSizeChanged { whole = it.height }) {
                        SearchHistory(
                            title = "All", items = items, onItemClick = {}, onClear = {},
                            maxLinesFolded = Int.MAX_VALUE,
                        )
                    }
                }
            }
        }.advance(500)
        // folded must be at least 1 pixel, so something was drawn, and strictly less than whole.
        assertTrue("folded $folded, whole $whole", folded in 1 until whole)
    }

    @Test
    fun tabWithSearchLayoutAndToolbarSearchBarHandOnTheQuery() {
        var tabQuery by mutableStateOf("")
        var toolbarQuery by mutableStateOf("")
        lateinit var toolbarState: ToolbarSearchState
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                // Caught during composition so that the test can call expand on the same state the
                // toolbar reads.
                toolbarState = rememberToolbarSearchState()
                Column {
                    TabWithSearchLayout(tabs = { Text("Tabs") }) {
                        InputField(
                            query = tabQuery,
                            onQueryChange = { tabQuery = it },
                            onSearch = {},
                            expanded = false,
                            onExpandedChange = {},
                            label = "Search tabs",
                        )
                    }
                    ToolbarFloatingSearchBar(state = toolbarState) {
                        InputField(
                            query = toolbarQuery,
                            onQueryChange = { toolbarQuery = it },
                            onSearch = {},
                            expanded = toolbarState.expanded,
                            onExpandedChange = {},
                            label = "Search toolbar",
                        )
                    }
                }
            }
        }
        assertTrue(harness.has("Tabs"))
        // At this point the tab layout's field is the only composed text field, since the
        // toolbar's field is composed only after expand.
        harness.setText(harness.editable(), "wifi")
        assertEquals("wifi", tabQuery)

        // The toolbar's search bar is composed only once its state expands.
        assertFalse(harness.has("Search toolbar"))
        toolbarState.expand()
        harness.advance(800)
        // merged = false finds the field's own node, which carries SetText, and last picks the
        // toolbar's field because it is declared after the tab layout in the Column.
        val toolbarField = harness.nodes(merged = false).last {
            it.config.contains(androidx.compose.ui.semantics.SemanticsActions.SetText)
        }
        harness.setText(toolbarField, "bluetooth")
        assertEquals("bluetooth", toolbarQuery)
        // The tab query is still "wifi", so typing in the toolbar field touched only its own
        // state.
        assertEquals("wifi", tabQuery)
    }
}
