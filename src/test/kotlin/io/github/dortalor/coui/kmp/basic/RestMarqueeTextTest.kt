/*
 * Checks that MarqueeText keeps moving text that overflows its width by capturing the rendered
 * window at two moments and requiring the pictures to differ. Frames are paused before launch, so
 * the harness's advance calls drive the animation rather than the real clock. Native graphics mode
 * makes the captures hold real pixels.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Apart from [RestComponentsTest]: the endless marquee needs paused frames, which would carry over to later tests. */
@RunWith(RobolectricTestRunner::class)
class RestMarqueeTextTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun marqueeTextScrollsTextThatDoesNotFit() {
        // Paused before launch so that the marquee starts under the same frame control as the
        // advances below.
        ComposeHarness.pauseFrames()
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.background(Color.White)) {
                    // This long string cannot fit in 80 dp, and a zero initial delay lets
                    // scrolling begin at once, so even the capture at 200 already shows motion.
                    MarqueeText("A line of text far too long for its box", Modifier.width(80.dp), color = Color.Black, initialDelayMillis = 0)
                }
            }
        }
        val first = h.advance(200).capture()
        val later = h.advance(500).capture()
        // sameAs compares the two bitmaps pixel by pixel, so any difference shows the text moved
        // between the first capture and the one 500 later.
        assertFalse(first.sameAs(later))
    }
}
