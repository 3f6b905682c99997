package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * KMP 专用的 COUIContainer 阴影参数模型，提供 Light/Dark 两套规格。
 */
internal data class PopupShadowSpec(
    /** 主阴影投影高度。 */
    val elevation: Dp,
    /** 光源中心 Y 坐标。 */
    val lightY: Dp,
    /** 光源距离画布平面的高度。 */
    val lightZ: Dp,
    /** 光源半径。 */
    val lightRadius: Dp,
    /** COUI Container 阴影颜色 alpha。 */
    val colorAlpha: Float,
) {
    /** 硬件渲染 spot circle 的光晕半径。 */
    val spotRadius: Dp
        get() = lightRadius *
            (elevation / (lightZ - elevation)) /
            PENUMBRA_PER_BLUR_RADIUS

    /** spot circle 的可见 alpha。 */
    val spotAlpha: Float
        get() = colorAlpha * SPOT_SHADOW_ALPHA

    /** HardwareRenderer ambient shadow 的硬件等效半径。 */
    val ambientRadius: Dp
        get() = elevation / 2f

    /** Light/Dark 统一的 ambient 阴影 alpha，随高度衰减。 */
    val ambientAlpha: Float
        get() {
            // Alpha halves at an elevation of 128dp. Light gives 0.188 × 0.039 / 2.41 ≈ 0.0031,
            // and Dark gives 0.588 × 0.039 / 1.28 ≈ 0.018.
            val heightRatio = elevation.value / 128f
            return colorAlpha * AMBIENT_SHADOW_ALPHA / (heightRatio + 1f)
        }

    /** 相对目标中心，将 spot 从点光源近似到平面接收体上。 */
    fun spotOffsetY(centerY: Dp): Dp {
        // Returns zero instead of dividing by zero or a negative distance when the light is not
        // above the surface. For Light at centerY 0, the offset is 180 × 200 / 9820 ≈ 3.7dp.
        if (elevation <= 0.dp || lightZ <= elevation) return 0.dp
        return elevation * ((centerY - lightY) / (lightZ - elevation))
    }

    companion object {
        private const val PENUMBRA_PER_BLUR_RADIUS = 1.5f
        private const val SPOT_SHADOW_ALPHA = 0.19f
        private const val AMBIENT_SHADOW_ALPHA = 0.039f

        val Light = PopupShadowSpec(
            elevation = 180.dp,
            lightY = (-200).dp,
            lightZ = 10_000.dp,
            lightRadius = 2_000.dp,
            colorAlpha = 48f / 255f,
        )

        val Dark = PopupShadowSpec(
            elevation = 36.dp,
            lightY = (-1_500).dp,
            lightZ = 10_000.dp,
            lightRadius = 12_000.dp,
            colorAlpha = 150f / 255f,
        )
    }
}
