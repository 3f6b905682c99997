/*
 * Draws three camera countdown widgets in Compose: a whole-second timer, an exposure readout built
 * from digit cells, and a progress ring drawn on a Canvas. The two text widgets drive their motion
 * with Animatable values. Each LaunchedEffect is keyed on the input that changed, and the animated
 * values are read in composition or inside graphicsLayer. Sizes, text sizes and default colors
 * come from CameraCountdownDefaults. Every text size goes through cameraFixedTextSize, so the
 * user's font scale does not enlarge the digits. Both text widgets replace their semantics with
 * one content description of the value shown.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos

private const val EXPOSURE_FADE_MILLIS = 250
private const val EXPOSURE_SHOW_DELAY_MILLIS = 150
private const val FULL_TURN = 360f
private const val RING_ANIMATION_MILLIS = 320
private const val START_ANGLE = -90f
private const val TIMER_FADE_MILLIS = 200
/**
 * Counted from the start of the fade-in: 200 ms in, 600 ms hold, 200 ms out, so each number's
 * cycle ends at 1000 ms.
 */
private const val TIMER_FADE_OUT_START_MILLIS = 800
private const val TIMER_GLOW_MAX_ALPHA = 0.2f
private const val TIMER_GLOW_RADIUS_PX = 2f
/**
 * The glow starts only once text alpha passes 0.8. At alpha 0.9 the shadow alpha is (0.1 / 0.2) *
 * 0.2 = 0.1, and at full alpha it reaches 0.2.
 */
private const val TIMER_GLOW_START = 0.8f
private const val TIMER_RESIZE_MILLIS = 450

private val STANDARD_EASING = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
private val MOVE_EASE_EASING = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * Maps fraction f to (cos((f + 1)π) + 1) / 2, which gives 0 → 0, 0.5 → 0.5 and 1 → 1, with slow
 * change near both ends.
 */
internal val ACCELERATE_DECELERATE_EASING =
    Easing { fraction ->
        ((cos((fraction + 1f) * PI) / 2.0 + 0.5).toFloat())
    }

/**
 * Compact camera timer keyed by seconds, with a subtle text glow and resize motion.
 */
