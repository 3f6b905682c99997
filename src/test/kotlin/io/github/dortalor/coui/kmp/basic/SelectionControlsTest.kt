/*
 * Checks Checkbox and RadioButton in two ways. Clicking changes the state passed back through
 * onClick, the semantics reflect it and the chosen colours show up in captured pixels; disabled
 * controls ignore real taps. The controls get distinct exact colours, red for the checked box and
 * blue for the selected ring, so Bitmap.count can detect what was drawn. toggle and radio find
 * each control by the semantics property it exposes.
 */
package io.github.dortalor.coui.kmp.basic

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectionControlsTest {

    /**
     * Counts exact ARGB matches only, so antialiased edges add nothing, while a filled shape still
     * yields many pixels.
     */
    private fun Bitmap.count(color: Int): Int {
        var n = 0
        for (y in 0 until height) for (x in 0 until width) if (getPixel(x, y) == color) n++
        return n
    }

    /**
     * Returns the first node that exposes a ToggleableState, which the checkbox sets.
     */
    private fun ComposeHarness.toggle(): SemanticsNode =
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    /**
     * Returns the first node that exposes Selected, which the radio button sets.
     */
    private fun ComposeHarness.radio(): SemanticsNode =
        nodes().first { it.config.getOrNull(SemanticsProperties.Selected) != null }

    @Test
    fun checkboxAndRadioButtonChangeStateAndDrawIt() {
        // Checkbox takes a tri-state value. The click maps On to Off and anything else to On, so
        // both Off and Indeterminate become On.
        var checked by mutableStateOf(ToggleableState.Off)
        var selected by mutableStateOf(false)
        val h = ComposeHarness.launch {
            COUITheme {
                Column(Modifier.background(Color.White)) {
                    Checkbox(
                        state = checked,
                        onClick = { checked = if (checked == ToggleableState.On) ToggleableState.Off else ToggleableState.On },
                        colors = CheckboxDefaults.checkboxColors(checkedBoxColor = Color.Red, uncheckedRingColor = Color.Green),
                    )
                    RadioButton(
                        selected = selected,
                        onClick = { selected = !selected },
                        colors = RadioButtonDefaults.radioButtonColors(selectedColor = Color.Blue, unselectedColor = Color.Green),
                    )
                }
            }
        }.advance(500)
        // Before any click, no pure red or blue pixel is drawn, so later counts come from the
        // state changes alone.
        assertEquals(0, h.capture().count(android.graphics.Color.RED))
        assertEquals(0, h.capture().count(android.graphics.Color.BLUE))

        h.click(h.toggle()).advance(500)
        assertEquals(ToggleableState.On, checked)
        assertEquals(ToggleableState.On, h.toggle().config[SemanticsProperties.ToggleableState])
        // More than 50 exact red pixels shows the checked box was actually filled, not hit by a
        // stray pixel.
        assertTrue("checked box not drawn", h.capture().count(android.graphics.Color.RED) > 50)

        h.click(h.radio()).advance(500)
        assertTrue(selected)
        assertTrue(h.radio().config[SemanticsProperties.Selected])
        assertTrue("selected ring not drawn", h.capture().count(android.graphics.Color.BLUE) > 50)

        // Waits 800 before requiring zero red pixels, so the checked colour must have gone
        // completely.
        h.click(h.toggle()).advance(800)
        assertEquals(ToggleableState.Off, checked)
        assertEquals(0, h.capture().count(android.graphics.Color.RED))
    }

    @Test
    fun disabledControlsIgnoreClicks() {
        var clicks = 0
        val h = ComposeHarness.launch {
            COUITheme {
                Column {
                    // The states are fixed and the callbacks only count, so any click that reaches
                    // a control shows up in clicks.
                    Checkbox(state = ToggleableState.Off, onClick = { clicks++ }, enabled = false)
                    RadioButton(selected = false, onClick = { clicks++ }, enabled = false)
                }
            }
        }
        // A real tap: the semantics click action stays on disabled nodes for accessibility.
        h.tap(h.toggle().boundsInRoot.center).tap(h.radio().boundsInRoot.center)
        assertEquals(0, clicks)
        // Selected is still false, as no click ran and the state is fixed anyway.
        assertFalse(h.radio().config[SemanticsProperties.Selected])
    }
}
