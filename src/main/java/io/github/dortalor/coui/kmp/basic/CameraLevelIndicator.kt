/*
 * Draws a camera level indicator from caller-supplied roll and pitch angles. The angles are
 * wrapped into (-180, 180] and pushed into a CameraLevelState, which holds the animated roll and
 * pitch, visibility, gap progress and the quadrant, top-down and level flags. Effects keep that
 * state in step with showLevel, run the visibility sequence with a haptic callback, and animate
 * the gap progress when the upright-level flag flips. Drawing happens in a Spacer's drawWithCache.
 * It draws either the flat-mode crosses or the rotated quadrant bars, plus an optional center
 * mark.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import io.github.dortalor.coui.kmp.anim.COUIMoveEaseEasing
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * COUI-style camera level / angle indicator.
 *
 * Draws the quadrant level bars plus a flat-mode crosshair target, driven by the roll and
 * pitch sensor angles supplied by the caller. The live animation lives in [state]. The
 * shape colors come from [CameraLevelIndicatorDefaults].
 *
 * A *switch* haptic ([CouiHapticEffect]) is played through [state] while the indicator is shown,
 * as long as [hapticFeedbackEnabled] is true.
 *
 * This draws only the indicator — it does not take, own or read the camera. The caller computes the
 * angles and decides placement.
 */
@Composable
fun CameraLevelIndicator(
    rollDegrees: Float,
    pitchDegrees: Float,
    modifier: Modifier = Modifier,
    state: CameraLevelState = rememberCameraLevelState(),
    showLevel: Boolean = true,
    showCenterMark: Boolean = false,
    hapticFeedbackEnabled: Boolean = true,
    colors: CameraLevelIndicatorColors = CameraLevelIndicatorDefaults.cameraLevelIndicatorColors(),
) {
    // The haptic handle is read only through currentHaptic inside the visibility effect, so a new
    // handle never restarts that effect.
    val haptic = rememberCouiHaptic()
    // Keep both fresh so the long-running visibility effect never uses stale references.
    val currentHaptic by rememberUpdatedState(haptic)
    val currentHapticEnabled by rememberUpdatedState(hapticFeedbackEnabled)

    // Runs again on every angle change, and each run wraps both angles before handing them to the
    // state. For example, a roll of 270 arrives as -90.
    LaunchedEffect(state, rollDegrees, pitchDegrees) {
        state.update(levelWrapDegrees(rollDegrees), levelWrapDegrees(pitchDegrees))
    }
    // onDispose clears levelActive whenever showLevel changes or the indicator leaves composition,
    // so the state never stays active after its indicator is gone.
    DisposableEffect(state, showLevel) {
        state.levelActive = showLevel
        onDispose { state.levelActive = false }
    }
    LaunchedEffect(state, showLevel) {
        // Hiding snaps visibility to 0 at once. Showing runs the visibility sequence, whose
        // callback reads the updated values, so toggling haptics takes effect without restarting
        // the sequence.
        if (!showLevel) state.visibility.snapTo(0f) else state.runVisibility { if (currentHapticEnabled) currentHaptic(CouiHapticEffect.Switch) }
    }
    // Animate the gap progress whenever the upright level state flips.
    LaunchedEffect(state) {
        // snapshotFlow emits only when the derived boolean changes. collectLatest cancels a
        // running tween and starts toward the new target from the current value, so rapid flips
        // reverse smoothly.
        snapshotFlow { !state.isTopDown && state.isLevel }.collectLatest { level ->
            state.gapProgress.animateTo(if (level) 1f else 0f, tween(LEVEL_GAP_DURATION, easing = COUIMoveEaseEasing))
        }
    }

    Spacer(
        modifier.drawWithCache {
            // The cross paths are rebuilt only when the draw cache is invalidated, such as on a
            // size change, not on every frame.
            val cross = levelCrossPaths(CameraLevelIndicatorDefaults.CrossSize.toPx())
            // State values read here are read in the draw phase, so angle animations trigger
            // redraws rather than recomposition.
            onDrawBehind {
                if (showLevel) drawLevelIndicator(state, colors, cross)
                if (showCenterMark) drawLevelCenterMark(colors)
            }
        }
    )
}

/**
 * remember keeps one state per call site across recompositions, but a fresh state is created if
 * the call leaves composition.
 */
