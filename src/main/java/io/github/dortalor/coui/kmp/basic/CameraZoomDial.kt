/*
 * Draws a camera zoom dial. When collapsed it shows the caller's content; when expanded, a dome
 * fades in and unfolds with a tick ruler, stop labels and a readout. A long-lived
 * CameraZoomDialState ties the parts together. The value parameter reaches it through jumpTo.
 * Drags go through trackCameraZoomDial into state.turn, which reports values back through
 * onUserValue. Each frame's drawing reads progress, displayValue and scale from it. The caller
 * owns the expanded flag: a press asks to expand, while a steep downward swipe or the scheduled
 * collapse asks to fold. Measuring writes contentBounds into the state, and drawing refills
 * labelAnchors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Both values are tween durations in milliseconds: fades use the glide length, and unfolding or
 * folding the dome uses the rebound length.
 */
private const val GLIDE_DURATION = 300
private const val REBOUND_DURATION = 500

/**
 * Before a steep downward move counts as a collapse swipe, the finger must have travelled more
 * than this many pixels down from the press point.
 */
private const val SWIPE_THRESHOLD_PX = 10f
private const val TAN_30 = 0.57735026f
private val LabelFontWeight = FontWeight(533)
/**
 * Width used by the measure policy when the incoming constraints leave width unbounded.
 */
private val FallbackWidth = 360.dp

