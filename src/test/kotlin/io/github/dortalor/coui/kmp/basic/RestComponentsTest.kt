package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.buildAnnotatedString
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestComponentsTest {

    @Test
    fun chipsSelectAndSuggestionChipsCallBack() {
        var suggested = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                var selected by remember { mutableStateOf(false) }
                Column {
                    Chip(selected = selected, onClick = { selected = !selected }, label = if (selected) "on" else "off")
                    SuggestionChip(onClick = { suggested++ }, label = "suggest")
                }
            }
        }
        harness.click("off")
        assertTrue(harness.has("on"))
        harness.click("suggest")
        assertEquals(1, suggested)
    }

    @Test
    fun linkTextCallsBackOnItsLink() {
        var clicked = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                LinkText(buildAnnotatedString { appendLink("terms", onClick = { clicked++ }) })
            }
        }
        // The link gets a semantics node of its own, clickable through its click action.
        harness.click(harness.nodes(merged = false).first { it.config.getOrNull(SemanticsActions.OnClick) != null })
        assertEquals(1, clicked)
    }

    @Test
    fun emptyStateShowsItsTextsAndAction() {
        var acted = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                EmptyState(title = "Nothing here", subtitle = "Add some", actionText = "Add", onActionClick = { acted++ })
            }
        }
        assertTrue(harness.has("Nothing here"))
        assertTrue(harness.has("Add some"))
        harness.click("Add")
        assertEquals(1, acted)
    }
}
