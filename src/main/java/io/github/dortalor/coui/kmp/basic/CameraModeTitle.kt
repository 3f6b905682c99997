/*
 * Draws a tappable pill-shaped camera-mode title that shows a scrolling text label followed by a
 * close glyph. The pressed state from the interaction source drives an animated alpha that fades
 * the whole control, with no other press indication. The capsule background comes from the
 * optional blur provider plus an inner shadow, or falls back to a flat container color when no
 * provider is passed. Text size follows the system font scale, and changes in content size
 * animate.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec

/** 标题右侧的关闭图标。 */
private val CameraModeCloseIcon: ImageVector by lazy {
    // Built once on first access because of `lazy`. Its 16×16 viewport matches its 16dp default
    // size, so one path unit is one dp. The path is both filled and stroked in black, and is drawn
    // with `colors.iconColor` passed as the icon's tint.
    ImageVector.Builder(
        name = "CameraModeClose",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f
    ).addPath(
        pathData = addPathNodes(
            "M7.4,8.457L7.871,7.986L7.4,7.515L4.58,4.695L4.818,4.456L7.638,7.277L8.109,7.748L8.58,7.277L11.29,4.567L11.528,4.805L8.819,7.515L8.347,7.986L8.819,8.457L11.417,11.056L11.179,11.294L8.58,8.695L8.109,8.224L7.638,8.695L4.928,11.405L4.69,11.167L7.4,8.457Z"
        ),
        fill = SolidColor(Color.Black),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.33333f
    ).build()
}

/**
 * 相机模式标题栏
 *
 * 展示标题及关闭图标，带长文本跑马灯。
 */
@Composable
fun CameraModeTitle(
    onClick: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraModeTitleColors = CameraModeTitleDefaults.cameraModeTitleColors()
) {
    // Density supplies both the font scale for the text size and the dp-to-px conversion for the
    // blur radius. Both remembered values below are keyed on it, so they rebuild when density or
    // font scale changes.
    val density = androidx.compose.ui.platform.LocalDensity.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The spec is chosen from the current press state, which makes the fade asymmetric. Pressing
    // dims to `PressedAlpha` over 200ms, and releasing returns to 1 over a slower 340ms curve.
    val pressAlpha by animateFloatAsState(
        targetValue = if (pressed) CameraModeTitleDefaults.PressedAlpha else 1f,
        animationSpec = if (pressed) {
            tween(durationMillis = 200, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f))
        } else {
            tween(durationMillis = 340, easing = CubicBezierEasing(0f, 0f, 0.2f, 1f))
        }
    )

    // `fontScale` is handed to `cameraTextSize` rather than left to Compose, so the title's
    // scaling rule lives in that helper.
    val textStyle = remember(density) {
        TextStyle(
            fontSize = cameraTextSize(CameraModeTitleDefaults.TextSize, density.fontScale),
            fontWeight = FontWeight.Medium
        )
    }

    // `colors` is also a key, so passing a different colors instance rebuilds the spec with the
    // new mix and blend colors.
    val titleBlurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraModeBarDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay
        )
    }
    // This is null whenever no provider is given, which selects the flat background branch.
    val blurModifier = materialBlur?.materialBlur(titleBlurSpec, CircleShape)
    val capsuleBackgroundModifier = if (blurModifier != null) {
        // The corner radius is half the capsule height, which matches the `CircleShape` pill the
        // blur is clipped to.
        blurModifier.cameraInnerShadow(
            spec = CameraInnerShadows.panel,
            cornerRadius = CameraModeTitleDefaults.CapsuleHeight / 2
        )
    } else {
        Modifier.background(color = colors.containerColor, shape = CircleShape)
    }

    // The outer box has a fixed `Height` and centers the shorter capsule inside it. Because
    // `graphicsLayer` sits here, the press fade also dims the blurred background and icon, not
    // just the text.
    Box(
        modifier = modifier
            .height(CameraModeTitleDefaults.Height)
            .graphicsLayer { alpha = pressAlpha }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .animateContentSize(
                animationSpec = tween(
                    durationMillis = 250,
                    easing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Padding comes after the background, so the background also covers the padded area around
        // the text and icon.
        Row(
            modifier = Modifier
                .height(CameraModeTitleDefaults.CapsuleHeight)
                .then(capsuleBackgroundModifier)
                .padding(
                    start = CameraModeTitleDefaults.TextStartPadding,
                    end = CameraModeTitleDefaults.IconEndPadding
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Titles wider than `TextMaxWidth` scroll instead of growing the capsule. The gap
            // between repeated copies of the text is one third of that maximum width.
            MarqueeText(
                text = title,
                modifier = Modifier.widthIn(max = CameraModeTitleDefaults.TextMaxWidth),
                color = colors.textColor,
                style = textStyle,
                velocity = CameraModeTitleDefaults.MarqueeVelocity,
                initialDelayMillis = CameraModeTitleDefaults.MarqueeDelayMillis,
                spacing = CameraModeTitleDefaults.TextMaxWidth / 3,
                startOffset = 0.dp,
                fadingEdgeLength = CameraModeTitleDefaults.FadingEdgeLength
            )
            Spacer(modifier = Modifier.width(CameraModeTitleDefaults.IconSpacing))
            // The description is null because the click action and its `Role.Button` belong to the
            // outer box, not to the icon.
            Icon(
                imageVector = CameraModeCloseIcon,
                contentDescription = null,
                modifier = Modifier.size(CameraModeTitleDefaults.IconSize),
                tint = colors.iconColor
            )
        }
    }
}
