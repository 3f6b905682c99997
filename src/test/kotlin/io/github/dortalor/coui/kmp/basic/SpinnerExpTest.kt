package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpinnerExpTest {
    @Test
    fun legacy() {
        val h = ComposeHarness.launch { RotatingProgressIndicator(color = Color.Red, size = 48.dp, ringSize = 44.dp, strokeWidth = 4.dp) }
        h.advance(250)
        println("EXP legacy done")
    }
}
