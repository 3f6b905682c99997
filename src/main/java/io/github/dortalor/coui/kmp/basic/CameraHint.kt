/*
 * Renders camera-style overlay text in Compose: a hint label that fades in and out over an
 * optional container, and an outlined text made of two stacked text layers. CameraHint runs an
 * Animatable alpha from an effect keyed on visibility and text. It keeps the last shown string
 * until a new one replaces it, and stops emitting UI once it is hidden and fully faded. Both
 * composables share cameraTextStyle, so sizes given in dp are not changed by the user's font
 * scale. Derived styles and specs are remembered and rebuilt only when their inputs change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec

/**
 * 相机提示文本。
 *
 * 背景行为：默认使用暗色胶囊底板；传入 [CameraHintBackground.None] 时不绘制底板，
 * 文字改用与文字同色系的外接阴影。
 */
@Composable
fun CameraHint(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    background: CameraHintBackground = CameraHintBackground.Dark,
    showDelayMillis: Int = 0,
    materialBlur: MaterialBlurProvider? = null,
    maxWidth: Dp = CameraHintDefaults.MaxWidth,
    textSize: Dp = CameraHintDefaults.TextSize,
    colors: CameraHintColors = CameraHintDefaults.cameraHintColors(),
) {
    // Alpha starts at the value it should rest at, so the first composition shows no animation;
    // later changes go through the effect below.
    val alpha = remember { Animatable(if (visible) 1f else 0f) }
    var shownText by remember { mutableStateOf(text) }
    // A change to either key cancels any running animation and restarts this block from the top.
    LaunchedEffect(visible, text) {
        if (!visible) {
            // Hiding leaves shownText untouched, so text that changes while hidden is only swapped
            // in once visible becomes true again.
            alpha.animateTo(0f, tween(CameraHintDefaults.HideDuration, easing = HintStandardEase))
            return@LaunchedEffect
        }
        // New text is swapped in only after snapping to transparent, so it never appears at the
        // old opacity; it then fades in after showDelayMillis.
        if (text != shownText) {
            alpha.snapTo(0f)
            shownText = text
        }
        alpha.animateTo(1f, tween(CameraHintDefaults.ShowDuration, showDelayMillis, HintStandardEase))
    }
    // derivedStateOf makes readers recompose only when the fully-faded state flips, not on every
    // animation frame.
    val completelyHidden by remember { derivedStateOf { alpha.value == 0f } }
    // The Box stays composed during the fade-out and is dropped only when hidden and at zero
    // alpha.
    if (!visible && completelyHidden) return

    val density = LocalDensity.current
    val shape = remember { RoundedCornerShape(CameraHintDefaults.CornerRadius) }
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraHintDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // Blur applies only when a container is drawn and a provider is supplied.
    val blurModifier = if (background != CameraHintBackground.None && materialBlur != null) {
        materialBlur.materialBlur(blurSpec, shape)
    } else null
    // Cases are checked in order: None beats everything, then the blur path with its fill, then
    // Dark; any other background gets the light fill.
    val backgroundPaint = when {
        background == CameraHintBackground.None -> Modifier
        blurModifier != null -> blurModifier.background(colors.blurFillColor, shape)
        background == CameraHintBackground.Dark -> Modifier.background(colors.darkContainerColor, shape)
        else -> Modifier.background(colors.lightContainerColor, shape)
    }
    // Line height example: textSize 14dp gives 14 × 1.1719 ≈ 16.4dp, then LineSpacingExtra is
    // added before conversion to sp. The shadow exists only when no container is drawn.
    val textStyle = remember(density, textSize, colors, background) {
        cameraTextStyle(density, textSize, FontWeight.Normal).merge(
            TextStyle(
                color = colors.textColor,
                textAlign = TextAlign.Center,
                // 行高为字号的自然行高再加上额外行距。
                lineHeight = with(density) {
                    (textSize * NATURAL_LINE_HEIGHT_RATIO + CameraHintDefaults.LineSpacingExtra).toSp()
                },
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
                shadow = if (background == CameraHintBackground.None) Shadow(
                    color = colors.textShadowColor,
                    offset = Offset.Zero,
                    blurRadius = TEXT_SHADOW_RADIUS,
                ) else null,
            ),
        )
    }
    // graphicsLayer comes first so the container fades too; background follows the size limits and
    // precedes padding, so the fill covers the padded area.
    Box(
        modifier = modifier
            // 底板与文字一起随 alpha 淡入淡出。
            .graphicsLayer { this.alpha = alpha.value }
            .widthIn(max = maxWidth)
            .heightIn(min = CameraHintDefaults.MinHeight)
            .then(backgroundPaint)
            .padding(
                horizontal = CameraHintDefaults.HorizontalPadding,
                vertical = CameraHintDefaults.VerticalPadding,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // 隐藏过程中保留已显示的文本，可避免淡出期间闪空。
        BasicText(text = shownText, style = textStyle)
    }
}

/**
 * 带描边的相机文字：描边层绘制在下，填充层绘制在上，
 * 字号按 `(textSize / fontScale).sp` 换算，保持 dp 尺寸。
 */
@Composable
fun CameraOutlinedText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    brush: Brush? = null,
    textSize: Dp = CameraHintDefaults.OutlinedTextSize,
    fontWeight: FontWeight = FontWeight.Normal,
    textAlign: TextAlign = TextAlign.Center,
    maxLines: Int = Int.MAX_VALUE,
    strokeWidth: Dp = CameraHintDefaults.TextStrokeWidth,
    strokeColor: Color = CameraHintDefaults.TextStrokeColor,
) {
    val density = LocalDensity.current
    val baseStyle = remember(density, textSize, fontWeight, textAlign) {
        cameraTextStyle(density, textSize, fontWeight).merge(TextStyle(textAlign = textAlign))
    }
    // When a brush is given it replaces the solid color for the fill.
    val fillStyle = remember(baseStyle, brush, color) {
        baseStyle.merge(if (brush != null) TextStyle(brush = brush) else TextStyle(color = color))
    }
    // Stroke width is converted to pixels at the current density, so a change in density rebuilds
    // this style.
    val strokeStyle = remember(baseStyle, density, strokeWidth, strokeColor) {
        baseStyle.merge(
            TextStyle(
                color = strokeColor,
                drawStyle = Stroke(
                    width = with(density) { strokeWidth.toPx() },
                    cap = StrokeCap.Round,
                ),
            ),
        )
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // With a zero or negative width the stroke layer is skipped and only the fill is drawn.
        if (strokeWidth > 0.dp) {
            BasicText(
                text = text,
                style = strokeStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
                // 描边层不应被读屏重复播报，因此从无障碍树跳过该层。
                modifier = Modifier.clearAndSetSemantics { },
            )
        }
        // Drawn after the stroke so it sits on top. It shares text, base style, maxLines and
        // overflow with the stroke layer, so both lay out identically.
        BasicText(
            text = text,
            style = fillStyle,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * Example: 16dp at fontScale 1.3 gives 16 / 1.3 ≈ 12.31sp, which the platform scales back by 1.3
 * to about 16dp on screen.
 */
private fun cameraTextStyle(
    density: Density,
    textSize: Dp,
    fontWeight: FontWeight,
): TextStyle = TextStyle(
    fontSize = (textSize / density.fontScale).value.sp,
    fontWeight = fontWeight,
)

/**
 * Easing shared by the fade-in and the fade-out in CameraHint.
 */
private val HintStandardEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
/**
 * Multiplied by textSize to get the natural line height before the extra spacing is added.
 */
private const val NATURAL_LINE_HEIGHT_RATIO = 1.1719f
/**
 * Shadow blur radius in pixels; with a zero offset the glow spreads evenly around each glyph.
 */
private const val TEXT_SHADOW_RADIUS = 4f