@Composable
public fun CameraCountdown(
    remainingMillis: Long,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    colors: CameraCountdownColors = CameraCountdownDefaults.cameraCountdownColors(),
) {
    // Rounds up to whole seconds: 1 ms and 1000 ms both give 1, 1001 ms gives 2, and zero or
    // negative input gives 0.
    val seconds = ((remainingMillis.coerceAtLeast(0L) + 999L) / 1000L).toInt()
    val textAlpha = remember { Animatable(0f) }
    // Keyed on seconds, so each new number cancels any running fade and restarts from alpha 0. At
    // zero the effect does nothing.
    LaunchedEffect(seconds) {
        if (seconds <= 0) return@LaunchedEffect
        textAlpha.snapTo(0f)
        textAlpha.animateTo(1f, tween(TIMER_FADE_MILLIS, 0, ACCELERATE_DECELERATE_EASING))
        // Hold until the fade-out start point, counted from the end of the fade-in.
        delay((TIMER_FADE_OUT_START_MILLIS - TIMER_FADE_MILLIS).toLong())
        textAlpha.animateTo(0f, tween(TIMER_FADE_MILLIS, 0, ACCELERATE_DECELERATE_EASING))
    }
    val sizeScale = remember { Animatable(1f) }
    val largeContainerSize = CameraCountdownDefaults.LargeSize
    val compactContainerSize = CameraCountdownDefaults.CompactSize
    // Dividing Dp by Dp yields a plain Float ratio, which serves as the starting scale factor for
    // the resize.
    val resizeScaleRatio = largeContainerSize / compactContainerSize
    // Remembered so that the first composition, where compact equals its initial value, does not
    // play a resize.
    var previousCompact by remember { mutableStateOf(compact) }
    LaunchedEffect(compact) {
        if (compact == previousCompact) return@LaunchedEffect
        previousCompact = compact
        // The container size switches immediately, so the start scale makes it look like the old
        // size. Turning large starts at 1 / ratio, so it looks compact and grows to 1. Turning
        // compact starts at ratio and shrinks to 1.
        sizeScale.snapTo(if (!compact) 1f / resizeScaleRatio else resizeScaleRatio)
        sizeScale.animateTo(1f, tween(TIMER_RESIZE_MILLIS, 0, MOVE_EASE_EASING))
    }
    // Effects and remembered state are created above this return, so they survive while nothing is
    // drawn at zero seconds.
    if (seconds <= 0) return

    val density = LocalDensity.current
    val containerSize = if (compact) CameraCountdownDefaults.CompactSize else CameraCountdownDefaults.LargeSize
    val textSize = if (compact) CameraCountdownDefaults.CompactTextSize else CameraCountdownDefaults.LargeTextSize
    val alpha = textAlpha.value
    // For example, alpha 0.9 gives 0.1 here. Below 0.8 the result is 0, and no Shadow is built.
    val shadowAlpha =
        (((alpha - TIMER_GLOW_START) / (1f - TIMER_GLOW_START)).coerceIn(0f, 1f) *
            TIMER_GLOW_MAX_ALPHA)
    val style =
        TextStyle(
            color = colors.contentColor.copy(alpha = colors.contentColor.alpha * alpha),
            fontSize = cameraFixedTextSize(textSize, density = density),
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            shadow =
            if (shadowAlpha > 0f) Shadow(colors.shadowColor.copy(alpha = shadowAlpha), Offset.Zero, TIMER_GLOW_RADIUS_PX) else null,
        )
    Box(
        modifier =
        modifier
            .size(containerSize)
            .graphicsLayer {
                // Reading sizeScale inside the graphicsLayer block applies the scale at draw time
                // and does not change the layout size.
                scaleX = sizeScale.value
                scaleY = sizeScale.value
            }.clearAndSetSemantics { this.contentDescription = seconds.toString() }
            .then(
                if (compact) {
                    Modifier.background(colors.compactContainerColor, CircleShape)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text = seconds.toString(), style = style, softWrap = false, maxLines = 1)
    }
}

/**
 * Large exposure countdown that shows hundreds and tens only when needed, with a fixed one-decimal field.
 */
@Composable
public fun CameraExposureCountdown(
    remainingMillis: Long,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    suffix: String = CameraCountdownDefaults.ExposureSuffix,
    colors: CameraExposureCountdownColors =
        CameraCountdownDefaults.cameraExposureCountdownColors(),
) {
    // Starts at 0, so the first visible state fades in after the 150 ms show delay.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(visible) {
        if (visible) {
            alpha.animateTo(1f, tween(EXPOSURE_FADE_MILLIS, EXPOSURE_SHOW_DELAY_MILLIS, STANDARD_EASING))
        } else {
            alpha.animateTo(0f, tween(EXPOSURE_FADE_MILLIS, 0, STANDARD_EASING))
        }
    }
    // derivedStateOf recomposes only when the hidden or shown state flips, not on every alpha
    // frame.
    val fullyHidden by remember { derivedStateOf { alpha.value == 0f } }
    // Once hidden, the widget keeps composing until the fade-out reaches exactly 0, so it
    // disappears only after the animation ends.
    if (!visible && fullyHidden) return

    val millis = remainingMillis.coerceAtLeast(0L)
    // Example: 123456 ms gives hundreds 1, tens 2, ones 3 and fraction 4, shown as "123.4". The
    // tenths digit is truncated, not rounded. At 1,000,000 ms or more, hundreds has several digits
    // and they share one cell.
    val hundreds = millis / 100_000L
    val tens = millis % 100_000L / 10_000L
    val ones = millis % 10_000L / 1_000L
    val fraction = millis % 1_000L / 100L
    val density = LocalDensity.current
    val style =
        remember(density, colors) {
            TextStyle(
                color = colors.contentColor,
                fontSize = cameraFixedTextSize(CameraCountdownDefaults.ExposureTextSize, density),
                fontWeight = CameraCountdownDefaults.ExposureFontWeight,
                textAlign = TextAlign.Center,
                shadow =
                Shadow(
                    colors.shadowColor,
                    Offset.Zero,
                    with(density) { CameraCountdownDefaults.ExposureShadowRadius.toPx() },
                ),
            )
        }
    // Matches the cells drawn below, including the hidden leading places. For example, 5050 ms
    // gives "5.0" followed by the suffix.
    val description =
        buildString {
            if (hundreds > 0L) append(hundreds)
            if (hundreds > 0L || tens > 0L) append(tens)
            append(ones).append('.').append(fraction)
            append(suffix)
        }

    // Forces left-to-right layout so the digit cells keep their numeric order in right-to-left
    // locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier =
            modifier
                .size(CameraCountdownDefaults.ExposureWidth, CameraCountdownDefaults.ExposureHeight)
                .graphicsLayer { this.alpha = alpha.value }
                .clearAndSetSemantics { contentDescription = description },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The hundreds and tens cells have a fixed width so the digits do not shift as they
            // change. The ones and tenths cells size to their text, and the suffix gets horizontal
            // margins.
            Row(verticalAlignment = Alignment.Bottom) {
                if (hundreds > 0L) {
                    ExposureCell(
                        text = hundreds.toString(),
                        style = style,
                        modifier = Modifier.width(CameraCountdownDefaults.ExposureDigitWidth),
                    )
                }
                if (hundreds > 0L || tens > 0L) {
                    ExposureCell(
                        text = tens.toString(),
                        style = style,
                        modifier = Modifier.width(CameraCountdownDefaults.ExposureDigitWidth),
                    )
                }
                ExposureCell(text = ones.toString(), style = style)
                ExposureCell(
                    text = ".",
                    style = style,
                    modifier = Modifier.width(CameraCountdownDefaults.ExposurePointWidth),
                )
                ExposureCell(text = fraction.toString(), style = style)
                ExposureCell(
                    text = suffix,
                    style = style,
                    modifier =
                    Modifier.padding(
                        horizontal = CameraCountdownDefaults.ExposureSuffixMargin,
                    ),
                )
            }
        }
    }
}

