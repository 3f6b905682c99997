/*
 * Holds four fixed inner-shadow presets, each a CameraInnerShadowSpec made of two stretch sizes
 * and an ordered list of CameraInnerShadowLayer entries. They are public vals on a singleton
 * object, so every caller shares instances built once when the object is first initialised. Sizes
 * are Dp, but each layer's blur radius is a plain Float rather than a Dp. Layers vary by Compose
 * BlendMode, alpha, stroke width, colour and dx/dy offset.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

public object CameraInnerShadows {
    /**
     * Two white layers with zero dx and opposite dy of equal size, 0.6667 and -0.6667 dp: an
     * Overlay layer at 0.30 alpha and a fainter Plus layer at 0.05.
     */
    public val panel: CameraInnerShadowSpec = CameraInnerShadowSpec(
        stretchX = 0.3333f.dp,
        stretchY = 0.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.30f,
                strokeWidth = 1f.dp,
                blurRadiusPx = 3f,
                color = Color.White,
                dx = 0.dp,
                dy = 0.6667f.dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.05f,
                strokeWidth = 0.6667f.dp,
                blurRadiusPx = 1f,
                color = Color.White,
                dx = 0.dp,
                dy = (-0.6667f).dp,
            ),
        ),
    )

    /**
     * The only preset whose stretch differs by axis, with Y (1.3333 dp) twice X (0.6667 dp), and
     * it has a single Overlay layer at 0.90 alpha.
     */
    public val shutter: CameraInnerShadowSpec = CameraInnerShadowSpec(
        stretchX = 0.6667f.dp,
        stretchY = 1.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.90f,
                strokeWidth = 1.3333f.dp,
                blurRadiusPx = 10f,
                color = Color.White,
                dx = 0.dp,
                dy = (-1.6667f).dp,
            ),
        ),
    )

    /**
     * Three Plus layers whose alpha falls from 0.50 to 0.25 to 0.10 as stroke widens. The last has
     * the largest blur in this object at 30. The first is the only layer here with a non-zero dx.
     */
    public val menuIcon: CameraInnerShadowSpec = CameraInnerShadowSpec(
        stretchX = 1.3333f.dp,
        stretchY = 1.3333f.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.50f,
                strokeWidth = 1.3333f.dp,
                blurRadiusPx = 3f,
                color = Color.White,
                dx = (-0.3333f).dp,
                dy = 1.3333f.dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.25f,
                strokeWidth = 1.6667f.dp,
                blurRadiusPx = 3f,
                color = Color.White,
                dx = 0.dp,
                dy = (-1).dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Plus,
                alpha = 0.10f,
                strokeWidth = 7.3333f.dp,
                blurRadiusPx = 30f,
                color = Color.White,
                dx = 0.dp,
                dy = (-4.6667f).dp,
            ),
        ),
    )

    /**
     * Zero stretch on both axes. Both layers share one colour value: a wide, soft layer (7.6667 dp
     * stroke, blur 20) at 0.35 alpha, and a thin layer with no offset at full alpha.
     */
    public val menuIconSelected: CameraInnerShadowSpec = CameraInnerShadowSpec(
        stretchX = 0.dp,
        stretchY = 0.dp,
        layers = listOf(
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 0.35f,
                strokeWidth = 7.6667f.dp,
                blurRadiusPx = 20f,
                color = Color(0xFFFFD39E),
                dx = 0.dp,
                dy = (-1.3333f).dp,
            ),
            CameraInnerShadowLayer(
                blendMode = BlendMode.Overlay,
                alpha = 1f,
                strokeWidth = 0.6667f.dp,
                blurRadiusPx = 3f,
                color = Color(0xFFFFD39E),
                dx = 0.dp,
                dy = 0.dp,
            ),
        ),
    )
}
