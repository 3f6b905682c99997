/*
 * Renders a themed single-line TextField whose caller takes only text without an x. The test then
 * drives it through semantics text edits, a click to focus, the Clear button and a switch to
 * error. It reads back both the caller's value and the field's EditableText, and checks the error
 * outline by sampling pixels from a captured frame.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.lightColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the captured bitmap hold real drawn pixels for the outline check.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextFieldTest {

    @Test
    fun editsCapsAtMaxLengthClearsAndShowsError() {
        var value by mutableStateOf("")
        var isError by mutableStateOf(false)
        val h = ComposeHarness.launch {
            COUITheme {
                TextField(
                    value = value,
                    // The caller turns down any text with an x in it.
                    onValueChange = { if ('x' !in it) value = it },
                    modifier = Modifier.padding(16.dp).width(240.dp),
                    hint = "Search",
                    isError = isError,
                    maxLength = 5,
                    singleLine = true,
                    showClearButton = true,
                )
            }
        }.advance(300)
        assertTrue(h.has("Search"))

        h.setText(h.editable(), "abc").advance(100)
        assertEquals("abc", value)
        h.setText(h.editable(), "abcde").advance(100)
        // With maxLength 5, sending six characters still leaves the value at abcde.
        h.setText(h.editable(), "abcdef").advance(100)
        assertEquals("abcde", value)
        // An edit the caller does not take up is undone in the field.
        h.setText(h.editable(), "abx").advance(100)
        assertEquals("abcde", h.editable().config[SemanticsProperties.EditableText].text)

        // The clear button shows while the focused field holds text.
        assertFalse(h.findNode("Clear") != null)
        // Clicking the editable node focuses it, and focus together with non-empty text brings up
        // the Clear node.
        h.click(h.editable()).advance(100)
        h.click("Clear").advance(100)
        assertEquals("", value)

        // In error the outline along the top edge turns to the error colour.
        val bounds = h.editable().boundsInRoot
        val error = lightColors().errorTextBg.toArgb()
        // Samples the column at the field's horizontal centre across the top three rows of its
        // bounds, top to top + 2, and looks for an exact match with the light palette's
        // errorTextBg.
        fun edgeShowsError(): Boolean {
            val bitmap = h.capture()
            return (bounds.top.toInt()..bounds.top.toInt() + 2).any {
                bitmap.getPixel(bounds.center.x.toInt(), it) == error
            }
        }
        assertFalse(edgeShowsError())
        isError = true
        // The 600 ms advance gives the outline time to take the error colour before the next
        // capture.
        h.advance(600)
        assertTrue(edgeShowsError())
    }
}