@Composable
public fun CameraZoomDial(
    value: Float,
    onValueChange: (Float) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    stops: List<Float> = CameraZoomDialDefaults.Stops,
    radius: Dp = CameraZoomDialDefaults.Radius,
    colors: CameraZoomDialColors = CameraZoomDialDefaults.cameraZoomDialColors(),
    content: @Composable () -> Unit = {},
) {
    // The scale is rebuilt only when the stops list changes; the value effect below then swaps the
    // new instance into the already remembered state.
    val scale = remember(stops) { CameraZoomDialScale(stops) }
    val density = LocalDensity.current
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()

    val textMeasurer = rememberTextMeasurer()
    val metrics = remember(density, radius) {
        CameraZoomDialMetrics(density, radius)
    }
    // The state is remembered without keys, so it outlives recompositions and sees the initial
    // value only once; later values arrive through the LaunchedEffect below.
    val state = remember { CameraZoomDialState(scale, value) }

    // These holders let the gesture coroutine and the delayed collapse lambda, both started
    // earlier, call the latest callbacks without restarting pointer input.
    val currentOnValueChange = rememberUpdatedState(onValueChange)
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)
    val currentExpanded = rememberUpdatedState(expanded)
    val currentHaptic = rememberUpdatedState(haptic)

    // Runs on every recomposition, so the state always holds the current layout direction and
    // lambdas that forward through the updated-state holders.
    state.rtl = rtl
    state.onUserValue = { currentOnValueChange.value(it) }
    state.haptic = { currentHaptic.value(it) }

    // A new scale object is always adopted with a jump, even mid-gesture. Otherwise the external
    // value is applied only while no finger is down and nothing is animating, and only if it
    // differs from state.reportedValue by more than VALUE_EPSILON (0.0001). A value within that
    // band of the reported one is ignored.
    LaunchedEffect(value, scale) {
        if (state.scale !== scale) {
            state.scale = scale
            state.jumpTo(value)
        } else if (!state.pointerDown && !state.animating &&
            abs(value - state.reportedValue) > VALUE_EPSILON
        ) {
            state.jumpTo(value)
        }
    }

    // Each Animatable starts at the resting value for the initial expanded flag, so the first
    // composition draws without animating.
    val contentAlpha = remember { Animatable(if (expanded) 0f else 1f) }
    val domeAlpha = remember { Animatable(if (expanded) 1f else 0f) }
    val unfold = remember {
        Animatable(if (expanded) 1f else COLLAPSED_UNFOLD)
    }
    val rulerAlpha = remember { Animatable(if (expanded) 1f else 0f) }
    // On expand, the content fades out and the dome fades in at once, while unfolding and the
    // ruler wait EXPAND_DELAY (70 ms). The collapse timer starts here only when no finger is down;
    // otherwise the gesture's finally block starts it on release. The timer's lambda rechecks
    // expanded so it cannot ask to collapse an already collapsed dial.
    LaunchedEffect(expanded) {
        if (expanded) {
            launch { contentAlpha.animateTo(0f, tween(GLIDE_DURATION, easing = FadeOutEasing)) }
            launch { domeAlpha.animateTo(1f, tween(GLIDE_DURATION, easing = FadeInEasing)) }
            launch { unfold.animateTo(1f, tween(REBOUND_DURATION, EXPAND_DELAY, UnfoldEasing)) }
            launch { rulerAlpha.animateTo(1f, tween(GLIDE_DURATION, EXPAND_DELAY, FadeInEasing)) }
            if (!state.pointerDown) {
                state.scheduleCollapse(scope) {
                    if (currentExpanded.value) currentOnExpandedChange.value(false)
                }
            }
        } else {
            // A pending collapse timer is cancelled first. The dome folds back to COLLAPSED_UNFOLD
            // (0.5) rather than 0, so the arc shrinks by at most half of unfoldDistance.
            state.cancelCollapse()
            launch { contentAlpha.animateTo(1f, tween(GLIDE_DURATION, easing = FadeInEasing)) }
            launch { domeAlpha.animateTo(0f, tween(GLIDE_DURATION, easing = FadeOutEasing)) }
            launch { unfold.animateTo(COLLAPSED_UNFOLD, tween(REBOUND_DURATION, easing = FoldEasing)) }
            launch { rulerAlpha.animateTo(0f, tween(GLIDE_DURATION, easing = FadeOutEasing)) }
        }
    }

    val labelColor = colors.labelColor
    // Converting sp to pixels multiplies by fontScale, so dividing the size by fontScale first
    // cancels the user's font scaling and keeps the label at a fixed density-scaled size.
    val labelStyle = remember(density, labelColor) {
        TextStyle(
            color = labelColor,
            fontSize = (CameraZoomDialDefaults.LabelTextSize.value / density.fontScale).sp,
            fontWeight = LabelFontWeight,
        )
    }
    val valueColor = colors.valueColor
    val valueStyle = remember(density, valueColor) {
        TextStyle(
            color = valueColor,
            fontSize = (CameraZoomDialDefaults.ValueTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Bold,
        )
    }
    // The text cache is keyed on the measurer and both styles, so a colour or density change drops
    // the cached layouts.
    val labels = remember(textMeasurer, labelStyle, valueStyle) {
        CameraZoomDialTextCache(textMeasurer, labelStyle, valueStyle)
    }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Announces the displayed zoom with a multiply sign appended, for example 2.5
                // becomes "2.5×". The range info uses the value parameter clamped to the scale.
                // setProgress only forwards the clamped target to onValueChange; the state moves
                // later, once the caller passes that value back in.
                stateDescription = formatZoom(state.displayValue) + MULTIPLY_SIGN
                progressBarRangeInfo = ProgressBarRangeInfo(
                    value.coerceIn(scale.minZoom, scale.maxZoom),
                    scale.minZoom..scale.maxZoom,
                )
                if (enabled) {
                    setProgress { target ->
                        currentOnValueChange.value(target.coerceIn(scale.minZoom, scale.maxZoom))
                        true
                    }
                } else {
                    disabled()
                }
            }
            .pointerInput(enabled, metrics) {
                // No handler runs while disabled. The pointerInput block is keyed on enabled and
                // metrics, so changing either restarts gesture handling.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // Waiting on the Initial pass with requireUnconsumed false lets the dial see
                    // the press before its children do, even if something else already consumed
                    // it. Width is sampled once per gesture.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    val width = size.width.toFloat()
                    state.pointerDown = true
                    state.cancelCollapse()
                    if (!currentExpanded.value) currentOnExpandedChange.value(true)
                    // The finally block clears pointerDown and restarts the collapse timer even
                    // when the gesture coroutine is cancelled mid-drag. The turn center (width /
                    // 2, radius) matches the arc center used when drawing.
                    try {
                        trackCameraZoomDial(
                            pointerId = down.id,
                            start = down.position,
                            state = state,
                            center = Offset(width / 2f, metrics.radius),
                            width = width,
                            height = size.height.toFloat(),
                            canFollow = { currentExpanded.value && unfold.value > COLLAPSED_UNFOLD },
                            onSwipeDown = { currentOnExpandedChange.value(false) },
                        )
                    } finally {
                        state.pointerDown = false
                        if (currentExpanded.value) {
                            state.scheduleCollapse(scope) {
                                if (currentExpanded.value) currentOnExpandedChange.value(false)
                            }
                        }
                    }
                }
            }
            .drawBehind {
                drawCameraZoomDial(
                    state = state,
                    metrics = metrics,
                    colors = colors,
                    labels = labels,
                    domeAlpha = domeAlpha.value,
                    unfold = unfold.value,
                    rulerAlpha = rulerAlpha.value,
                )
            },
        content = {
            Box(
                modifier = Modifier.graphicsLayer { this.alpha = contentAlpha.value },
            ) { content() }
            if (expanded) {
                // While expanded, a full-size box placed after the content sits on top of it and
                // consumes every event, so the content gets no taps. The dial's own Initial-pass
                // handler still sees them first.
                Box(
                    modifier = Modifier.pointerInput(Unit) {
                        awaitEachGesture {
                            awaitPointerEvent().changes.forEach { it.consume() }
                        }
                    },
                )
            }
        },
        measurePolicy = remember(metrics) {
            // Width is the bounded maximum or FallbackWidth. The first measurable is the content
            // box, measured with only a maximum width.
            MeasurePolicy { measurables, constraints ->
                val width = if (constraints.hasBoundedWidth) constraints.maxWidth
                else FallbackWidth.roundToPx()

                val content = measurables[0].measure(Constraints(maxWidth = width))

                val cx = width / 2f
                val r = metrics.radius
                // If the circle centred at (cx, r) is wider than half the layout, innerTop is the
                // height where it crosses the side edges; otherwise it is the full radius. For
                // example, r = 300 and cx = 180 give 300 − sqrt(90000 − 32400) = 60.
                val innerTop = if (cx < r) {
                    r - sqrt(r * r - cx * cx)
                } else r

                // Height is the largest of innerTop, minHeight and the content's bottom edge when
                // centred on contentCenterY, rounded and clamped to the constraints.
                val height = max(
                    max(innerTop, metrics.minHeight),
                    metrics.contentCenterY + content.height / 2f,
                ).roundToInt().coerceIn(constraints.minHeight, constraints.maxHeight)

                // The second measurable exists only while expanded; it is the input blocker, sized
                // to cover the whole dial.
                val blocker = measurables.getOrNull(1)
                    ?.measure(Constraints.fixed(width, height))

                layout(width, height) {
                    val x = (width - content.width) / 2
                    val y = (metrics.contentCenterY - content.height / 2f).roundToInt()
                    // Content bounds are written into the state during placement, so they follow
                    // the latest layout pass.
                    state.contentBounds = Rect(
                        x.toFloat(),
                        y.toFloat(),
                        (x + content.width).toFloat(),
                        (y + content.height).toFloat(),
                    )
                    content.place(x, y)
                    blocker?.place(0, 0)
                }
            }
        },
    )
}

