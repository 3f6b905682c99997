/*
 * Draws a 3×3 pattern lock on a Canvas and hands touch handling to awaitLockPatternGesture, which
 * records the drawn cells in a shared LockPatternState. The same state object is read by three
 * coroutine effects and by the draw block. The effects play the wrong-pattern flash when
 * wrongToken changes, the fingerprint-no-match flash when fingerprintToken changes, and a frame
 * clock for replay mode. Each frame the draw block builds the path from the selected cells first,
 * then draws each dot's inner glow, expanding ring and base dot. patternToString and
 * stringToPattern convert between cells and digit strings.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlin.math.PI
import kotlin.math.cos

private const val ENTER_ALPHA_MS = 167
private const val ENTER_TRANSLATE_MS = 500
private const val ENTER_STAGGER_MS = 16
private const val ENTER_ALPHA_DELAY_MS = 166

private const val LINE_DURATION_MS = 100
private const val OUTER_DURATION_MS = 460
private const val INNER_DURATION_MS = OUTER_DURATION_MS / 2

/**
 * Length in milliseconds of both the wrong-pattern flash and the fingerprint flash.
 */
private const val WRONG_DURATION_MS = 1000
/**
 * In replay, each cell gets 700 ms, and a loop lasts one extra slot. With 4 cells a loop is
 * (4+1)*700 = 3500 ms, and the last 700 ms show the whole path.
 */
private const val MILLIS_PER_CIRCLE = 700

private const val HIT_FACTOR = 0.6f

private const val OUTER_MAX_SCALE = 7f
private const val OUTER_CIRCLE_RADIUS_DP = 3.83f
private const val INNER_CIRCLE_RADIUS_DP = 15f

/**
 * These stops are laid out on a unit-radius gradient. The draw code scales it to
 * INNER_CIRCLE_RADIUS_DP and tints it, so only the alpha profile of these colours affects the
 * result.
 */
private val InnerCircleStops = arrayOf(
    0f to Color.White.copy(alpha = 0.98f),
    0.133f to Color.White.copy(alpha = 0.886f),
    0.267f to Color.White.copy(alpha = 0.749f),
    0.356f to Color.White.copy(alpha = 0.69f),
    0.444f to Color.White.copy(alpha = 0.776f),
    0.478f to Color.White.copy(alpha = 0.788f),
    0.489f to Color.White.copy(alpha = 0.188f),
    0.533f to Color.White.copy(alpha = 0.204f),
    0.622f to Color.White.copy(alpha = 0.165f),
    0.711f to Color.White.copy(alpha = 0.114f),
    0.800f to Color.White.copy(alpha = 0.039f),
    0.889f to Color.White.copy(alpha = 0.008f),
    1f to Color.Transparent,
)

/**
 * Six keyframes spaced evenly over progress 0..1 and interpolated linearly by wrongKeyframes, so
 * each segment covers a fifth of the animation.
 */
private val WrongKeyframeValues = floatArrayOf(1f, 0.35f, 1f, 0.15f, 0.5f, 0f)

internal val DotLight = Color(0x4D000000)

internal val DotDark = Color(0x66FFFFFF)

internal val ErrorColor = Color(0xFFEA3447)

internal val CouiEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

internal val CouiInEase = CubicBezierEasing(0f, 0f, 0.1f, 1f)

@Composable
fun rememberLockPatternState(): LockPatternState = remember { LockPatternState() }