@Composable
fun rememberCameraLevelState(): CameraLevelState = remember { CameraLevelState() }

/** The level-cross shape and its derived stroke, built once (and on resize) by [drawWithCache]. */
private fun levelCrossPaths(size: Float): LevelCrossPaths {
    // Cross coordinates are written in a 32-unit square. With a 64 px size the scale is 2, so unit
    // 16 lands at 32 px.
    val scale = size / LEVEL_CROSS_VIEWPORT
    // Each call adds a horizontal bar spanning start..end across near..far, plus the same bar
    // transposed into a vertical one.
    fun crossOf(start: Float, end: Float, near: Float, far: Float): Path = Path().apply {
        addRect(Rect(start * scale, near * scale, end * scale, far * scale))
        addRect(Rect(near * scale, start * scale, far * scale, end * scale))
    }
    // The fill arms are 30 units long and 1 unit thick, centered on unit 16.
    val fill = crossOf(1f, 31f, 15.5f, 16.5f)
    // The outline is 0.33 units larger on every side, and subtracting the fill leaves only a thin
    // ring around it.
    val outline = crossOf(0.67f, 31.33f, 15.17f, 16.83f)
    return LevelCrossPaths(fill = fill, outline = Path.combine(PathOperation.Difference, outline, fill), size = size)
}

/** Cached cross shapes: the filled cross and its outline ring. */

private fun DrawScope.drawLevelIndicator(state: CameraLevelState, colors: CameraLevelIndicatorColors, cross: LevelCrossPaths) {
    // Overall opacity of the indicator.
    val alpha = state.levelAlpha()
    if (alpha <= 0f) return
    // Truncation puts the center on a whole pixel. For example, a width of 101 gives cx = 50.
    val cx = (size.width / 2f).toInt().toFloat()
    val cy = (size.height / 2f).toInt().toFloat()
    val center = Offset(cx, cy)

    if (state.isTopDown) {
        if (state.isLevel) {
            drawLevelCross(cross, center, colors.levelColor, colors.outlineColor, alpha)
        } else {
            // Flat mode: target cross at center plus a crosshair that slides toward it as the phone tilts level.
            val maxOffset = CameraLevelIndicatorDefaults.CrossMaxOffset.toPx().toInt()
            // Roll is clamped to ±20° and scaled linearly, so a roll of 10 with maxOffset 40 px
            // moves the cross 20 px right.
            val horizontal = state.roll.value.coerceIn(-LEVEL_CROSS_MAX_TILT, LEVEL_CROSS_MAX_TILT) / LEVEL_CROSS_MAX_TILT * maxOffset
            // With pitch 80, levelFlatTilt gives -10, which yields -20 px, and the subtraction
            // below then moves the cross 20 px down.
            val vertical = levelFlatTilt(state.pitch.value).coerceIn(-LEVEL_CROSS_MAX_TILT, LEVEL_CROSS_MAX_TILT) / LEVEL_CROSS_MAX_TILT * maxOffset
            drawLevelCross(cross, Offset(center.x + horizontal, center.y - vertical), colors.levelColor, colors.outlineColor, alpha)
            // The target cross is drawn last, so it sits above the moving cross where they
            // overlap.
            drawLevelCross(cross, center, colors.targetCrossColor, colors.outlineColor, alpha)
        }
        return
    }

    // Each arm is a third of the shorter side. A 900×600 area gives 200 px.
    val armLength = min(size.width, size.height) / 3f
    val gap = CameraLevelIndicatorDefaults.TickMargin.toPx()
    val tickLength = CameraLevelIndicatorDefaults.TickLength.toPx()
    // Thickness is rounded to whole pixels and never drops below 1 px, so the bar stays visible on
    // low-density screens.
    val inactiveThickness = CameraLevelIndicatorDefaults.LineThickness.toPx().roundToInt().coerceAtLeast(1).toFloat()
    val outlineWidth = CameraLevelIndicatorDefaults.OutlineWidth.toPx().roundToInt().toFloat()
    val isLevel = state.isLevel
    // Each quadrant step turns the tick group a quarter turn counter-clockwise, so quadrant 1
    // rotates it by -90°.
    val groupAngle = state.quadrant * -QUARTER_TURN
    // barY shifts the bar up by half its thickness so the bar is centered on the center line.
    val barY = center.y - inactiveThickness / 2f

    if (!isLevel) {
        // With armLength 300 and gap 10, halfArm is 145. The left tick then spans from cx - 155 -
        // tickLength to cx - 155.
        val halfArm = (armLength - gap).toInt() / 2f
        withTransform({ rotate(degrees = groupAngle, pivot = center) }) {
            drawLevelBar(center.x - halfArm - gap - tickLength, barY, tickLength, inactiveThickness, colors.lineColor, colors.outlineColor, outlineWidth, alpha)
            drawLevelBar(center.x + halfArm + gap, barY, tickLength, inactiveThickness, colors.lineColor, colors.outlineColor, outlineWidth, alpha)
        }
    }

    // When level, the bar length equals 2·halfArm + 2·gap + 2·tickLength, so it exactly spans both
    // ticks and the gaps between.
    val levelLength = (if (isLevel) armLength + gap + tickLength * 2f else armLength - gap).toInt().toFloat()
    // When level, the bar snaps to the tick group's angle. Otherwise it turns opposite to the
    // animated roll.
    val roll = if (isLevel) groupAngle else -state.roll.value
    withTransform({ rotate(degrees = roll, pivot = center) }) {
        val left = center.x - levelLength / 2f
        val lineColor = if (isLevel) colors.levelColor else colors.lineColor
        drawLevelBar(left, barY, levelLength, inactiveThickness, lineColor, colors.outlineColor, outlineWidth, alpha)
    }
}

