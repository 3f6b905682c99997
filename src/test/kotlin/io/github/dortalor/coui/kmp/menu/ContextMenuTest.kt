package io.github.dortalor.coui.kmp.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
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

@RunWith(RobolectricTestRunner::class)
class ContextMenuTest {

    @Test
    fun longPressOpensTheMenuAndAnEntryCallsBack() {
        var deleted = 0
        val expandedChanges = mutableListOf<Boolean>()
        val entries = listOf(DropdownEntry(listOf(DropdownItem("Delete", onClick = { deleted++ }))))
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    OverlayContextMenu(
                        entries = entries,
                        modifier = Modifier.padding(top = 80.dp, start = 40.dp),
                        onExpandedChange = { expandedChanges += it },
                    ) {
                        Box(Modifier.size(120.dp, 60.dp)) { Text("Message") }
                    }
                }
            }
        }
        // A short tap does not open the menu.
        val at = h.node("Message").boundsInRoot.center
        h.tap(at).advance(500)
        assertFalse(h.has("Delete"))

        // Holding past the long-press timeout does.
        h.gesture(List(50) { at }).advance(1000)
        assertTrue(h.has("Delete"))
        assertEquals(listOf(true), expandedChanges)

        h.click("Delete").advance(1000)
        assertEquals(1, deleted)
        assertEquals(listOf(true, false), expandedChanges)
        assertFalse(h.has("Delete"))
    }
}