/** Corresponds to cubic-bezier(0, 0, .1, 1). */
internal val FadeOutEasing = CubicBezierEasing(0f, 0f, 0.1f, 1f)

/** Corresponds to cubic-bezier(0.3, 0, 1, 1). */
internal val FadeInEasing = CubicBezierEasing(0.3f, 0f, 1f, 1f)

/** Corresponds to cubic-bezier(0.3, 0, 0.1, 1). */
internal val MoveEaseEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

internal val UnfoldEasing: Easing = CameraZoomDialSpringEasing(0.85, 0.4)

internal val FoldEasing: Easing = CameraZoomDialSpringEasing(0.6, 0.0)

private const val MAX_OVERSCROLL = 0.021f

private const val OVERSCROLL_RESISTANCE = 0.04f

private const val EXPAND_DELAY = 70

private const val EDGE_FADE_MARGIN = 5f

private const val EDGE_FADE_RANGE = 8f

private const val COLLAPSED_UNFOLD = 0.5f

private const val MINOR_TICK_ALPHA = 0.15f

private const val DENSE_MAJOR_TICK_ALPHA = 0.7f

private const val MULTIPLY_SIGN = "\u00d7"

private const val OVERSCROLL_STRETCH = 900f

private const val FLAG_MAJOR = 0x2

