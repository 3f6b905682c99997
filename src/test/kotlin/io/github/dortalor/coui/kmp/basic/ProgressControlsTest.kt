/*
 * Robolectric tests of IntentSlider and InstallLoadProgress, driven through ComposeHarness. The
 * slider test converts dp positions to pixels with the display density. It then checks the value
 * that onValueChange stores in float state after taps and drags. The install test steps an enum
 * through its states on each click and reads the progress the button exposes in its semantics.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressControlsTest {

    @Test
    fun intentSliderMovesToTappedAndDraggedValueWithinBounds() {
        var value by mutableFloatStateOf(2f)
        val h = ComposeHarness.launch {
            COUITheme {
                IntentSlider(value = value, onValueChange = { value = it }, modifier = Modifier.width(300.dp), valueRange = 0f..10f)
            }
        }
        val d = h.activity.resources.displayMetrics.density
        // The track runs from 14 to 286 dp, on the 24 dp high slider's middle line.
        fun at(x: Float) = Offset(x * d, 12f * d)
        // 14 + 272 * 0.75 = 218 dp puts the tap three quarters along the track, which the 0 to 10
        // range turns into 7.5.
        h.tap(at(14f + 272f * 0.75f))
        assertEquals(7.5f, value, 0.05f)
        // A drag moves the value by its length from where it was, and stops at either end.
        h.advance(500).drag(at(200f), at(150f))
        // The drag spans 50 dp, about 50 / 272 * 10 ≈ 1.8 of the range, so from 7.5 the value
        // should fall to roughly 5.7.
        assertTrue("dragged to $value", value > 4f && value < 7.5f)
        h.advance(500).drag(at(20f), at(390f))
        // A 370 dp drag is longer than the whole track, so the value is held exactly at the upper
        // end.
        assertEquals(10f, value, 0f)
        h.advance(500).drag(at(299f), at(1f)).advance(500).drag(at(299f), at(1f))
        // Two leftward drags of 298 dp each carry the value from 10 down past 0, where it is held
        // exactly.
        assertEquals(0f, value, 0f)
    }

    @Test
    fun installProgressMovesThroughItsStates() {
        var state by mutableStateOf(InstallLoadState.Idle)
        val h = ComposeHarness.launch {
            COUITheme {
                // Each click moves the state to the next entry by ordinal, so the clicks walk
                // Idle, Loading, Paused and Failed in declaration order.
                InstallLoadProgress(
                    text = "Get",
                    onClick = { state = InstallLoadState.entries[state.ordinal + 1] },
                    state = state,
                    progress = 0.4f,
                )
            }
        }
        // Reads the current value of the button's progress range info, or null when the button
        // exposes none.
        fun progress() = h.node("Get").config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current
        assertNull(progress())
        h.click("Get")
        assertEquals(InstallLoadState.Loading, state)
        // Loading and Paused expose the 0.4 progress; Idle and Failed expose none.
        assertEquals(0.4f, progress())
        h.click("Get")
        assertEquals(InstallLoadState.Paused, state)
        assertEquals(0.4f, progress())
        h.click("Get")
        assertEquals(InstallLoadState.Failed, state)
        assertNull(progress())
    }
}