/** One level bar: a fill rect with an optional outline ring. */
private fun DrawScope.drawLevelBar(left: Float, top: Float, width: Float, height: Float, fill: Color, outlineColor: Color, outlineWidth: Float, alpha: Float) {
    val innerWidth = width - outlineWidth * 2f
    val innerHeight = height - outlineWidth * 2f
    // A plain rect is drawn when there is no outline or when the outline would leave no interior.
    if (outlineWidth <= 0f || innerWidth <= 0f || innerHeight <= 0f) {
        drawRect(fill, Offset(left, top), Size(width, height), alpha = alpha)
    } else {
        // The four outline strips pass no alpha, so the overall alpha is folded into the outline
        // color instead.
        val outline = outlineColor.copy(alpha = outlineColor.alpha * alpha)
        // Top and bottom strips span the full width, while the side strips fill only the height
        // between them, so no corner is painted twice.
        drawRect(outline, Offset(left, top), Size(width, outlineWidth))
        drawRect(outline, Offset(left, top + height - outlineWidth), Size(width, outlineWidth))
        drawRect(outline, Offset(left, top + outlineWidth), Size(outlineWidth, innerHeight))
        drawRect(outline, Offset(left + width - outlineWidth, top + outlineWidth), Size(outlineWidth, innerHeight))
        drawRect(fill, Offset(left + outlineWidth, top + outlineWidth), Size(innerWidth, innerHeight), alpha)
    }
}

private fun DrawScope.drawLevelCross(cross: LevelCrossPaths, center: Offset, color: Color, outlineColor: Color, alpha: Float) {
    // The translation shifts the cross's own square so that its middle lands on center.
    translate(center.x - cross.size / 2f, center.y - cross.size / 2f) {
        // The outline ring is drawn before the fill so the fill paints over any edge where the two
        // meet.
        drawPath(cross.outline, outlineColor, alpha)
        drawPath(cross.fill, color, alpha)
    }
}

private fun DrawScope.drawLevelCenterMark(colors: CameraLevelIndicatorColors) {
    val cx = (size.width / 2f).toInt().toFloat()
    val cy = (size.height / 2f).toInt().toFloat()
    val center = Offset(cx, cy)
    val stroke = CameraLevelIndicatorDefaults.CenterMarkRingWidth.toPx()
    // The inner disc uses a fixed alpha from the defaults, independent of the indicator's
    // visibility.
    drawCircle(
        color = colors.centerMarkColor,
        radius = CameraLevelIndicatorDefaults.CenterMarkInnerDiameter.toPx() / 2f,
        center = center,
        alpha = CameraLevelIndicatorDefaults.CenterMarkFillAlpha,
    )
    // A stroke is centered on its path, so subtracting half its width puts the ring's outer edge
    // at half of CenterMarkDiameter.
    drawCircle(
        color = colors.centerMarkColor,
        radius = CameraLevelIndicatorDefaults.CenterMarkDiameter.toPx() / 2f - stroke / 2f,
        center = center,
        style = Stroke(width = stroke),
    )
}

