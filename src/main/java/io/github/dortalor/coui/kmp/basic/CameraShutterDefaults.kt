package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Size must stay twice OuterRadius (66 = 2 × 33), so change the two together. InnerRadius 27
 * leaves a 6dp band inside the outer edge.
 */
object CameraShutterDefaults {
    val Size: Dp = 66.dp
    val OuterRadius: Dp = 33.dp
    val InnerRadius: Dp = 27.dp
    /**
     * A 30dp square with 8dp corners stays well short of a circle, which would need a 15dp radius.
     */
    val InnerSquareSize: Dp = 30.dp
    val InnerSquareCornerRadius: Dp = 8.dp
    val RingWidth: Dp = 0.9.dp
    val DialWidth: Dp = 4.dp
    val RingOutlineExtraWidth: Dp = 0.33.dp
    val TouchInset: Dp = 3.dp
    val BlurRadius: Dp = 30.dp
    val HaloRadius: Dp = 19.dp
    val HaloOffsetY: Dp = 10.dp
    val HaloBlurRadius: Dp = 28.dp
    val TimerTextSize: Dp = 24.dp
    val TimerShadowRadius: Dp = 2.dp
    /**
     * A scale of 0.80 turns the 66dp size into 52.8dp.
     */
    val PressedScale: Float = 0.80f
    val DisabledAlpha: Float = 0.4f

    /**
     * Creates [CameraShutterColors].
     *
     * @param style Built-in visual style used when a color role should follow the shutter style.
     * @param containerColor Fill color for the circular shutter clip area.
     * @param blurMixColor Blur tint mixed into the glass container.
     * @param blurBlendColor Blur overlay blended above the glass container.
     * @param ringTopColor Top color for the the outer dial ring.
     * @param ringBottomColor Bottom color for the the outer dial ring.
     * @param ringOutlineColor Border around the outer dial ring.
     * @param photoTopColor Top color for photo mode.
     * @param photoBottomColor Bottom color for photo mode.
     * @param videoColor Center dot color for video mode.
     * @param haloColor Recording/selection halo ripple color.
     * @param progressColor Video progress ring color.
     * @param loadingColor Loading arc color.
     * @param timerLabelColor Self-timer number color.
     * @param timerLabelShadowColor Timer number shadow color.
     */
    @Composable
    fun cameraShutterColors(
        style: CameraShutterStyle = CameraShutterStyle.Glass,
        containerColor: Color = Color(0x7F000000),
        blurMixColor: Color = Color(0.302f, 0.302f, 0.302f, 0.6f),
        blurBlendColor: Color = Color(0.15f, 0.15f, 0.15f, 0.15f),
        ringTopColor: Color = if (style == CameraShutterStyle.Ring) Color.White else Color(0xFFD9D9D9),
        ringBottomColor: Color = if (style == CameraShutterStyle.Ring) Color.White else Color(0x33D9D9D9),
        ringOutlineColor: Color = Color(0x4D000000),
        photoTopColor: Color = if (style == CameraShutterStyle.Accent) Color(0xFFF99018) else Color.White,
        photoBottomColor: Color = if (style == CameraShutterStyle.Accent) Color(0xFFFF6B00) else Color.White,
        videoColor: Color = Color(0xFFE32127),
        haloColor: Color = Color(0xB3FF5900),
        progressColor: Color = Color.White,
        loadingColor: Color = Color(0x66FFFFFF),
        timerLabelColor: Color = Color.White,
        timerLabelShadowColor: Color = Color(0x33000000),
    ): CameraShutterColors {
        // Keyed on all fourteen resolved colors, so the same instance comes back until one of them
        // changes. Style is not a key because it only acts through the defaults, and those are
        // keys already.
        return remember(
            containerColor,
            blurMixColor,
            blurBlendColor,
            ringTopColor,
            ringBottomColor,
            ringOutlineColor,
            photoTopColor,
            photoBottomColor,
            videoColor,
            haloColor,
            progressColor,
            loadingColor,
            timerLabelColor,
            timerLabelShadowColor,
        ) {
            CameraShutterColors(
                containerColor = containerColor,
                blurMixColor = blurMixColor,
                blurBlendColor = blurBlendColor,
                ringTopColor = ringTopColor,
                ringBottomColor = ringBottomColor,
                ringOutlineColor = ringOutlineColor,
                photoTopColor = photoTopColor,
                photoBottomColor = photoBottomColor,
                videoColor = videoColor,
                haloColor = haloColor,
                progressColor = progressColor,
                loadingColor = loadingColor,
                timerLabelColor = timerLabelColor,
                timerLabelShadowColor = timerLabelShadowColor,
            )
        }
    }
}
