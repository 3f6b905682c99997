/*
 * Tests the dialog-backed preference rows. A list preference must open on a click of its title and
 * store the picked index. An edit-text preference must keep a cancelled draft out of the value and
 * commit the text confirmed with OK. An input preference must report each typed value and show an
 * error message that is derived from that value. Each row reads its value from snapshot state and
 * writes it back through onValueChange.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogPreferencesTest {

    private fun host(content: @Composable () -> Unit) =
        ComposeHarness.launch { COUITheme { Scaffold { content() } } }

    @Test
    fun listPreferencePicksAnEntry() {
        var index by mutableIntStateOf(0)
        val h = host {
            ListPreference(
                entries = listOf(ListPreferenceEntry("Auto"), ListPreferenceEntry("Manual")),
                selectedIndex = index,
                onSelectedIndexChange = { index = it },
                title = "Mode",
                cancelButtonText = "Cancel",
            )
        }
        // The row shows the current entry as its summary before any dialog opens.
        assertTrue(h.has("Auto"))
        h.click("Mode").advance(600)
        assertTrue(h.has("Manual"))
        h.click("Manual").advance(600)
        assertEquals(1, index)
        // Picking closes the dialog, so "Cancel" is gone, and the row's summary now shows
        // "Manual".
        assertFalse(h.has("Cancel"))
        assertTrue(h.has("Manual"))
    }

    @Test
    fun editTextPreferenceHandsOnTheConfirmedText() {
        var value by mutableStateOf("old")
        val h = host {
            EditTextPreference(
                value = value,
                onValueChange = { value = it },
                title = "Name",
                positiveButtonText = "OK",
                negativeButtonText = "Cancel",
            )
        }
        h.click("Name").advance(600)
        // "draft" lives only in the dialog's field. Cancel throws it away, so onValueChange never
        // receives it.
        h.setText(h.editable(), "draft").click("Cancel").advance(600)
        assertEquals("old", value)
        h.click("Name").advance(600)
        h.setText(h.editable(), "new").click("OK").advance(600)
        assertEquals("new", value)
        // The row shows the confirmed value as text.
        assertTrue(h.has("new"))
    }

    @Test
    fun inputPreferenceHandsOnTheTypedText() {
        var value by mutableStateOf("")
        // errorMessage is worked out again on every recomposition: "Too long" once the value has
        // more than 3 characters, otherwise empty.
        val h = host { InputPreference(value = value, onValueChange = { value = it }, title = "Code", errorMessage = if (value.length > 3) "Too long" else "") }
        // The value is checked without advancing, because setText reaches onValueChange straight
        // away.
        h.setText(h.editable(), "ab")
        assertEquals("ab", value)
        assertFalse(h.has("Too long"))
        // The advance gives the recomposition time to display the new error message.
        h.setText(h.editable(), "abcd").advance(400)
        assertEquals("abcd", value)
        assertTrue(h.has("Too long"))
    }
}
