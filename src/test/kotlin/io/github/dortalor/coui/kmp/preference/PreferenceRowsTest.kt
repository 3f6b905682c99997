/*
 * Tests the plain preference rows: arrow, switch, mark, stepper, slide-select, and the card button
 * and card entrance groups. For each it checks that callbacks run, that disabled rows ignore taps,
 * and that values stay within their bounds. Mark rows are checked by counting pixels on a captured
 * bitmap, because their checked state is only drawn. That check needs native graphics and the
 * white background set up by the host.
 */
package io.github.dortalor.coui.kmp.preference

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import io.github.dortalor.coui.kmp.basic.RadioButtonDefaults
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes capture() produce real drawn pixels, which the red-pixel counts rely
 * on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreferenceRowsTest {

    /**
     * The white Column background ensures that red pixels can only come from the drawn marks.
     */
    private fun host(content: @androidx.compose.runtime.Composable () -> Unit) =
        ComposeHarness.launch { COUITheme { Column(Modifier.background(Color.White)) { content() } } }

    /** Pixels of [color] inside the row that carries [node]. */
    private fun Bitmap.count(color: Int, node: SemanticsNode): Int {
        val b = node.boundsInRoot
        // Float bounds are cut down to whole pixels for the loop's limits.
        val r = Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
        var n = 0
        // The scan covers only the node's rows but the full bitmap width, so a mark drawn beside
        // the title text is still counted. Only exact ARGB matches count, so antialiased edge
        // pixels are left out.
        for (y in r.top until r.bottom) for (x in 0 until width) if (getPixel(x, y) == color) n++
        return n
    }

    @Test
    fun arrowPreferenceCallsOnClickOnlyWhenEnabled() {
        var clicks = 0
        var enabled by mutableStateOf(true)
        val h = host { ArrowPreference(title = "Model", summary = "Pick one", onClick = { clicks++ }, enabled = enabled) }
        assertTrue(h.texts().containsAll(listOf("Model", "Pick one")))
        h.click("Model")
        assertEquals(1, clicks)
        enabled = false
        // Idling two frames applies enabled = false before the raw tap lands on the title's
        // centre.
        h.idle(2).tap(h.node("Model").boundsInRoot.center)
        assertEquals(1, clicks)
    }

    @Test
    fun switchPreferenceTogglesAndStaysPutWhenDisabled() {
        var checked by mutableStateOf(false)
        var enabled by mutableStateOf(true)
        val h = host {
            SwitchPreference(checked = checked, onCheckedChange = { checked = it }, title = "Enable", enabled = enabled)
        }
        h.click("Enable")
        assertTrue(checked)
        h.click("Enable")
        assertFalse(checked)
        enabled = false
        h.idle(2).tap(h.node("Enable").boundsInRoot.center)
        // The disabled switch neither toggles nor calls onCheckedChange.
        assertFalse(checked)
    }

    @Test
    fun markPreferenceShowsItsCheckedStateAndSelects() {
        var selected by mutableStateOf("A")
        val h = host {
            // A red selected colour and a blue unselected colour make the checked mark the only
            // red in a row.
            val marks = RadioButtonDefaults.radioButtonColors(selectedColor = Color.Red, unselectedColor = Color.Blue)
            listOf("A", "B").forEach { name ->
                MarkPreference(title = name, checked = selected == name, onClick = { selected = name }, markColors = marks)
            }
        }.advance(500)
        val red = android.graphics.Color.RED
        // More than 20 exact red pixels, rather than an exact count, allows for how the mark is
        // drawn.
        assertTrue(h.capture().count(red, h.node("A")) > 20)
        assertEquals(0, h.capture().count(red, h.node("B")))
        h.click("B").advance(500)
        assertEquals("B", selected)
        assertEquals(0, h.capture().count(red, h.node("A")))
        assertTrue(h.capture().count(red, h.node("B")) > 20)
    }

    @Test
    fun stepperPreferenceStepsWithinItsBounds() {
        var value by mutableIntStateOf(9)
        val h = host { StepperPreference(value = value, onValueChange = { value = it }, title = "Count", minValue = 8, maxValue = 10) }
        // The first "+" takes the value from 9 to 10. The second is held at maxValue, so the value
        // stays 10.
        h.click("+").click("+")
        assertEquals(10, value)
        // The presses take the value from 10 to 9, then 8, and the third is held at minValue 8.
        h.click("-").click("-").click("-")
        assertEquals(8, value)
        assertTrue(h.has("8"))
    }

    @Test
    fun slideSelectPreferenceMovesTheSelection() {
        val options = listOf("Low", "High")
        var index by mutableIntStateOf(0)
        val h = host {
            // onClick cycles the index modulo the list size: 0 → 1 → 0.
            SlideSelectPreference(title = "Level", selectionText = options[index], onClick = { index = (index + 1) % options.size })
        }
        assertTrue(h.has("Low"))
        h.click("Level")
        assertTrue(h.has("High"))
        assertFalse(h.has("Low"))
    }

    @Test
    fun cardButtonAndEntrancePreferencesCallBack() {
        val calls = mutableListOf<String>()
        val h = host {
            CardButtonPreferenceGroup(
                items = listOf(
                    CardButtonItem(title = "Scan", onClick = { calls += "Scan" }),
                    CardButtonItem(title = "Off", onClick = { calls += "Off" }, enabled = false),
                ),
            )
            CardEntrancePreference(
                items = listOf(CardEntranceItem(title = "Battery", summary = "80%", onClick = { calls += "Battery" })),
            )
        }
        // "Off" is disabled, so its click adds nothing. Only "Scan" and "Battery" are recorded, in
        // click order.
        h.click("Scan").click("Battery").click("Off")
        assertEquals(listOf("Scan", "Battery"), calls)
    }
}
