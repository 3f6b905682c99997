/*
 * Builds two camera-style buttons in Compose: a rounded-square menu button that can carry a label
 * under it, and a round effect button that fades and shrinks in and out. The menu button wraps a
 * private disc in click and semantics modifiers. The disc paints its own background (plain,
 * gradient or solid selected), then an inner shadow, then an optional sweep-gradient border over
 * its content. The effect button takes its background from a blur provider when one yields a
 * modifier, otherwise a flat fill. Whenever its visibility changes, it runs alpha and scale
 * animations in parallel.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.math.min

/**
 * 相机风格的菜单按钮。
 *
 * @param onClick 点击回调
 * @param icon 图标
 * @param contentDescription 无障碍朗读描述
 * @param modifier 修饰符
 * @param selected 是否选中
 * @param enabled 是否启用
 * @param label 可选标签，为 null 则只渲染按钮主体
 * @param colorfulBorder 是否显示彩色渐变边框
 * @param edgeLight 是否显示内阴影高光
 * @param size 按钮尺寸
 * @param colors 颜色配置
 */
@Composable
fun CameraMenuButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    label: String? = null,
    colorfulBorder: Boolean = false,
    edgeLight: Boolean = true,
    size: Dp = CameraMenuButtonDefaults.Size,
    colors: CameraMenuButtonColors = CameraMenuButtonDefaults.cameraMenuButtonColors()
) {
    val density = LocalDensity.current

    // A disabled button is dimmed as a whole through layer alpha rather than through its colors,
    // and its click is switched off. Indication is null, so pressing draws no ripple.
    val clickModifier = Modifier
        .then(if (enabled) Modifier else Modifier.graphicsLayer { alpha = CameraMenuButtonDefaults.DisabledAlpha })
        .semantics {
            this.selected = selected
            // The description is put on the outer node only when a label exists, because then the
            // disc's Icon receives null. Without a label, the description is passed down to the
            // Icon instead.
            if (label != null && contentDescription != null) {
                this.contentDescription = contentDescription
            }
        }
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )

    // Without a label, the caller's modifier and the click handling sit on the disc itself, so the
    // click area is exactly the disc.
    if (label == null) {
        CameraMenuDisc(
            icon = icon,
            contentDescription = contentDescription,
            selected = selected,
            colorfulBorder = colorfulBorder,
            edgeLight = edgeLight,
            size = size,
            colors = colors,
            modifier = modifier.then(clickModifier),
        )
    } else {
        // With a label, the whole column of disc plus text is one click target.
        Column(
            modifier = modifier.then(clickModifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CameraMenuDisc(
                icon = icon,
                contentDescription = null,
                selected = selected,
                colorfulBorder = colorfulBorder,
                edgeLight = edgeLight,
                size = size,
                colors = colors,
            )

            // Dividing by fontScale cancels the system font scale, so the label keeps a fixed
            // size. For example, at fontScale 2 the sp value is halved and the scaling doubles it
            // back. The style is rebuilt only when density or label color changes.
            val labelStyle = remember(density, colors.labelColor) {
                TextStyle(
                    color = colors.labelColor,
                    fontSize = (CameraMenuButtonDefaults.LabelTextSize.value / density.fontScale).sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }

            // The label is limited to the disc's width, so it never widens the column.
            MarqueeText(
                text = label,
                modifier = Modifier
                    .padding(top = CameraMenuButtonDefaults.LabelSpacing)
                    .width(size),
                color = colors.labelColor,
                style = labelStyle
            )
        }
    }
}

/**
 * Draws the square, clipped disc. Every visual layer depends on selected, and the border is
 * applied last.
 */
@Composable
private fun CameraMenuDisc(
    icon: ImageVector,
    contentDescription: String?,
    selected: Boolean,
    colorfulBorder: Boolean,
    edgeLight: Boolean,
    size: Dp,
    colors: CameraMenuButtonColors,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(
                remember(size) {
                    // The corner radius is capped at half the size, so a small disc becomes a
                    // circle. For example, a 40.dp disc gets a radius of at most 20.dp.
                    RoundedCornerShape(min(CameraMenuButtonDefaults.CornerRadius.value, size.value / 2f).dp)
                }
            )
            .drawWithCache {
                // The gradient is used only when both end colors are specified, otherwise the
                // solid selected color is used. It spans GradientHeight from the top, not the disc
                // height; past that height the vertical gradient clamps to the bottom color.
                val selectedBrush = if (
                    colors.selectedGradientTopColor != Color.Unspecified &&
                    colors.selectedGradientBottomColor != Color.Unspecified
                ) {
                    Brush.verticalGradient(
                        colors = listOf(
                            colors.selectedGradientTopColor,
                            colors.selectedGradientBottomColor,
                        ),
                        startY = 0f,
                        endY = CameraMenuButtonDefaults.GradientHeight.toPx(),
                    )
                } else {
                    null
                }
                onDrawBehind {
                    // Unselected discs always use containerColor. The gradient or the solid
                    // selected color applies only when selected.
                    if (!selected) {
                        drawRect(colors.containerColor)
                    } else if (selectedBrush != null) {
                        drawRect(selectedBrush)
                    } else {
                        drawRect(colors.selectedContainerColor)
                    }
                }
            }
            .cameraInnerShadow(
                if (selected) {
                    // The shadow set switches with selection, and edgeLight is passed straight
                    // through to the shadow modifier.
                    CameraInnerShadows.menuIconSelected
                } else {
                    CameraInnerShadows.menuIcon
                },
                CameraMenuButtonDefaults.CornerRadius,
                edgeLight,
            )
            .then(if (colorfulBorder) Modifier.cameraColorfulBorder() else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(CameraMenuButtonDefaults.IconSize),
            tint = if (selected) colors.selectedIconColor else colors.iconColor,
        )
    }
}