/**
 * Centers one piece of exposure text in a box of ExposureHeight. The caller's modifier sets the
 * width; without one the box wraps the text.
 */
@Composable
private fun ExposureCell(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.height(CameraCountdownDefaults.ExposureHeight),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text = text, style = style, softWrap = false, maxLines = 1)
    }
}

/**
 * Countdown ring whose [progress] is clamped to `[0, 1]`; when [draining], the arc shows the part not yet elapsed.
 */
@Composable
public fun CameraCountdownRing(
    progress: Float,
    modifier: Modifier = Modifier,
    draining: Boolean = false,
    animated: Boolean = !draining,
    strokeWidth: Dp =
        if (draining) {
            CameraCountdownDefaults.DrainingRingStrokeWidth
        } else {
            CameraCountdownDefaults.RingStrokeWidth
        },
    colors: CameraCountdownRingColors =
        if (draining) {
            CameraCountdownDefaults.drainingRingColors()
        } else {
            CameraCountdownDefaults.ringColors()
        },
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The clamped target, not the animated value, is what the semantics report. Accessibility
    // therefore sees the final progress straight away.
    val clamped = progress.coerceIn(0f, 1f)
    // With animated false, snap() makes the arc jump to the target. By default animation is on
    // only for the filling ring, not the draining one.
    val animatedProgress by
    animateFloatAsState(
        targetValue = clamped,
        animationSpec = if (animated) tween(RING_ANIMATION_MILLIS, 0, MOVE_EASE_EASING) else snap(),
    )
    Box(
        modifier =
        modifier.semantics {
            progressBarRangeInfo =
                ProgressBarRangeInfo(
                    current = clamped,
                    range = 0f..1f,
                    steps = 0,
                )
        },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centered on the circle's path, so the diameter is reduced by one
            // stroke width. With a 48 px box and a 4 px stroke, the diameter is 44 and the stroke
            // spans 0 to 48.
            val inset = strokeWidth.toPx()
            val diameter = size.minDimension - inset
            // Nothing is drawn when the stroke is as wide as the box or wider.
            if (diameter <= 0f) return@Canvas
            val topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            val arcSize = Size(diameter, diameter)
            // Butt caps end the arc exactly at its angles, without adding half a stroke width at
            // each end.
            val stroke = Stroke(width = inset, cap = StrokeCap.Butt)
            drawCircle(
                color = colors.trackColor,
                radius = diameter / 2f,
                center = Offset(topLeft.x + diameter / 2f, topLeft.y + diameter / 2f),
                style = Stroke(inset),
            )
            if (draining) {
                // At progress 0.25 the arc starts at 0° (the right side) and sweeps 270° clockwise
                // back to the top, so the elapsed quarter stays empty. At progress 1 the sweep is
                // 0 and no arc is drawn.
                val safeSweep = (1f - animatedProgress) * FULL_TURN
                if (safeSweep > 0f) {
                    drawArc(
                        color = colors.progressColor,
                        startAngle = START_ANGLE + animatedProgress * FULL_TURN,
                        sweepAngle = safeSweep,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = stroke,
                    )
                }
            } else if (animatedProgress > 0f) {
                // Fills clockwise from the top. Progress 0.25 draws a 90° arc ending at the right
                // side.
                drawArc(
                    color = colors.progressColor,
                    startAngle = START_ANGLE,
                    sweepAngle = animatedProgress * FULL_TURN,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = stroke,
                )
            }
        }
        // Content is placed after the Canvas, so it draws over the ring, centered in the Box.
        content()
    }
}

/**
 * Divides by fontScale so that the resulting sp renders at the given dp size. For example, 20 dp
 * at font scale 1.3 becomes about 15.4 sp, which displays as 20 dp.
 */
private fun cameraFixedTextSize(
    size: Dp,
    density: Density,
) = (size.value / density.fontScale).sp