/** Appends a rectangle rotated by [degrees] around [pivot]. */
internal fun Path.addLevelRotatedRect(rect: Rect, degrees: Float, pivot: Offset) {
    // Converts degrees to radians, since cos and sin take radians.
    val radians = LEVEL_DEGREES_TO_RADIANS * degrees
    val cosValue = cos(radians)
    val sinValue = sin(radians)
    // Standard 2D rotation about pivot. With y growing downward, positive degrees turn clockwise
    // on screen.
    fun mapped(x: Float, y: Float): Offset {
        val dx = x - pivot.x
        val dy = y - pivot.y
        return Offset(
            x = pivot.x + dx * cosValue - dy * sinValue,
            y = pivot.y + dx * sinValue + dy * cosValue,
        )
    }
    // For example, the corner (2, 0) rotated 90° about the origin maps to (0, 2).
    val topLeft = mapped(rect.left, rect.top)
    val topRight = mapped(rect.right, rect.top)
    val bottomRight = mapped(rect.right, rect.bottom)
    val bottomLeft = mapped(rect.left, rect.bottom)
    // The corners are joined in order and closed, giving a rotated quadrilateral even though
    // addRect cannot take a rotation.
    moveTo(topLeft.x, topLeft.y)
    lineTo(topRight.x, topRight.y)
    lineTo(bottomRight.x, bottomRight.y)
    lineTo(bottomLeft.x, bottomLeft.y)
    close()
}

private fun levelWrapDegrees(degrees: Float): Float {
    // Kotlin's % keeps the sign of the dividend, so value lies in (-360, 360) before folding. For
    // example, 270 becomes -90, -180 becomes 180, and 540 becomes 180.
    var value = degrees % 360f
    if (value > 180f) value -= 360f
    if (value <= -180f) value += 360f
    return value
}

/** Maps pitch onto the flat-mode crosshair axis. */
internal fun levelFlatTilt(pitch: Float): Float = if (pitch >= 0f) pitch - 90f else -90f - pitch

/** Folds portrait and portrait-upside-down pitch onto one upright-strength value. */
internal fun levelUprightTilt(pitch: Float): Float = abs(pitch).let { if (it > 90f) 180f - it else it }

/** Linear fade: 1 at or below [full], 0 at or above [zero]. */
internal fun levelRamp(value: Float, full: Float, zero: Float): Float = if (value <= full) 1f else if (value >= zero) 0f else (zero - value) / (zero - full)

private const val LEVEL_HOLD_DURATION = 725L
private const val LEVEL_FADE_IN = 200
private const val LEVEL_HOLD_FADE_OUT = 375
/**
 * The duration of the gap-progress tween, in milliseconds.
 */
private const val LEVEL_GAP_DURATION = 150
private const val LEVEL_CROSS_SETTLE = 0.5f
/**
 * The tilt in degrees at which the flat-mode cross reaches its full offset.
 */
private const val LEVEL_CROSS_MAX_TILT = 20f
/**
 * The side of the square in which the cross coordinates are written.
 */
private const val LEVEL_CROSS_VIEWPORT = 32f
/**
 * Equal to π / 180.
 */
private const val LEVEL_DEGREES_TO_RADIANS = 0.017453292f
private const val LEVEL_FADE_FULL = 5f
private const val LEVEL_FADE_ZERO = 11f
private const val LEVEL_QUADRANT_SWITCH = 47.5f
private const val LEVEL_RANGE_FADE_OUT = 250
private const val LEVEL_SHOW_DELAY = 400L
private const val LEVEL_SMOOTHING_DURATION = 60
private const val LEVEL_SWITCH_FADE_OUT = 250
private const val LEVEL_TOP_DOWN_ENTER = 15f
private const val LEVEL_TOP_DOWN_EXIT = 20f
private const val LEVEL_TOP_DOWN_THRESHOLD = 0.4f
private const val LEVEL_UPRIGHT_THRESHOLD = 1.2f

private const val LEVEL_PITCH_FADE_FULL = 30f
private const val LEVEL_PITCH_FADE_ZERO = 40f

private const val LEVEL_HAPTIC_INTERVAL = 1_000
/**
 * The degrees added per quadrant step when rotating the tick group.
 */
private const val QUARTER_TURN = 90f
