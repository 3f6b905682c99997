/*
 * Renders material effects in a real native-graphics frame, then counts or samples pixels. A gray
 * box with materialStroke sits beside a red squircleSurface and is drawn once with runtime shaders
 * and once with SDK_INT forced below their support. A materialPanel is pressed by raw touch events
 * with its spot light either on or suppressed. Pixel coordinates throughout treat 1 dp as 1 px.
 */
package io.github.dortalor.coui.kmp.effect

import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MaterialEffectTest {

    /**
     * drawn() fills its box with this gray and the counts compare against its ARGB, so a pixel
     * counts as changed only when it differs exactly.
     */
    private val gray = Color(0xFF808080)

    /** A gray 200×80 box with the material stroke, next to a red squircle surface. */
    private fun drawn(): Bitmap = ComposeHarness.launch {
        COUITheme {
            Row(Modifier.background(Color.White)) {
                Box(
                    Modifier.size(200.dp, 80.dp).background(gray).materialStroke(
                        MaterialStrokePresets.DialogLight,
                        MaterialStrokePresets.DialogDark,
                        24.dp,
                        24.dp,
                    ),
                )
                Box(Modifier.size(80.dp).squircleSurface(Color.Red, 24.dp))
            }
        }
    }.idle(2).captureHardware()

    /**
     * Counts pixels of one exact colour in columns x0 until x1 over the first 80 rows, which is
     * the height of the stroked box.
     */
    private fun Bitmap.countIn(x0: Int, x1: Int, color: Int): Int {
        var n = 0
        for (y in 0 until 80) for (x in x0 until x1) if (getPixel(x, y) == color) n++
        return n
    }

    @Test
    fun materialStrokeDrawsOnComponent() {
        // Checked first, so an environment without runtime shaders fails here rather than as a
        // missing stroke.
        assertTrue(isRuntimeShaderSupported())
        val bitmap = drawn()
        // The inner shadow and the edge line change pixels of the plain gray box.
        val plain = bitmap.countIn(0, 200, gray.toArgb())
        // At least 500 of the 16,000 box pixels must differ from plain gray, and the message
        // reports how many did.
        assertTrue("changed ${200 * 80 - plain} of ${200 * 80}", plain < 200 * 80 - 500)
        // The centre stays the plain fill; the squircle surface is filled and its corner clipped.
        assertEquals(gray.toArgb(), bitmap.getPixel(100, 40))
        // (240, 40) is the centre of the 80 dp squircle that starts at x = 200.
        assertEquals(Color.Red.toArgb(), bitmap.getPixel(240, 40))
        // (201, 1) sits in the squircle's top-left corner, where the clip leaves the row's white
        // background showing.
        assertEquals(Color.White.toArgb(), bitmap.getPixel(201, 1))
    }

    @Test
    fun withoutRuntimeShadersEffectsTakeThePlainPath() {
        val sdk = Build.VERSION.SDK_INT
        // Setting SDK_INT to S through reflection makes isRuntimeShaderSupported report false. The
        // finally block restores the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        try {
            assertFalse(isRuntimeShaderSupported())
            val bitmap = drawn()
            // No stroke: the box keeps its plain fill everywhere.
            assertEquals(200 * 80, bitmap.countIn(0, 200, gray.toArgb()))
            // The surface falls back to a rounded-corner clip and fill.
            assertEquals(Color.Red.toArgb(), bitmap.getPixel(240, 40))
            assertEquals(Color.White.toArgb(), bitmap.getPixel(201, 1))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun materialPanelLightsUnderThePressUnlessSuppressed() {
        fun litPixels(suppressed: Boolean): Int {
            val h = ComposeHarness.launch {
                COUITheme {
                    Box(Modifier.background(Color.White).padding(20.dp)) {
                        val source = remember { MutableInteractionSource() }
                        // The suppression lambda reads the parameter of litPixels, so one helper
                        // measures both cases.
                        Box(with(COUIMaterialEffect) { Modifier.size(200.dp, 120.dp).materialPanel(source, spotLightSuppressed = { suppressed }) })
                    }
                }
            }.idle(2)
            val before = h.captureHardware()
            // MotionEvents go to the decor view in window coordinates, so the view's window offset
            // is added to the press point (80, 60).
            val location = IntArray(2).also(h.view::getLocationInWindow)
            // Down and up share one downTime so they form a single gesture.
            val downTime = SystemClock.uptimeMillis()
            fun send(action: Int) {
                val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 80f + location[0], 60f + location[1], 0)
                h.activity.window.decorView.dispatchTouchEvent(event)
                event.recycle()
            }
            send(MotionEvent.ACTION_DOWN)
            // The 300 ms advance lets the press response draw before the pressed frame is
            // captured.
            h.advance(300)
            val pressed = h.captureHardware()
            send(MotionEvent.ACTION_UP)
            var changed = 0
            // Compares the 100 × 60 pixels around the press point, x 40 until 140 and y 40 until
            // 100, between the frame before the press and the frame during it.
            for (y in 40 until 100) for (x in 40 until 140) if (before.getPixel(x, y) != pressed.getPixel(x, y)) changed++
            return changed
        }
        // The press also scales the panel slightly, which moves a few pixels of its inner shadow.
        assertTrue(litPixels(suppressed = false) > 500)
        assertTrue(litPixels(suppressed = true) < 50)
    }
}
