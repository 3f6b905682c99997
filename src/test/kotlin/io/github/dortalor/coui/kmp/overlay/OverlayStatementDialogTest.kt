/*
 * Tests the statement dialogs and the guide dialog. The user statement must confirm or exit. The
 * individual statement must enable confirmation only after an item is checked, and then pass on
 * the checked items. The guide dialog must page forward and start, and must ignore a tap outside
 * its panel. The texts "Agree and continue", "Exit", "Skip", "Next" and "Got it" are never passed
 * in by the tests, so the dialogs supply them.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.layout.GuideDialogPage
import io.github.dortalor.coui.kmp.layout.StatementPrivacyItem
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OverlayStatementDialogTest {

    private fun host(content: @Composable () -> Unit) =
        ComposeHarness.launch { COUITheme { Scaffold { content() } } }

    @Test
    fun userStatementConfirmsOrExits() {
        var show by mutableStateOf(true)
        var confirmed = 0
        var exited = 0
        val h = host {
            OverlayUserStatementDialog(
                show = show,
                onConfirm = { confirmed++; show = false },
                onExit = { exited++ },
                title = "Welcome",
                appMessage = "We keep your data on the device.",
                statement = AnnotatedString("By continuing you agree."),
            )
        }.advance(1000)
        // Both button labels come from the dialog itself, since the test passes in only the title,
        // message and statement.
        assertTrue(h.texts().containsAll(listOf("Welcome", "We keep your data on the device.", "Agree and continue", "Exit")))
        h.click("Exit")
        // onExit does not touch show, so the dialog stays open and the confirm button below can
        // still be clicked.
        assertEquals(1, exited)
        h.click("Agree and continue").advance(1000)
        assertEquals(1, confirmed)
        assertFalse(h.has("Welcome"))
    }

    @Test
    fun individualStatementHandsOnTheCheckedItems() {
        val items = listOf(StatementPrivacyItem("Location"), StatementPrivacyItem("Contacts"))
        var confirmed: List<StatementPrivacyItem>? = null
        val h = host {
            OverlayIndividualStatementDialog(
                show = true,
                onConfirm = { confirmed = it },
                onExit = {},
                title = "Permissions",
                privacyItems = items,
            )
        }.advance(1000)
        assertTrue(h.texts().containsAll(listOf("Permissions", "Location", "Contacts", "Agree and continue", "Exit")))
        // Nothing checked yet: confirm is disabled.
        assertTrue(SemanticsProperties.Disabled in h.node("Agree and continue").config)
        h.click("Contacts")
        assertFalse(SemanticsProperties.Disabled in h.node("Agree and continue").config)
        h.click("Agree and continue")
        // Only checked items are passed to onConfirm. "Location" was never checked, so the list
        // holds just items[1].
        assertEquals(listOf(items[1]), confirmed)
    }

    @Test
    fun guideDialogPagesThroughAndStarts() {
        val pages = listOf(GuideDialogPage("First", "One"), GuideDialogPage("Second", "Two"))
        var next = -1
        var started = 0
        val h = host {
            // onNext receives the index of the page being moved to.
            OverlayGuideDialog(show = true, pages = pages, onStart = { started++ }, onNext = { next = it })
        }.advance(1000)
        assertTrue(h.texts().containsAll(listOf("First", "One", "Skip")))
        h.click("Next").advance(1500)
        // The second page has index 1.
        assertEquals(1, next)
        assertTrue(h.has("Second"))
        // "Got it" appears on the last page and calls onStart.
        h.click("Got it")
        assertEquals(1, started)
    }

    @Test
    fun guideDialogKeepsOpenOnATapOutsideItsPanel() {
        val pages = listOf(GuideDialogPage("First", "One"))
        var dismissed = 0
        val h = host {
            OverlayGuideDialog(show = true, pages = pages, onStart = {}, onDismissRequest = { dismissed++ })
        }.advance(1000)
        // (5, 5) is in the window's corner, outside the guide panel.
        h.tap(Offset(5f, 5f)).advance(1000)
        assertEquals(0, dismissed)
        assertTrue(h.has("First"))
    }
}