private const val FLAG_LINE = 0x8

private const val FLAG_BAND = 0x10

/**
 * Draws the dome, the rotating ruler, the stop labels, the readout and the centre indicator. It
 * also records label anchors in the state as a side effect.
 */
private fun DrawScope.drawCameraZoomDial(
    state: CameraZoomDialState,
    metrics: CameraZoomDialMetrics,
    colors: CameraZoomDialColors,
    labels: CameraZoomDialTextCache,
    domeAlpha: Float,
    unfold: Float,
    rulerAlpha: Float,
) {
    // Anchors are cleared before the early return, so a hidden dome leaves an empty list.
    state.labelAnchors.clear()
    if (domeAlpha <= 0f) return
    val scale = state.scale
    val g = state.progress
    val rtl = state.rtl

    val r = metrics.radius
    val cx = size.width / 2f
    val arcCenter = Offset(cx, r)
    // arcShrink pulls every radius inward while folded: at the collapsed unfold of 0.5 it is half
    // of unfoldDistance, and at 1 it is zero.
    val arcShrink = (1f - unfold) * metrics.unfoldDistance

    drawCircle(
        color = colors.containerColor.fade(domeAlpha),
        radius = r - arcShrink - metrics.border,
        center = arcCenter,
    )
    // The stroke is centred at border / 2 inside the shrunk radius, so its outer edge lies exactly
    // on r − arcShrink, and the filled circle stops where the stroke begins.
    drawCircle(
        color = colors.borderColor.fade(domeAlpha),
        radius = r - arcShrink - metrics.border / 2f,
        center = arcCenter,
        style = Stroke(width = metrics.border),
    )

    val tickR = metrics.tickRadius - arcShrink
    val labelR = tickR - metrics.tickLength / 2f - metrics.labelMargin
    val halfTick = metrics.tickLength / 2f

    // Ticks fade in over an EDGE_FADE_RANGE band that starts beta0 degrees from each end of the
    // half circle. For r = 300 and cx = 180, cosHalf is 0.8, toDegrees gives about 45.84, beta0 is
    // about 50.84 and beta1 about 58.84. When the dome is narrower than the layout, cosHalf is 0
    // and beta0 is just the margin.
    val cosHalf = if (cx < r) sqrt(r * r - cx * cx) / r else 0f
    val beta0 = EDGE_FADE_MARGIN + toDegrees(cosHalf)
    val beta1 = beta0 + EDGE_FADE_RANGE

    // Overscroll is how far progress lies outside 0..1. Each unit adds OVERSCROLL_STRETCH degrees
    // to the span: at g = 1.01 the ruler spreads by 9 degrees.
    val overscroll = when {
        g < 0f -> -g
        g > 1f -> g - 1f
        else -> 0f
    }
    val span = scale.spanDeg + OVERSCROLL_STRETCH * overscroll

    val display = state.displayValue
    val readoutValue = formatZoom(display)
    val readoutText = labels.value(readoutValue)
    // The hole cut into overlapping labels uses the width of the placeholder string, not the real
    // readout. That width depends only on the digit count, so it stays steady while the fractional
    // digit changes.
    val placeholderText = labels.value(readoutPlaceholder(display))
    val rulerLogicalHalf = placeholderText.size.width / 2f
    val readoutTextSize = metrics.valueTextSize
    val readoutCx = arcCenter.x
    val readoutCy = arcCenter.y - labelR
    val readoutBottom = readoutCy + readoutTextSize

    // Starting at −1 guarantees the first band tick opens a new run, because quantized alphas are
    // never negative.
    var bandAlpha = -1
    // Each run holds [alpha * 255, start angle, end angle].
    val bandRuns = ArrayList<FloatArray>()

    val count = scale.count
    for (i in 0 until count) {
        val piPos = scale.positions[i]
        // Angles run counterclockwise with 90° straight up at the indicator, and RTL mirrors the
        // offset. For example, g = 0.5, a position of 0.4 and a span of 60 give 96°, just left of
        // the top in LTR.
        val deg = (if (rtl) piPos - g else g - piPos) * span + 90f
        val alpha = edgeAlpha(deg, beta0, beta1) * rulerAlpha

        // A fully faded tick is skipped entirely, including its band contribution and label
        // anchor.
        if (alpha <= 0f) continue

        val flags = scale.flags[i]
        val isMajor = flags and FLAG_MAJOR != 0
        val dense = flags and FLAG_DENSE != 0
        // Minor ticks draw at 15% of the edge alpha, normal major ticks at full alpha, and dense
        // major ticks at 70% scaled by the per-tick dimming.
        val fade = when {
            !isMajor -> alpha * MINOR_TICK_ALPHA
            !dense -> alpha
            else -> DENSE_MAJOR_TICK_ALPHA * alpha * scale.dimming[i]
        }

        val ang = toRadians(deg)
        val cu = cos(ang)
        val sn = sin(ang)

        // Band ticks are merged into arc runs. A tick whose alpha, quantized to 0–255, matches the
        // previous one extends the last run to its angle. Otherwise a new run starts at the
        // previous run's end angle, so consecutive arcs meet without gaps.
        if (flags and FLAG_BAND != 0) {
            val bandValue = if (isMajor) {
                MINOR_TICK_ALPHA * scale.dimming[i]
            } else {
                MINOR_TICK_ALPHA
            }
            val tickFade = (bandValue * alpha * 255f).toInt()
            val last = bandRuns.lastOrNull()
            if (last != null && tickFade == bandAlpha) {
                last[2] = deg
            } else {
                bandRuns.add(floatArrayOf(tickFade.toFloat(), last?.get(2) ?: deg, deg))
            }
            bandAlpha = tickFade
        }

        if (flags and FLAG_LINE != 0) {
            // Each tick is a radial segment of tickLength centred on tickR; sine is subtracted
            // because screen y grows downward.
            drawLine(
                color = colors.tickColor.fade(fade),
                start = Offset(
                    cx + cu * (tickR - halfTick),
                    arcCenter.y - sn * (tickR - halfTick),
                ),
                end = Offset(
                    cx + cu * (tickR + halfTick),
                    arcCenter.y - sn * (tickR + halfTick),
                ),
                strokeWidth = metrics.tickWidth,
            )
        }

        if (flags and FLAG_STOP != 0) {
            val ex = cx + cu * labelR
            val ey = arcCenter.y - sn * labelR
            val textLayout = labels.label(formatZoom(scale.values[i]))
            val logicalW = textLayout.size.width / 2f
            val logicalH = metrics.labelTextSize
            // overlap is the share of the label's width covered by the readout box, and gradient
            // uses the same box widened by labelFadeMargin on each side. Taking the maximum keeps
            // gradient at least equal to overlap. For example, a 40 px label covered 10 px, or 18
            // px by the widened box, gives stops of 0.25 and 0.45.
            val overlap = overlapFraction(
                readoutCx - rulerLogicalHalf,
                readoutCy,
                readoutCx + rulerLogicalHalf,
                readoutBottom,
                ex - logicalW,
                ey,
                ex + logicalW,
                ey + logicalH,
            )
            val gradient = maxOf(
                overlap,
                overlapFraction(
                    readoutCx - rulerLogicalHalf - metrics.labelFadeMargin,
                    readoutCy,
                    readoutCx + rulerLogicalHalf + metrics.labelFadeMargin,
                    readoutBottom,
                    ex - logicalW,
                    ey,
                    ex + logicalW,
                    ey + logicalH,
                ),
            )
            val layoutTopLeft = Offset(
                ex - logicalW,
                ey + metrics.labelBaselineOffset - textLayout.firstBaseline,
            )
            // Rotating by 90 − deg around the anchor leaves the top label upright and tilts the
            // others to follow the arc.
            withTransform({ rotate(90f - deg, Offset(ex, ey)) }) {
                if (overlap == 0f && gradient == 0f) {
                    drawText(textLayout, colors.labelColor.fade(alpha), layoutTopLeft)
                } else {
                    val leftX = ex - logicalW
                    val rightX = ex + logicalW
                    // The gradient runs from the label edge nearest the readout to the far edge.
                    // The label stays transparent up to the overlap fraction and reaches full
                    // colour at the gradient fraction.
                    val brush = Brush.linearGradient(
                        0f to Color.Transparent,
                        overlap to Color.Transparent,
                        gradient to colors.labelColor,
                        1f to colors.labelColor,
                        start = Offset(if (readoutCx < ex) leftX else rightX, ey),
                        end = Offset(if (readoutCx < ex) rightX else leftX, ey),
                    )
                    drawText(textLayout, brush, layoutTopLeft, alpha = alpha)
                }
            }
            // Anchors hold the stop value and its unrotated position, offset down by the label
            // baseline offset.
            state.labelAnchors.add(
                CameraZoomDialLabelAnchor(
                    scale.values[i],
                    ex,
                    ey + metrics.labelBaselineOffset
                )
            )
        }
    }

    // drawArc measures angles clockwise from three o'clock in screen space, so each run starts at
    // the negated larger angle and sweeps clockwise across the difference. Runs with zero alpha or
    // zero sweep are skipped.
    if (bandRuns.isNotEmpty()) {
        val topLeft = Offset(arcCenter.x - tickR, arcCenter.y - tickR)
        val arcSize = Size(tickR * 2f, tickR * 2f)
        val stroke = Stroke(metrics.tickLength)
        for (run in bandRuns) {
            val sweep = abs(run[1] - run[2])
            if (run[0] > 0f && sweep > 0f) {
                drawArc(
                    color = colors.tickColor.fade(run[0] / 255f),
                    startAngle = -maxOf(run[1], run[2]),
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = stroke,
                )
            }
        }
    }

    if (rulerAlpha > 0f) {
        val indColor = colors.valueColor.fade(rulerAlpha)
        // The number and the multiply sign are centred together on readoutCx: the number is
        // shifted left by half of the spacing plus glyph width, and the sign starts just right of
        // it.
        drawText(
            readoutText,
            indColor,
            Offset(
                readoutCx - (metrics.multiplySpacing + metrics.glyphWidth) / 2f -
                        readoutText.size.width / 2f,
                readoutCy + metrics.labelBaselineOffset - readoutText.firstBaseline,
            ),
        )
        val multiplyLogical = metrics.glyphWidth
        val multiplyStart = readoutCx +
                (readoutText.size.width + metrics.multiplySpacing - multiplyLogical) / 2f
        val multiplyTop = readoutCy - metrics.glyphHeight / 2f
        // The canvas is translated to draw the cached sign path in place, and the finally block
        // always undoes the shift for the drawing that follows.
        drawContext.transform.translate(left = multiplyStart, top = multiplyTop)
        try {
            drawPath(metrics.multiplySign, indColor)
        } finally {
            drawContext.transform.translate(left = -multiplyStart, top = -multiplyTop)
        }

        // The indicator is a vertical segment at 90°, spanning the same radial band as the ticks.
        drawLine(
            color = colors.indicatorColor.fade(rulerAlpha),
            start = Offset(cx, arcCenter.y - (tickR - halfTick)),
            end = Offset(cx, arcCenter.y - (tickR + halfTick)),
            strokeWidth = metrics.indicatorWidth,
        )
    }
}

