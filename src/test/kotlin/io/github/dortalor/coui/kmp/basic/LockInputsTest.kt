/*
 * Drives the lock-screen inputs through the harness: taps on keypad keys, a drag across the
 * pattern grid, text entry into the password field, and a pixel check of the simple lock's dots.
 * Each test keeps the component's output in local state written by its callbacks, then asserts on
 * that state once the input has been fed. Only the dot test turns on native graphics, because it
 * alone reads pixels.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LockInputsTest {

    @Test
    fun numericKeyboardTypesDigitsAndDeletes() {
        var typed by mutableStateOf("")
        val h = ComposeHarness.launch {
            COUITheme {
                NumericKeyboard(
                    onNumberClick = { typed += it },
                    rightKey = NumericKeyboardDefaults.deleteKey(),
                    onRightKeyClick = { typed = typed.dropLast(1) },
                )
            }
        }
        // Real touches on the key centres, through the keyboard's own hit test.
        for (key in listOf("1", "5", "0", "Delete")) h.tap(h.node(key).boundsInRoot.center)
        // The keys 1, 5 and 0 append digits and Delete drops the trailing 0, which leaves 15.
        assertEquals("15", typed)
    }

    @Test
    fun lockPatternReportsTheDottedPath() {
        var detected: List<LockPatternCell>? = null
        val h = ComposeHarness.launch { COUITheme { LockPatternView(onPatternDetected = { detected = it }) } }
        // Positions are written in dp and multiplied by density, because the gesture is given
        // pixel offsets.
        val d = h.activity.resources.displayMetrics.density
        // Cell centres of the 312 x 280 view: x 66, 156, 246 and y 50, 140, 230 (dp).
        fun line(from: Offset, to: Offset) = (0..12).map { (from + (to - from) * (it / 12f)) * d }
        // Thirteen evenly spaced points per segment sweep the top row from left to right, then run
        // down the right column, passing the centres of cells 1, 2, 3, 6 and 9.
        h.gesture(line(Offset(66f, 50f), Offset(246f, 50f)) + line(Offset(246f, 50f), Offset(246f, 230f)))
        // detected stays null if no pattern was reported, in which case the !! fails the test.
        assertEquals("12369", patternToString(detected!!))
    }

    @Test
    fun lockScreenPasswordInputTakesAndMasksInput() {
        var value by mutableStateOf("")
        var next: String? = null
        val h = ComposeHarness.launch {
            COUITheme {
                LockScreenPasswordInput(
                    value = value, onValueChange = { value = it }, onNextClick = { next = it },
                    enableInputCount = true, minCount = 4, maxCount = 6,
                )
            }
        }
        // setText replaces the field's content, and the component reports the new text through
        // onValueChange.
        h.setText(h.editable(), "12")
        h.click("Next")
        // Fewer than minCount characters: Next does nothing.
        assertNull(next)
        // Eight digits are entered against a maxCount of 6, and the value is cut to the first six.
        h.setText(h.editable(), "12345678")
        assertEquals("123456", value)
        // While masked, the digits do not appear as a text node; six bullet characters are shown
        // in their place.
        assertFalse(h.has("123456"))
        assertTrue(h.has("\u2022".repeat(6)))
        h.click("Next")
        assertEquals("123456", next)
        // After visibility is toggled, the raw digits appear as a text node.
        h.click("Show password")
        assertTrue(h.has("123456"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun simpleLockFillsOneDotPerTypedDigit() {
        var typed by mutableIntStateOf(0)
        // The 200 dp box gives the centred row of dots a known frame.
        val h = ComposeHarness.launch { COUITheme { Box(Modifier.width(200.dp)) { SimpleLock(filledCount = typed) } } }
        // The count is set after launch so the change goes through recomposition; advance(500)
        // lets the fill show before capture.
        typed = 2
        val bitmap = h.advance(500).capture()
        val d = h.activity.resources.displayMetrics.density
        // Four 10 dp dots 10 dp apart, centred in 200 dp: centres at x 70, 90, 110, 130 and y 5.
        val alphas = listOf(70, 90, 110, 130).map { android.graphics.Color.alpha(bitmap.getPixel((it * d).toInt(), (5 * d).toInt())) }
        // With two digits typed, the first two dots must be nearly opaque and the last two mostly
        // transparent.
        assertTrue("dot alphas $alphas", alphas[0] > 200 && alphas[1] > 200 && alphas[2] < 100 && alphas[3] < 100)
    }
}
