package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingActionButtonTest {

    @Test
    fun floatingActionButtonCallsBackOnTap() {
        var clicks = 0
        val h = ComposeHarness.launch {
            COUITheme { FloatingActionButton(onClick = { clicks++ }, material = false) { BasicText("Add") } }
        }
        h.tap(h.node("Add").boundsInRoot.center).advance(500)
        assertEquals(1, clicks)
        // A plain tap also gives haptic feedback.
        assertNotEquals(-1, shadowOf(h.view).lastHapticFeedbackPerformed())
    }

    @Test
    fun expandableFabOpensShowsItsItemsAndCallsTheTappedOne() {
        var expanded by mutableStateOf(false)
        var picked = ""
        val items = listOf("Edit", "Share").map { name ->
            FloatingActionButtonItem(icon = { BasicText(name.take(1)) }, label = name, onClick = { picked = name })
        }
        val h = ComposeHarness.launch {
            COUITheme {
                // Bottom end, so the items stack upwards inside the window.
                Box(Modifier.fillMaxSize()) {
                    ExpandableFloatingActionButton(
                        expanded = expanded,
                        onExpandedChange = { expanded = it },
                        items = items,
                        modifier = Modifier.align(Alignment.BottomEnd),
                        material = false,
                    ) { BasicText("+") }
                }
            }
        }
        assertFalse(h.has("Share"))
        h.tap(h.node("+").boundsInRoot.center).advance(1500)
        assertTrue(expanded)
        assertTrue(h.has("Edit") && h.has("Share"))
        // Item taps are dropped while the menu animates. Its timer is a coroutine delay, which
        // runs on real time under Robolectric.
        Thread.sleep(fabMenuDurationMillis(items.size, isSlideOut = false))
        // The items lie above the main button, outside the layout's bounds, and still take taps.
        h.tap(h.node("Share").boundsInRoot.center).advance(1500)
        assertEquals("Share", picked)
        // collapseOnItemClick defaults to true.
        assertFalse(expanded)
    }
}
