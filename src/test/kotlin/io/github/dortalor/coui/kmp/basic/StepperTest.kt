/*
 * Drives a themed Stepper with plus and minus clicks while the test owns the value state.
 * onValueChange writes each new value back, so the next composition shows it, and the test checks
 * the values and the Disabled semantics of each button at both bounds.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepperTest {

    @Test
    fun stepperStepsWithinItsBounds() {
        // Starts at 1, an odd value, so the first click of step 2 lands on 3 rather than on a
        // bound.
        var value by mutableIntStateOf(1)
        val h = ComposeHarness.launch {
            COUITheme { Stepper(value = value, onValueChange = { value = it }, minValue = 0, maxValue = 4, step = 2) }
        }
        h.click("+")
        assertEquals(3, value)
        assertTrue(h.has("3"))
        // 3 + 2 would pass the maximum, so the step stops at 4 and the plus button turns off.
        h.click("+")
        assertEquals(4, value)
        assertTrue(SemanticsProperties.Disabled in h.node("+").config)
        h.click("+")
        assertEquals(4, value)
        // From 4 with step 2 the clicks go 4 to 2 to 0, and the third click leaves the value at
        // the minimum 0.
        h.click("-").click("-").click("-")
        assertEquals(0, value)
        assertTrue(SemanticsProperties.Disabled in h.node("-").config)
        assertFalse(SemanticsProperties.Disabled in h.node("+").config)
    }
}
