/*
 * Holds digit and padding sizes, the blink interval, font weights and default colors for a camera
 * record timer, and builds a CameraRecordTimerColors from four colors. The builder remembers its
 * result keyed on every color argument, so recompositions reuse one instance until a color
 * changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraRecordTimerDefaults {

    val DigitWidth: Dp = 11.dp

    val DigitHeight: Dp = 24.dp

    val TextSize: Dp = 16.dp

    val CornerRadius: Dp = 4.dp

    val HorizontalPadding: Dp = 6.dp

    val HourMarginStart: Dp = 4.dp

    val StrokeWidth: Dp = 0.333f.dp

    val RecordingDotSize: Dp = 8.dp

    val RecordingDotGap: Dp = 4.dp

    val BlinkIntervalMillis: Int = 486

    val RegularFontWeight: FontWeight = FontWeight.Normal

    /**
     * Compose font weights run from 1 to 1000, so 266 falls between ExtraLight (200) and Light
     * (300).
     */
    val LightFontWeight: FontWeight = FontWeight(266)

    @Composable
    fun cameraRecordTimerColors(
        backgroundColor: Color = Color(0xFFEB3B2F),
        contentColor: Color = Color.White,
        strokeColor: Color = Color(0x66000000),
        dotColor: Color = Color(0xFFE32E27),
    ): CameraRecordTimerColors = remember(
        backgroundColor,
        contentColor,
        strokeColor,
        dotColor,
    ) {
        CameraRecordTimerColors(
            backgroundColor = backgroundColor,
            contentColor = contentColor,
            strokeColor = strokeColor,
            dotColor = dotColor,
        )
    }
}