/**
 * The border is drawn inside the disc's bounds and follows its rounded outline.
 */
private fun Modifier.cameraColorfulBorder(): Modifier = drawWithCache {
    // A stroke is centred on its path, so insetting by half the width keeps the whole stroke
    // inside the bounds and the clip. For example, a 2px width gives a 1px inset.
    val borderInset = CameraMenuButtonDefaults.ColorfulBorderWidth.toPx() / 2f
    // This matches the disc's clamped corner radius minus the inset, so the border runs parallel
    // to the clipped edge. It is floored at 0 for tiny sizes.
    val borderRadius = (
            minOf(
                CameraMenuButtonDefaults.CornerRadius.toPx(),
                minOf(size.width, size.height) / 2f
            ) - borderInset
            )
        .coerceAtLeast(0f)
    // The sweep turns around the centre. Its first and last stops share one color, so there is no
    // visible seam where the sweep wraps.
    val brush = Brush.sweepGradient(
        colorStops = *COLORFUL_BORDER_STOPS,
        center = Offset(size.width / 2f, size.height / 2f),
    )

    onDrawWithContent {
        // The content is drawn first, so the border lies on top of the background and the icon.
        drawContent()
        drawRoundRect(
            brush = brush,
            topLeft = Offset(borderInset, borderInset),
            size = Size(
                width = size.width - borderInset * 2f,
                height = size.height - borderInset * 2f,
            ),
            cornerRadius = CornerRadius(borderRadius),
            style = Stroke(width = CameraMenuButtonDefaults.ColorfulBorderWidth.toPx()),
        )
    }
}

/**
 * A circular button whose visibility is animated rather than removed, so it keeps its layout space
 * while hidden.
 */
@Composable
fun CameraEffectButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    selected: Boolean = false,
    enabled: Boolean = true,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraEffectButtonColors = CameraEffectButtonDefaults.cameraEffectButtonColors(),
) {
    val density = LocalDensity.current
    // A corner radius of half the size on a square box gives a full circle.
    val shape = remember { RoundedCornerShape(CameraEffectButtonDefaults.Size / 2) }
    // The blur radius is converted to pixels here. The spec is rebuilt only when density or colors
    // change.
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraEffectButtonDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // Falls back to a flat containerColor fill in the same shape when the blur provider is null or
    // returns no modifier.
    val materialBackground = materialBlur?.materialBlur(blurSpec, shape)
        ?: Modifier.background(colors.containerColor, shape)
    val iconColor by animateColorAsState(
        targetValue = if (selected) colors.selectedIconColor else colors.iconColor,
        animationSpec = tween(
            durationMillis = 320,
            easing = CameraButtonMoveEaseEasing,
        ),
    )
    // Starting values equal the initial targets, so the first run of the effect below changes
    // nothing visible.
    val alpha = remember { Animatable(if (visible) 1f else 0f) }
    val scale = remember {
        Animatable(
            if (visible) 1f else CameraEffectButtonDefaults.HiddenScale,
        )
    }
    // Gates clickability separately from the animations, so a hiding button stops taking clicks
    // only once it is fully hidden.
    var shown by remember { mutableStateOf(visible) }

    // 显示时立即可点击，隐藏时等动画结束后才取消
    LaunchedEffect(visible) {
        // Set before animating, so an appearing button is clickable from its first frame.
        if (visible) shown = true
        // Both animations run at once, and this scope returns only after both have finished.
        coroutineScope {
            val alphaAnimation = async {
                alpha.animateTo(
                    targetValue = if (visible) 1f else 0f,
                    animationSpec = tween(
                        durationMillis = 320,
                        easing = CameraButtonMoveEaseEasing,
                    ),
                )
            }
            val scaleAnimation = async {
                scale.animateTo(
                    targetValue = if (visible) 1f else CameraEffectButtonDefaults.HiddenScale,
                    animationSpec = tween(
                        durationMillis = 320,
                        easing = CameraButtonMoveEaseEasing,
                    ),
                )
            }
            alphaAnimation.await()
            scaleAnimation.await()
        }
        // Reached only if the hide completes. If visible flips back mid-animation, this effect is
        // cancelled and restarted, so shown stays true.
        if (!visible) shown = false
    }

    // The layer comes before the background, so alpha and scale also apply to the blur or fill and
    // to the icon.
    Box(
        modifier = modifier
            .size(CameraEffectButtonDefaults.Size)
            .graphicsLayer {
                this.alpha = alpha.value
                scaleX = scale.value
                scaleY = scale.value
            }
            .then(materialBackground)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled && shown,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(CameraEffectButtonDefaults.IconSize),
            tint = iconColor,
        )
    }
}

/**
 * Positions are fractions of the full sweep. Angles before 0.10 take the first color.
 */
private val COLORFUL_BORDER_STOPS: Array<Pair<Float, Color>> = arrayOf(
    0.10f to Color(0xFF0FA7FF),
    0.24f to Color(0xFF3D8BFF),
    0.36f to Color(0xFFBE5DFF),
    0.54f to Color(0xFFFF5447),
    0.72f to Color(0xFFFFBA19),
    0.90f to Color(0xFF45E555),
    1.00f to Color(0xFF0FA7FF),
)

/**
 * Fast start with a long, soft settle. The effect button uses it for all of its 320 ms animations.
 */
internal val CameraButtonMoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * A symmetric ease-in-out curve whose control points mirror each other about the midpoint.
 */
internal val CameraButtonStandardEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
