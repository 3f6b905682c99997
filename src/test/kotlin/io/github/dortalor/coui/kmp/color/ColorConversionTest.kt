/*
 * Checks the color api's HSV, OkLab and OkLch conversions. HSV is checked against Android's own
 * HSVToColor over a few colours. OkLab and OkLch are checked against reference values in the api's
 * scaled units.
 */
package io.github.dortalor.coui.kmp.color

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import io.github.dortalor.coui.kmp.color.api.toHsv
import io.github.dortalor.coui.kmp.color.api.toOkLab
import io.github.dortalor.coui.kmp.color.api.toOkLch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ColorConversionTest {
    @Test
    fun hsvRoundTripsThroughTheAndroidConversion() {
        for (argb in listOf(0xFF336699, 0xFFFF0000, 0xFF00C853, 0xFFFF00FF, 0xFF808080, 0xFF000000)) {
            val color = Color(argb)
            val hsv = color.toHsv()
            // toHsv gives s and v on a 0 to 100 scale while HSVToColor takes 0 to 1, hence the
            // division by 100.
            val back = android.graphics.Color.HSVToColor(floatArrayOf(hsv.h, hsv.s / 100f, hsv.v / 100f))
            assertEquals(color.toArgb(), back)
        }
        // For 0x336699, the largest channel 153 gives v = 153/255 = 60 and s = (153 - 51)/153 =
        // 66.67. Blue is largest, so h = 240 + 60 × (51 - 102)/102 = 210.
        val hsv = Color(0xFF336699).toHsv()
        assertEquals(210f, hsv.h, 0.1f)
        assertEquals(66.67f, hsv.s, 0.1f)
        assertEquals(60f, hsv.v, 0.1f)
    }

    @Test
    fun okLabAndOkLchMatchReferenceValuesAndScaling() {
        val white = Color.White.toOkLab()
        assertEquals(100f, white.l, 0.05f)
        assertEquals(0f, white.a, 0.05f)
        assertEquals(0f, white.b, 0.05f)
        // sRGB red is OkLab (0.6280, 0.2249, 0.1258): a and b read per 0.4.
        val red = Color.Red.toOkLab()
        assertEquals(62.80f, red.l, 0.05f)
        assertEquals(56.22f, red.a, 0.1f)
        assertEquals(31.45f, red.b, 0.1f)
        // Chroma is √(0.2249² + 0.1258²) = 0.2577, read per 0.4 as 64.42, and the hue is
        // atan2(0.1258, 0.2249) ≈ 29.2 degrees.
        val redLch = Color.Red.toOkLch()
        assertEquals(62.80f, redLch.l, 0.05f)
        assertEquals(64.42f, redLch.c, 0.1f)
        assertEquals(29.23f, redLch.h, 0.1f)
        // Blue's hue lies past 180 degrees, and its chroma 0.3132 stays under the clamp.
        val blueLch = Color.Blue.toOkLch()
        assertEquals(264.05f, blueLch.h, 0.1f)
        assertEquals(78.3f, blueLch.c, 0.2f)
    }
}
