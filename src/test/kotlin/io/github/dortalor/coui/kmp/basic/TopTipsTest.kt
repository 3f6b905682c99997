/*
 * Shows a themed TopTips banner with an action and a close button, and checks that clicking each
 * calls its callback once. It then hides the banner through the test-owned visible flag and checks
 * that its text is gone once the clock advances.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopTipsTest {

    @Test
    fun topTipsShowWithTheirActionAndCollapseWhenHidden() {
        var visible by mutableStateOf(true)
        var actions = 0
        var closes = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                TopTips(
                    text = "Battery saver is on",
                    visible = visible,
                    actionText = "Turn off",
                    onAction = { actions++ },
                    onClose = { closes++ },
                )
            }
        }
        assertTrue(harness.has("Battery saver is on"))
        harness.click("Turn off")
        // The close button is found by the label Close, which the banner supplies since the test
        // passes no such text.
        harness.click("Close")
        assertEquals(1, actions)
        assertEquals(1, closes)

        visible = false
        // 1000 ms lets the hide finish before the text is looked up.
        harness.advance(1000)
        assertFalse(harness.has("Battery saver is on"))
    }
}