@Composable
fun LockPatternView(
    onPatternDetected: (List<LockPatternCell>) -> Unit,
    modifier: Modifier = Modifier,
    state: LockPatternState = rememberLockPatternState(),
    enabled: Boolean = true,
    inStealthMode: Boolean = false,
    hapticFeedbackEnabled: Boolean = true,
    colors: LockPatternViewColors = LockPatternViewDefaults.colors(),
    onPatternStart: () -> Unit = {},
    onPatternCellAdded: (List<LockPatternCell>) -> Unit = {},
    onPatternCleared: () -> Unit = {},
) {
    // The scope is written into the state on every recomposition, so coroutines that the state
    // launches run in this composable's scope.
    val scope = rememberCoroutineScope()
    state.scope = scope
    val haptic = rememberCouiHaptic()

    // rememberUpdatedState lets the long-lived pointerInput block and the effects read the latest
    // callbacks and flags without restarting when those change.
    val currentHaptic = rememberUpdatedState(haptic)
    val currentHapticEnabled = rememberUpdatedState(hapticFeedbackEnabled)
    val currentInStealthMode = rememberUpdatedState(inStealthMode)
    val currentOnPatternDetected = rememberUpdatedState(onPatternDetected)
    val currentOnPatternStart = rememberUpdatedState(onPatternStart)
    val currentOnPatternCellAdded = rememberUpdatedState(onPatternCellAdded)
    val currentOnPatternCleared = rememberUpdatedState(onPatternCleared)

    // The effect restarts whenever wrongToken changes. Comparing against handledWrongToken stops a
    // token that was already played, such as the initial one, from flashing again.
    LaunchedEffect(state, state.wrongToken) {
        if (state.wrongToken == state.handledWrongToken) return@LaunchedEffect
        state.handledWrongToken = state.wrongToken
        if (state.wrongHaptic && currentHapticEnabled.value) {
            currentHaptic.value(CouiHapticEffect.ShortTripleVibrate)
        }
        // The job is stored on the state so that other code can cancel the flash. The finally
        // block below still runs on cancellation.
        state.wrongJob = currentCoroutineContext()[Job]
        val progress = Animatable(0f)
        try {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = WRONG_DURATION_MS,
                    easing = AccelerateDecelerateEasing,
                ),
                block = {
                    val alpha = wrongKeyframes(value)
                    state.pathAlpha = alpha
                    for (cell in state.cells) {
                        // The value is eased by the tween before wrongKeyframes sees it. At an
                        // eased value of 0.1, position is 0.5 and alpha is 1+(0.35-1)*0.5 = 0.675,
                        // which is above 0.1, so the base dot is hidden.
                        val dot = state.dot(cell)
                        dot.innerOverride = alpha
                        dot.hideDot = alpha > 0.1f
                    }
                },
            )
        } finally {
            // The finally block always restores the base dots. If a clear was requested during the
            // flash, it resets the state only now, so the flash is not cut short.
            for (dot in state.dots) dot.hideDot = false
            if (state.pendingClear) {
                state.pendingClear = false
                state.reset()
            }
        }
    }

    // ── Fingerprint-no-match: inner keyframes on every dot over WRONG_DURATION_MS ─
    LaunchedEffect(state, state.fingerprintToken) {
        // Works like the wrong-pattern flash, except it drives all nine dots rather than the
        // selected cells. It leaves pathAlpha alone and plays no haptic.
        if (state.fingerprintToken == state.handledFingerprintToken) return@LaunchedEffect
        state.handledFingerprintToken = state.fingerprintToken
        state.fingerprintJob = currentCoroutineContext()[Job]
        val progress = Animatable(0f)
        try {
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = WRONG_DURATION_MS,
                    easing = AccelerateDecelerateEasing,
                ),
                block = {
                    val alpha = wrongKeyframes(value)
                    for (dot in state.dots) {
                        dot.innerOverride = alpha
                        dot.hideDot = alpha > 0.1f
                    }
                },
            )
        } finally {
            for (dot in state.dots) dot.hideDot = false
        }
    }

    // The effect is keyed on the boolean, so leaving Animate mode cancels the loop. Entering the
    // mode again starts a new origin at zero.
    val animate = state.displayMode == LockPatternDisplayMode.Animate
    LaunchedEffect(state, animate) {
        if (!animate) return@LaunchedEffect
        // The first frame time becomes the origin, so animateElapsed counts milliseconds since
        // replay started.
        val origin = withFrameMillis { it }
        while (true) {
            withFrameMillis { now -> state.animateElapsed = now - origin }
        }
    }

    // The brush is built once at unit radius around the origin. withTransform later places and
    // scales it, so the brush never needs rebuilding when sizes change.
    val innerCircleBrush = remember {
        Brush.radialGradient(
            *InnerCircleStops,
            center = Offset.Zero,
            radius = 1f,
        )
    }

    // A single Path is kept across frames and rewound before each draw, so drawing allocates no
    // new path.
    val path = remember { Path() }

    val modifier = modifier
        .size(LockPatternViewDefaults.width, LockPatternViewDefaults.height)
        .pointerInput(state, enabled) {
            // When disabled, the block returns without awaiting gestures. Because enabled is a
            // key, toggling it restarts input handling.
            if (!enabled) return@pointerInput
            val horizontalPadding = LockPatternViewDefaults.horizontalPadding.toPx()
            val verticalPadding = LockPatternViewDefaults.verticalPadding.toPx()
            awaitEachGesture {
                awaitLockPatternGesture(
                    padH = horizontalPadding,
                    padV = verticalPadding,
                    state = state,
                    scope = scope,
                    currentStealth = currentInStealthMode,
                    currentHapticEnabled = currentHapticEnabled,
                    currentHaptic = currentHaptic,
                    currentOnStart = currentOnPatternStart,
                    currentOnAdded = currentOnPatternCellAdded,
                    currentOnCleared = currentOnPatternCleared,
                    currentOnDetected = currentOnPatternDetected,
                )
            }
        }

    Canvas(modifier) {
        // The grid is rebuilt each frame from the canvas size and paddings, and gives the centre
        // of each column and row.
        val dotGrid = PatternGrid(
            width = size.width,
            height = size.height,
            padH = LockPatternViewDefaults.horizontalPadding.toPx(),
            padV = LockPatternViewDefaults.verticalPadding.toPx(),
        )

        val displayMode = state.displayMode
        val currentColor = when (displayMode) {
            LockPatternDisplayMode.Wrong,
            LockPatternDisplayMode.FingerprintNoMatch,
            -> colors.errorColor
            else -> colors.successColor
        }
        val draw = state.cells
        // The value is discarded. Reading state inside the draw block in Compose makes the canvas
        // redraw when that state changes.
        state.selectionVersion

        var highlighted = state.selected
        var progressDot = state.progress

        // With 3 cells a loop is 2800 ms. At time 1050, currentDotIndex is 1, so cell 0 is lit,
        // part is 350/700 = 0.5, and progressDot sits halfway to cell 1. From 2100 to 2799 all
        // cells are lit and no moving segment is drawn.
        if (displayMode == LockPatternDisplayMode.Animate && draw.isNotEmpty()) {
            val cellCount = draw.size
            val totalDuration = (cellCount + 1) * MILLIS_PER_CIRCLE
            val time = (state.animateElapsed % totalDuration).toInt()
            val currentDotIndex = time / MILLIS_PER_CIRCLE
            // A lookup grid kept on the state is cleared and refilled every frame instead of
            // allocating a new one.
            highlighted = state.animateLookup
            for (row in 0 until 3) {
                highlighted[row].fill(false) // 每一帧回收 缓存
            }
            for (i in 0 until currentDotIndex.coerceAtMost(cellCount)) {
                val c = draw[i]
                highlighted[c.row][c.column] = true
            }
            if (currentDotIndex in 1 until cellCount) {
                val part = (time % MILLIS_PER_CIRCLE).toFloat() / MILLIS_PER_CIRCLE
                val from = draw[currentDotIndex - 1]
                val to = draw[currentDotIndex]
                val startX = dotGrid.centerX(from.column)
                val startY = dotGrid.centerY(from.row)
                progressDot = Offset(
                    startX + (dotGrid.centerX(to.column) - startX) * part,
                    startY + (dotGrid.centerY(to.row) - startY) * part,
                )
            }
        }

        if (!inStealthMode) {
            path.rewind()
            var lastX = 0f
            var lastY = 0f
            var contiguous = false
            for ((i, cell) in draw.withIndex()) {
                // The path stops at the first cell that is not highlighted. During replay this
                // draws only the lit prefix of the pattern.
                if (!highlighted[cell.row][cell.column]) break
                contiguous = true
                lastX = dotGrid.centerX(cell.column)
                lastY = dotGrid.centerY(cell.row)
                if (i == 0) {
                    path.moveTo(lastX, lastY)
                } else {
                    // A specified lineEnd is an animated endpoint for the segment into this cell.
                    // Otherwise the segment goes straight to the cell centre.
                    val end = state.dot(cell).lineEnd.value
                    if (end.isSpecified()) path.lineTo(end.x, end.y) else path.lineTo(lastX, lastY)
                }
            }
            // The trailing segment from the last cell to the finger, or to the replay point, is
            // drawn only while a pattern is in progress or replaying.
            if ((state.inProgress || displayMode == LockPatternDisplayMode.Animate) &&
                contiguous && progressDot.isSpecified()
            ) {
                path.moveTo(lastX, lastY)
                path.lineTo(progressDot.x, progressDot.y)
            }
            // The colour's alpha is folded into the stroke alpha. For example, pathAlpha 0.5 with
            // a colour alpha of 0.8 draws at 0.4.
            drawPath(
                path = path,
                color = currentColor.copy(alpha = 1f),
                alpha = state.pathAlpha.coerceIn(0f, 1f) * currentColor.alpha,
                style = Stroke(
                    width = LockPatternViewDefaults.pathWidth.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        }

        // —— Dots ———————————————————————————————————————————————————————
        val translatePx = LockPatternViewDefaults.enterTranslateY.toPx()
        val dotRadius = LockPatternViewDefaults.dotSize.toPx() / 2f
        val innerRadius = INNER_CIRCLE_RADIUS_DP.dp.toPx()
        val outerBaseRadius = OUTER_CIRCLE_RADIUS_DP.dp.toPx()
        val innerTint = ColorFilter.tint(currentColor.copy(alpha = 1f))
        val fingerprintWrong = displayMode == LockPatternDisplayMode.FingerprintNoMatch

        for (row in 0 until 3) {
            for (column in 0 until 3) {
                // Dots are stored row-major. enterTranslate shifts a dot vertically by that
                // fraction of enterTranslateY.
                val anim = state.dots[row * 3 + column]
                val cx = dotGrid.centerX(column)
                val cy = dotGrid.centerY(row) + anim.enterTranslate.value * translatePx

                // In fingerprint-no-match mode every dot shows its glow and ring, not only the
                // selected ones.
                if (fingerprintWrong || highlighted[row][column]) {
                    // A negative innerOverride means no override is set, so the animated
                    // innerAlpha is used instead.
                    val innerA = (if (anim.innerOverride >= 0f) anim.innerOverride else anim.innerAlpha.value)
                        .coerceIn(0f, 1f) * currentColor.alpha
                    if (innerA > 0f) {
                        // Translating then scaling maps the unit circle and unit brush onto a
                        // circle of innerRadius centred on the dot.
                        withTransform(
                            {
                                translate(cx, cy)
                                scale(innerRadius, innerRadius, pivot = Offset.Zero)
                            },
                        ) {
                            drawCircle(
                                brush = innerCircleBrush,
                                radius = 1f,
                                center = Offset.Zero,
                                alpha = innerA,
                                colorFilter = innerTint,
                            )
                        }
                    }

                    // Outer expanding ring.
                    val ringA = outerAlpha(
                        progress = anim.outerProgress.value,
                        maxAlpha = colors.outerCircleMaxAlpha,
                    ) * currentColor.alpha
                    // The ring grows with outerScale while outerAlpha fades it in and then out.
                    // Nothing is drawn once the ring's alpha reaches zero.
                    if (ringA > 0f) {
                        drawCircle(
                            color = currentColor.copy(alpha = 1f),
                            radius = outerBaseRadius * anim.outerScale.value,
                            center = Offset(cx, cy),
                            alpha = ringA,
                        )
                    }
                }

                // hideDot is set by the flash animations while their alpha is above 0.1, so the
                // glow replaces the base dot.
                if (!anim.hideDot) {
                    drawCircle(
                        color = colors.dotColor,
                        radius = dotRadius,
                        center = Offset(cx, cy),
                        alpha = anim.enterAlpha.value.coerceIn(0f, 1f),
                    )
                }
            }
        }
    }
}

/**
 * Each cell's number is joined with no separator, so the result is one character per cell when
 * numbers are single digits.
 */
fun patternToString(pattern: List<LockPatternCell>): String =
    pattern.joinToString(separator = "") { it.number.toString() }

/**
 * A digit n from 1 to 9 maps to row (n-1)/3 and column (n-1)%3, so "6" gives row 1, column 2.
 * Other characters, including 0, are dropped, and repeated digits are kept.
 */
fun stringToPattern(string: String): List<LockPatternCell> =
    string.mapNotNull { char ->
        val number = char.digitToIntOrNull()
        if (number != null && number in 1..9) {
            LockPatternCell(row = (number - 1) / 3, column = (number - 1) % 3)
        } else {
            null
        }
    }

// ─────────────────────────────────────────────────────────────────────────────
// Internals
// ─────────────────────────────────────────────────────────────────────────────

private fun Offset.isSpecified(): Boolean = this != Offset.Unspecified

/**
 * For fraction 0.5, position is 2.5, lower is 2 and within is 0.5, giving 1+(0.15-1)*0.5 = 0.575.
 * For fraction 1, position is 5 and lower is clamped to 4, so the result is the last keyframe, 0.
 */
private fun wrongKeyframes(fraction: Float): Float {
    val keys = WrongKeyframeValues
    val position = fraction.coerceIn(0f, 1f) * (keys.size - 1)
    val lower = position.toInt().coerceAtMost(keys.size - 2)
    val within = position - lower
    return keys[lower] + (keys[lower + 1] - keys[lower]) * within
}

/**
 * A triangle that peaks at maxAlpha when progress is 0.5. Progress 0.25 gives 0.25*maxAlpha*2 =
 * half of maxAlpha, and progress of 1 or more gives 0.
 */
private fun outerAlpha(progress: Float, maxAlpha: Float): Float {
    if (progress >= 1f) return 0f
    val base = if (progress < 0.5f) maxAlpha * progress else (1f - progress) * maxAlpha
    return base * 2f
}
