/*
 * Tests the overlay dialogs: a plain dialog with a button bar, dismissal by back or by an outside
 * tap, the list, single-choice and multi-choice dialogs, and the input dialog. Each dialog runs
 * inside the theme and a Scaffold, and snapshot-state variables stand in for the caller's state.
 * The dialog reads these values and writes them back through its callbacks.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.layout.DialogButtonBar
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.ListDialogItem
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayDialogTest {

    /**
     * Every dialog in this file is shown inside COUITheme and Scaffold.
     */
    private fun host(content: @Composable () -> Unit) =
        ComposeHarness.launch { COUITheme { Scaffold { content() } } }

    @Test
    fun plainDialogShowsContentAndButtonsAndItsButtonsCallBackAndDismiss() {
        var show by mutableStateOf(true)
        var confirmed = 0
        var finished = 0
        val h = host {
            OverlayDialog(
                show = show,
                title = "Rename",
                summary = "Pick a name",
                onDismissRequest = { show = false },
                onDismissFinished = { finished++ },
                content = { Text("Body") },
                bottomAction = {
                    DialogButtonBar(
                        negative = DialogButtonBarAction("Cancel") { show = false },
                        positive = DialogButtonBarAction("OK") { confirmed++; show = false },
                    )
                },
            )
        }.advance(600)
        assertTrue(h.texts().containsAll(listOf("Rename", "Pick a name", "Body", "Cancel", "OK")))
        // "OK" runs the positive action, which clears show. After the 600 ms exit,
        // onDismissFinished must have fired exactly once.
        h.click("OK").advance(600)
        assertEquals(1, confirmed)
        assertEquals(1, finished)
        assertFalse(h.has("Rename"))
    }

    @Test
    fun backAndOutsideTapRequestDismiss() {
        var show by mutableStateOf(true)
        var requests = 0
        val h = host {
            OverlayDialog(
                show = show,
                title = "Title",
                onDismissRequest = { requests++; show = false },
                content = { Text("Body") },
                bottomAction = { DialogButtonBar(negative = null, positive = DialogButtonBarAction("OK") {}) },
            )
        }.advance(600)
        // Back calls onDismissRequest once, and that callback clears show.
        h.pressBack().advance(600)
        assertEquals(1, requests)
        assertFalse(h.has("Title"))

        // The dialog is reopened through the same state, so the outside-tap path is tested on a
        // fresh showing.
        show = true
        h.advance(600)
        assertTrue(h.has("Title"))
        // The card sits at the bottom of a phone-sized window, so the top corner is outside it.
        h.tap(Offset(10f, 10f)).advance(600)
        assertEquals(2, requests)
        assertFalse(h.has("Title"))
    }

    @Test
    fun listDialogsReportTheTappedItem() {
        val items = listOf(ListDialogItem("Alpha"), ListDialogItem("Beta"), ListDialogItem("Gamma"))
        var clicked = -1
        var selected by mutableStateOf(0)
        val checked = mutableStateListOf(true, false, false)
        var maxReached = 0
        var which by mutableStateOf(0)
        // which picks one of three dialog variants. Changing it recomposes the host with a
        // different dialog over the same items.
        val h = host {
            when (which) {
                0 -> OverlayListDialog(show = true, items = items, onItemClick = { clicked = it }, title = "List")
                1 -> OverlaySingleChoiceDialog(
                    show = true, items = items, selectedIndex = selected,
                    onSelectedIndexChange = { selected = it }, title = "Single",
                )
                else -> OverlayMultiChoiceDialog(
                    show = true, items = items, checked = checked,
                    onCheckedChange = { i, c -> checked[i] = c }, title = "Multi",
                    maxCheckedCount = 2, onMaxCheckedReached = { maxReached++ },
                )
            }
        }.advance(600)
        assertTrue(h.texts().containsAll(listOf("List", "Alpha", "Beta", "Gamma")))
        // The assertion follows the click straight away, without advancing, so onItemClick runs
        // during the click itself.
        h.click("Beta")
        // "Beta" is the second item, so the callback gets index 1.
        assertEquals(1, clicked)

        which = 1
        h.advance(600)
        h.click("Gamma")
        // "Gamma" is at index 2, and that index is passed straight on to onSelectedIndexChange.
        assertEquals(2, selected)

        which = 2
        h.advance(600)
        h.click("Beta")
        // "Alpha" started out checked, so checking "Beta" reaches the limit of two.
        assertEquals(listOf(true, true, false), checked.toList())
        // Two of two allowed items are checked: a third is refused.
        h.click("Gamma")
        assertEquals(listOf(true, true, false), checked.toList())
        // The refused check must not call onCheckedChange at all, and it must call
        // onMaxCheckedReached exactly once.
        assertEquals(1, maxReached)
        h.click("Alpha")
        // Unchecking is still allowed at the limit: "Alpha" goes from true to false.
        assertEquals(listOf(false, true, false), checked.toList())
    }

    @Test
    fun inputDialogHandsOnTheText() {
        var value by mutableStateOf("")
        var submitted: String? = null
        val h = host {
            OverlayInputDialog(
                show = true,
                value = value,
                onValueChange = { value = it },
                title = "Name",
                positive = DialogButtonBarAction("Save") { submitted = value },
                negative = DialogButtonBarAction("Cancel") {},
            )
        }.advance(600)
        assertTrue(h.texts().containsAll(listOf("Name", "Save", "Cancel")))
        // setText feeds the editable field, which updates value through onValueChange. The Save
        // action reads value when it is clicked, so it gets "Pixel".
        h.setText(h.editable(), "Pixel").advance(100)
        h.click("Save")
        assertEquals("Pixel", submitted)
    }
}
