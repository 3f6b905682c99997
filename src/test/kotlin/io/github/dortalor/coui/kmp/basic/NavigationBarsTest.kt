/*
 * Checks that tapping an item in each navigation bar variant updates the caller's selected index.
 * For two of the variants, it also checks that the semantics tree marks the tapped item as
 * selected. All three bars are built from the same labels and a filled square icon, and selected
 * is an int state, so each tap recomposes the bar with the new selection.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationBarsTest {

    private val dot = ImageVector.Builder("dot", 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black)) { moveTo(4f, 4f); lineTo(20f, 4f); lineTo(20f, 20f); lineTo(4f, 20f); close() }
        .build()
    private val labels = listOf("Home", "Find", "Me")

    /**
     * Finds the first semantics node flagged Selected and maps it back to the label its text
     * carries. Returns null when no node is selected or the selected node carries none of the
     * labels.
     */
    private fun ComposeHarness.selectedLabel(): String? = nodes().firstOrNull {
        it.config.getOrNull(SemanticsProperties.Selected) == true
    }?.let { node -> labels.firstOrNull { label -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true } }

    @Test
    fun navigationBarSelectsTheTappedItem() {
        var selected by mutableIntStateOf(0)
        val h = ComposeHarness.launch {
            COUITheme {
                NavigationBar {
                    labels.forEachIndexed { i, label ->
                        NavigationBarItem(selected = selected == i, onClick = { selected = i }, icon = dot, label = label)
                    }
                }
            }
        }
        // click goes through the label's node, and idle(3) lets the state change recompose before
        // the semantics are read.
        h.click("Find").idle(3)
        assertEquals(1, selected)
        // Confirms that the Selected flag moved along with the state, not just that the callback
        // ran.
        assertEquals("Find", h.selectedLabel())
    }

    @Test
    fun navigationRailSelectsTheTappedItem() {
        var selected by mutableIntStateOf(0)
        val h = ComposeHarness.launch {
            COUITheme {
                NavigationRail {
                    labels.forEachIndexed { i, label ->
                        NavigationRailItem(selected = selected == i, onClick = { selected = i }, icon = dot, label = label)
                    }
                }
            }
        }
        h.click("Me").idle(3)
        assertEquals(2, selected)
        assertEquals("Me", h.selectedLabel())
    }

    @Test
    fun floatingNavigationBarSelectsTheTappedItem() {
        var selected by mutableIntStateOf(0)
        val h = ComposeHarness.launch {
            COUITheme {
                FloatingNavigationBar(materialEffect = false) {
                    labels.forEachIndexed { i, label ->
                        FloatingNavigationBarItem(selected = selected == i, onClick = { selected = i }, icon = dot, label = label)
                    }
                }
            }
        }
        // This variant takes a real touch at the centre of the label's bounds followed by a clock
        // advance, rather than a click through semantics.
        val bounds = h.node("Find").boundsInRoot
        h.tap(bounds.center).advance(1000)
        assertEquals(1, selected)
    }
}
