package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared inner-shadow presets for camera controls. Each val is built once, when the object is
 * first used, and the same instance is handed to every caller.
 */
public object CameraInnerShadows {
    /**
     * Sizes and offsets here are in thirds of a dp: 0.3333 ≈ 1/3, 0.6667 ≈ 2/3, 1.3333 ≈ 4/3,
     * 1.6667 ≈ 5/3. The two layers use opposite yOffsets of 2/3 dp.
     */
    public val panel: CameraInnerShadowSpec = CameraInnerShadowSpec(
        topLeftDarkness = 0.3333f.dp,
        bottomRightBrightness = 0.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.30f,
                blurTop = 1f.dp,
                blurBottom = 3f,
                topHighlightColor = Color.White,
                xOffset = 0.dp,
                yOffset = 0.6667f.dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.05f,
                blurTop = 0.6667f.dp,
                blurBottom = 1f,
                topHighlightColor = Color.White,
                xOffset = 0.dp,
                yOffset = (-0.6667f).dp,
            ),
        ),
    )

    public val shutter: CameraInnerShadowSpec = CameraInnerShadowSpec(
        topLeftDarkness = 0.6667f.dp,
        bottomRightBrightness = 1.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.90f,
                blurTop = 1.3333f.dp,
                blurBottom = 10f,
                topHighlightColor = Color.White,
                xOffset = 0.dp,
                yOffset = (-1.6667f).dp,
            ),
        ),
    )

    public val menuIcon: CameraInnerShadowSpec = CameraInnerShadowSpec(
        topLeftDarkness = 1.3333f.dp,
        bottomRightBrightness = 1.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.50f,
                blurTop = 1.3333f.dp,
                blurBottom = 3f,
                topHighlightColor = Color.White,
                xOffset = (-0.3333f).dp,
                yOffset = 1.3333f.dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.25f,
                blurTop = 1.6667f.dp,
                blurBottom = 3f,
                topHighlightColor = Color.White,
                xOffset = 0.dp,
                yOffset = (-1).dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.10f,
                blurTop = 7.3333f.dp,
                blurBottom = 30f,
                topHighlightColor = Color.White,
                xOffset = 0.dp,
                yOffset = (-4.6667f).dp,
            ),
        ),
    )

    /**
     * Both edge values are 0.dp here, unlike the other presets, so only the layers contribute.
     * Both layers use a tinted topHighlightColor instead of white.
     */
    public val menuIconSelected: CameraInnerShadowSpec = CameraInnerShadowSpec(
        topLeftDarkness = 0.dp,
        bottomRightBrightness = 0.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.35f,
                blurTop = 7.6667f.dp,
                blurBottom = 20f,
                topHighlightColor = Color(0xFFFFD39E),
                xOffset = 0.dp,
                yOffset = (-1.3333f).dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 1f,
                blurTop = 0.6667f.dp,
                blurBottom = 3f,
                topHighlightColor = Color(0xFFFFD39E),
                xOffset = 0.dp,
                yOffset = 0.dp,
            ),
        ),
    )
}