private const val MULTIPLY_SIGN_HEIGHT = 15f

private const val MULTIPLY_SIGN_WIDTH = 8f

private const val FLAG_STOP = 0x1

private const val FLAG_DENSE = 0x4

private const val DENSE_FROM = 15f

private const val HAPTIC_STEP_FROM = 20f

private const val DENSE_FROM_TENTHS = 150

private const val HAPTIC_STEP = 5f

private const val NARROW_RANGE_ANGLE = 60f

private const val WIDE_RANGE_FROM = 6f

private const val WIDE_RANGE_ANGLE = 90f

private const val SNAP_RELEASE_SLOPE = -0.155f

private const val SNAP_RELEASE_WIDTH_RATIO = 0.104f

private const val SNAP_RELEASE_BASE = 0.31f

private const val SNAP_VELOCITY = 200f

/**
 * Follows one pointer until it lifts or vanishes, consuming each of its changes on the Initial
 * pass, and returns whether a downward swipe fired. After a swipe, the rest of the gesture only
 * feeds the velocity tracker. Skipped moves still advance previous, so a later turn never applies
 * a built-up jump.
 */
internal suspend fun AwaitPointerEventScope.trackCameraZoomDial(
    pointerId: PointerId,
    start: Offset,
    state: CameraZoomDialState,
    center: Offset,
    width: Float,
    height: Float,
    canFollow: () -> Boolean,
    onSwipeDown: () -> Unit,
): Boolean {
    val velocityTracker = VelocityTracker()
    var previous = start
    var following = false
    var swipedDown = false

    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == pointerId } ?: return swipedDown
        change.consume()
        if (!change.pressed) return swipedDown
        velocityTracker.addPosition(change.uptimeMillis, change.position)
        if (swipedDown) continue

        val position = change.position
        val dx = position.x - previous.x
        val dy = position.y - previous.y
        if (dx == 0f && dy == 0f) continue

        // Moves are ignored while the dial cannot follow. Until turning has started, they are also
        // ignored while the state animates and the finger stays within touch slop of the press
        // point.
        if (!canFollow() ||
            (!following && state.animating &&
                    (position - start).getDistance() < viewConfiguration.touchSlop)
        ) {
            previous = position
            continue
        }

        // A steep downward move inside the dial is treated as a swipe, not a turn.
        if (dy > 0f && abs(dx) / dy < TAN_30 && position.y < height) {
            if (!following) {
                val offset = position - start
                if (offset.y > SWIPE_THRESHOLD_PX && offset.getDistance() > viewConfiguration.touchSlop &&
                    abs(offset.x) / offset.y < TAN_30
                ) {
                    swipedDown = true
                    onSwipeDown()
                }
            }
            previous = position
            continue
        }

        following = true
        // The turn gets the previous and current points, the arc center, the layout width and the
        // magnitude of the current horizontal velocity.
        state.turn(previous, position, center, abs(velocityTracker.calculateVelocity().x), width)
        previous = position
    }
}

