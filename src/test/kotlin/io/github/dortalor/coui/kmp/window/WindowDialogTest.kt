/*
 * Shows the dialogs that open in their own platform Dialog window and drives them through that
 * window's Compose root. The harness only searches the activity's decor view, so the test finds
 * the latest showing dialog through ShadowDialog. It then walks the dialog's decor view to its
 * ViewRootForTest and reads or acts on that semantics tree. Each interaction invokes a semantics
 * action and then idles the harness, so callbacks and recomposition take effect. `advance(600)`
 * after a show or a dismiss lets the dialog's open and close run their course before the checks.
 */
package io.github.dortalor.coui.kmp.window

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.ListDialogItem
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WindowDialogTest {

    /**
     * Returns null once the latest dialog is no longer showing. The tests rely on this to tell
     * that a dismissed dialog has closed.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Depth-first search that stops at the first Compose root found under the view.
     */
    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    // Texts and clicks read from the dialog window's own Compose view.
    private fun dialogTexts(): List<String> {
        // The `!!` chain throws when no dialog is showing or it has no Compose root.
        val root = findRoot(dialog()!!.window!!.decorView)!!
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        }
    }

    private fun clickInDialog(h: ComposeHarness, text: String) {
        val root = findRoot(dialog()!!.window!!.decorView)!!
        // Merged nodes are searched so that an item's text sits on the clickable node that carries
        // OnClick. `first` throws when nothing matches.
        val node = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
        }
        // Unlike the harness's click, there is no tap fallback. Indexing the config throws if the
        // matched node has no OnClick.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        h.idle(2)
    }

    @Test
    fun listDialogOpensInAPlatformWindowAndBackDismissesIt() {
        // Held in snapshot state, so a write from the test or from a dialog callback recomposes
        // the content and reopens or closes the dialog.
        var show by mutableStateOf(true)
        // -1 cannot be an item index, so a later 1 proves the callback ran with the position of
        // "Beta" in the items list.
        var clicked = -1
        var dismissed = 0
        val h = ComposeHarness.launch {
            COUITheme {
                WindowListDialog(
                    show = show,
                    items = listOf(ListDialogItem("Alpha"), ListDialogItem("Beta")),
                    onItemClick = { clicked = it },
                    title = "Pick",
                    negative = DialogButtonBarAction("Cancel") { show = false },
                    onDismissRequest = { dismissed++; show = false },
                )
            }
        }.advance(600)
        assertNotNull(dialog())
        assertTrue(dialogTexts().containsAll(listOf("Pick", "Alpha", "Beta", "Cancel")))
        // Nothing of the dialog is drawn in the activity's own window.
        assertFalse(h.has("Pick"))
        clickInDialog(h, "Beta")
        assertEquals(1, clicked)

        // Back on the dialog reaches onDismissRequest, which counts the call once and hides the
        // dialog.
        dialog()!!.onBackPressed()
        h.advance(600)
        assertEquals(1, dismissed)
        assertNull(dialog())

        // Flipping the state back reopens the same dialog in a new window, so the Cancel button
        // can then close it by its own action.
        show = true
        h.advance(600)
        clickInDialog(h, "Cancel")
        h.advance(600)
        assertNull(dialog())
    }

    @Test
    fun inputDialogHandsOnTheText() {
        // The field's value comes from this state, and onValueChange writes it back.
        var value by mutableStateOf("")
        var saved: String? = null
        val h = ComposeHarness.launch {
            COUITheme {
                WindowInputDialog(
                    show = true,
                    value = value,
                    onValueChange = { value = it },
                    title = "Name",
                    positive = DialogButtonBarAction("Save") { saved = value },
                )
            }
        }.advance(600)
        val root = findRoot(dialog()!!.window!!.decorView)!!
        val field = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .first { it.config.getOrNull(SemanticsActions.SetText) != null }
        // SetText calls onValueChange. The Save action reads `value` when it runs, so it sees
        // "Pixel" after the recomposition.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Pixel"))
        h.idle(2)
        clickInDialog(h, "Save")
        assertEquals("Pixel", saved)
    }
}
