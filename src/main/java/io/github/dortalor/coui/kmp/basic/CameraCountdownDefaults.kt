/*
 * Collects fixed dimensions, timings and an easing for camera countdown visuals, together with
 * composable factories that build color holder objects from overridable defaults. Each factory
 * wraps construction in remember keyed on every argument, so a call site keeps the same instance
 * across recompositions until one of its colors changes, and can only be called from a composable.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Easing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object CameraCountdownDefaults {
    val LargeSize: Dp = 175.dp
    val LargeTextSize: Dp = 100.dp
    val CompactSize: Dp = 46.dp
    val CompactTextSize: Dp = 26.dp
    val ExposureWidth: Dp = 94.dp
    val ExposureHeight: Dp = 22.dp
    val ExposureDigitWidth: Dp = 11.dp
    val ExposurePointWidth: Dp = 4.dp
    val ExposureSuffixMargin: Dp = 3.dp
    val ExposureTextSize: Dp = 18.dp
    /**
     * A custom weight of 750 sits between the named Bold (700) and ExtraBold (800) weights;
     * FontWeight accepts values from 1 to 1000.
     */
    val ExposureFontWeight: FontWeight = FontWeight(750)
    val ExposureShadowRadius: Dp = 1.33f.dp
    val ExposureSuffix: String = "s"
    val RingStrokeWidth: Dp = 1.6f.dp
    val RingSize: Dp = 46.dp
    val DrainingRingStrokeWidth: Dp = 2.dp
    val DrainingRingSize: Dp = 270.dp
    val TinyDrainingRingStrokeWidth: Dp = 1.5f.dp
    val TinyDrainingRingSize: Dp = 156.dp
    /**
     * Both values are milliseconds stored as Int: 10_000 is ten seconds and 500 is half a second.
     */
    val RecordingStopCountdownMillis: Int = 10_000
    val RecordingStopCountdownDelayMillis: Int = 500
    val DrainingRingEasing: Easing = ACCELERATE_DECELERATE_EASING

    /**
     * The default compact container is black with alpha 0x7F, roughly half opacity (127 of 255).
     */
    @Composable
    fun cameraCountdownColors(
        contentColor: Color = Color.White,
        compactContainerColor: Color = Color(0x7F000000),
        shadowColor: Color = Color.Black,
    ): CameraCountdownColors = remember(contentColor, compactContainerColor, shadowColor) {
        CameraCountdownColors(
            contentColor = contentColor,
            compactContainerColor = compactContainerColor,
            shadowColor = shadowColor,
        )
    }

    @Composable
    fun cameraExposureCountdownColors(
        contentColor: Color = Color.White,
        shadowColor: Color = Color(0x4D000000),
    ): CameraExposureCountdownColors = remember(contentColor, shadowColor) {
        CameraExposureCountdownColors(
            contentColor = contentColor,
            shadowColor = shadowColor,
        )
    }

    @Composable
    fun ringColors(
        trackColor: Color = Color(0x33FFFFFF),
        progressColor: Color = Color(0xFFFB822A),
    ): CameraCountdownRingColors = remember(trackColor, progressColor) {
        CameraCountdownRingColors(
            trackColor = trackColor,
            progressColor = progressColor,
        )
    }

    /**
     * Returns the same holder type as ringColors; only the defaults differ, here translucent white
     * for both track and progress.
     */
    @Composable
    fun drainingRingColors(
        trackColor: Color = Color(0x8CFFFFFF),
        progressColor: Color = Color(0xD9FFFFFF),
    ): CameraCountdownRingColors = remember(trackColor, progressColor) {
        CameraCountdownRingColors(
            trackColor = trackColor,
            progressColor = progressColor,
        )
    }
}