/**
 * Returns 1 between fadeEnd and 180 − fadeEnd, ramps linearly across each edge band and is 0
 * outside. With bands of 50.84 and 58.84, an angle of 54.84 gives 0.5.
 */
private fun edgeAlpha(angle: Float, fadeStart: Float, fadeEnd: Float): Float = when {
    angle >= fadeEnd && angle <= 180f - fadeEnd -> 1f
    angle >= fadeStart && angle < fadeEnd -> (angle - fadeStart) / (fadeEnd - fadeStart)
    angle > 180f - fadeEnd && angle <= 180f - fadeStart -> (180f - fadeStart - angle) / (fadeEnd - fadeStart)
    else -> 0f
}

/**
 * Returns the intersection width as a fraction of the second rectangle's width. The vertical
 * extent only decides whether the rectangles touch at all, and a degenerate or non-overlapping
 * pair gives 0.
 */
private fun overlapFraction(
    arcX0: Float,
    arcY0: Float,
    arcX1: Float,
    arcY1: Float,
    rectX0: Float,
    rectY0: Float,
    rectX1: Float,
    rectY1: Float,
): Float {
    val iw = min(arcX1, rectX1) - max(arcX0, rectX0)
    val ih = min(arcY1, rectY1) - max(arcY0, rectY0)
    val w = rectX1 - rectX0
    if (iw <= 0f || ih <= 0f || w <= 0f) return 0f
    return (iw / w).coerceIn(0f, 1f)
}

