/*
 * Drags a 100 dp box that has couiTouchMotion and the test's own TouchMotionState. A snapshotFlow
 * records the peak translationX and the lowest press value during the drag, and the test then
 * checks that both springs return to rest.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.max
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
class TouchMotionTest {

    @Test
    fun dragStretchesAndPressesThenSpringsBack() {
        // press rests at 1 and translationX at 0, which is what the final asserts expect once the
        // springs settle.
        val state = TouchMotionState()
        var maxTranslation = 0f
        var minPress = 1f
        val h = ComposeHarness.launch {
            Box(
                Modifier.size(100.dp).couiTouchMotion(null, state = state),
            )
            LaunchedEffect(Unit) {
                snapshotFlow { state.translationX.value to state.press.value }.collect { (t, p) ->
                    maxTranslation = max(maxTranslation, t)
                    minPress = min(minPress, p)
                }
            }
        }
        // A 100 px drag to the right that ends past the box's right edge.
        h.drag(Offset(50f, 50f), Offset(150f, 50f))
        // The rubber band follows the drag to the right, but never past the 28dp stretch cap.
        assertTrue("translation $maxTranslation", maxTranslation > 2f && maxTranslation < 28f)
        assertTrue("press $minPress", minPress < 1f)
        // 3000 ms lets translation return to within 0.5 px of 0 and press to within 0.001 of 1.
        h.advance(3000)
        assertEquals(0f, state.translationX.value, 0.5f)
        assertEquals(1f, state.press.value, 0.001f)
    }
}
