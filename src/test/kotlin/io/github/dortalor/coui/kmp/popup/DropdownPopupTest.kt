/*
 * Checks that OverlayDropdownPopup stays hidden until its anchor is clicked. Once open, it must
 * lay its entries out below the anchor, and picking an entry must run that entry's onClick and
 * close the list. The expanded state is shared: the anchor's clickable sets it, and
 * onDismissRequest clears it.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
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
class DropdownPopupTest {

    @Test
    fun dropdownOpensOnItsAnchorAndPicksAnEntry() {
        var expanded by mutableStateOf(false)
        var picked = ""
        val entries = listOf(
            DropdownEntry(
                listOf(
                    DropdownItem("Apple", onClick = { picked = "Apple" }),
                    DropdownItem("Pear", onClick = { picked = "Pear" }),
                )
            )
        )
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    Box(Modifier.padding(top = 60.dp, start = 20.dp)) {
                        // The anchor and the popup sit in the same padded Box. Clicking the text
                        // only sets expanded; the popup reacts by recomposing.
                        Text("Fruit", Modifier.clickable { expanded = true })
                        // collapseOnSelection is true, so the test expects a pick to call
                        // onDismissRequest, which clears expanded.
                        OverlayDropdownPopup(
                            entries = entries,
                            expanded = expanded,
                            onDismissRequest = { expanded = false },
                            maxHeight = null,
                            dropdownColors = DropdownDefaults.dropdownColors(),
                            renderInRootScaffold = true,
                            collapseOnSelection = true,
                            anchorPreciseClickState = null,
                        )
                    }
                }
            }
        }
        // The list is not composed before the anchor is clicked.
        assertFalse(h.has("Pear"))
        h.click("Fruit").advance(1000)
        assertTrue(h.texts().containsAll(listOf("Apple", "Pear")))
        // The list drops down from its anchor.
        assertTrue(h.node("Apple").boundsInRoot.top >= h.node("Fruit").boundsInRoot.bottom)

        h.click("Pear").advance(1000)
        assertEquals("Pear", picked)
        assertFalse(expanded)
        assertFalse(h.has("Apple"))
    }
}