/**
 * Multiplies the colour's existing alpha instead of replacing it, with the factor clamped to 0..1.
 */
private fun Color.fade(factor: Float): Color = copy(alpha = alpha * factor.coerceIn(0f, 1f))

private fun toRadians(degrees: Float): Float = 0.017453292f * degrees

internal fun toDegrees(radians: Float): Float = 57.295776f * radians

/**
 * Truncates to tenths. The 1e-5 nudge keeps a float such as 2.2999998, stored for 2.3, from
 * dropping to 2.2.
 */
internal fun Float.floorTenth(): Float = ((this + 1e-5f) * 10f).toInt() / 10f

private fun formatZoom(value: Float): String {
    // Whole values print without a decimal, so 2.0 gives "2", and others keep one truncated digit,
    // so 2.35 gives "2.3".
    val tenths = ((value + 1e-5f) * 10f).toInt()
    return if (tenths % 10 == 0) (tenths / 10).toString() else "${tenths / 10}.${tenths % 10}"
}

/**
 * Uses one more symbol than the integer digits plus one, then the sign: 2.5 gives "###×" and 12.5
 * gives "####×".
 */
private fun readoutPlaceholder(value: Float): String {
    val tenths = ((value + 1e-5f) * 10f).toInt()
    val digits = (tenths / 10).toString().length + 1
    return "#".repeat(digits + 1) + MULTIPLY_SIGN
}

private const val VALUE_EPSILON = 0.0001f

/**
 * Builds a closed polygon from the coordinate pairs, starting with a moveTo on the first pair and
 * drawing lines through the rest, with every coordinate multiplied by unit.
 */
internal fun multiplySignPath(unit: Float): Path = Path().apply {
    val p = floatArrayOf(
        1.5899f, 4.1675f, .4613f, 5.2961f, 2.8652f, 7.7f, .4609f, 10.1043f, 1.5918f, 11.2352f,
        3.9961f, 8.8309f, 6.3991f, 11.2339f, 7.5277f, 10.1053f, 5.1247f, 7.7023f, 7.5296f, 5.2974f,
        6.3987f, 4.1665f, 3.9938f, 6.5714f,
    )
    moveTo(p[0] * unit, p[1] * unit)
    var i = 2
    while (i < p.size) {
        lineTo(p[i] * unit, p[i + 1] * unit)
        i += 2
    }
    close()
}
