package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Density

import io.github.dortalor.coui.kmp.anim.COUIEaseEasing

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Live state of a camera tilt level.
 *
 * Tracks the device roll and pitch, switches between the upright geometry and
 * a top-down geometry when the phone is held flat, and animates the
 * visibility of the indicator.
 */
@Stable
class CameraLevelState internal constructor() {

    private var initialized = false

    /** Animated roll, in degrees. */
    internal val roll = Animatable(0f)

    /** Animated pitch, in degrees. */
    internal val pitch = Animatable(0f)

    /** Fade of the whole indicator (0..1). */
    internal val visibility = Animatable(0f)

    /** Scales the height of the wider center cutout (0 = none). */
    internal val gapProgress = Animatable(0f)

    /**
     * These are the raw targets, used for decisions. The animated roll and pitch are used for
     * drawing.
     */
    internal var rollTarget by mutableFloatStateOf(0f)
    internal var pitchTarget by mutableFloatStateOf(0f)

    /** Latched nearest multiple of 90 degrees of roll. */
    internal var quadrant by mutableIntStateOf(0)

    // Whether the top-down (flat) geometry is in use.
    internal var topDownMode by mutableStateOf(false)

    /** Whether the level is active at all. */
    internal var levelActive by mutableStateOf(false)

    /** Whether the phone is held flat (top-down geometry). */
    val isTopDown: Boolean get() = topDownMode

    /** Whether the phone is level. */
    val isLevel: Boolean get() = levelDerived.value

    /**
     * roll.value and pitch.value are snapshot state, so the top-down result updates as the
     * animations progress.
     */
    private val levelDerived = derivedStateOf {
        if (topDownMode) {
            // Both targets near flat, and the animated values caught up with them.
            val flatRoll = rollTarget
            val flatPitch = levelFlatTilt(pitchTarget)
            abs(flatRoll) < 0.4f && abs(flatPitch) < 0.4f &&
                abs(roll.value - flatRoll) < 0.5f &&
                abs(levelFlatTilt(pitch.value) - flatPitch) < 0.5f
        } else {
            // Example: quadrant 1 with roll 90.8 is 0.8° off, under 1.2, so it counts as level.
            abs(rollTarget - quadrant * 90f) < ENTER_DEG
        }
    }

    /** Whether the phone is close enough to level for the indicator to show. */
    private val inRange: Boolean
        get() = if (topDownMode) {
            // Combined tilt: roll 6 and flat tilt 8 give 10, which is within 11.
            hypot(rollTarget, levelFlatTilt(pitchTarget)) <= AF_ASSIST_RANGE
        } else {
            // A level upright pose is excluded here, so it reaches the level path of runVisibility
            // instead of the in-range path.
            !isLevel &&
                abs(rollTarget - quadrant * 90f) <= AF_ASSIST_RANGE &&
                levelUprightTilt(pitchTarget) <= 40f
        }

    /** Effective opacity: the visibility, capped by how close the attitude is to level. */
    internal fun levelAlpha(): Float = min(
        visibility.value,
        if (topDownMode) {
            levelRamp(hypot(roll.value, levelFlatTilt(pitch.value)), LEVEL_DEADBAND, LEVEL_RELEASE)
        } else {
            min(
                levelRamp(abs(roll.value - quadrant * 90f), LEVEL_DEADBAND, LEVEL_RELEASE),
                levelRamp(levelUprightTilt(pitch.value), STRICT_MAX, 40f),
            )
        },
    )

    internal suspend fun update(newRoll: Float, newPitch: Float) {
        rollTarget = newRoll
        pitchTarget = newPitch

        // Geometry with hysteresis: enter 15° of flat, exit 20°.
        val flatLimit = if (topDownMode) FLAT_TOP_DOWN else FLAT_NORMAL
        // Both axes must be within the limit. Once top-down, a pose at 17° stays top-down until it
        // passes 20°.
        topDownMode = abs(newRoll) < flatLimit && abs(levelFlatTilt(newPitch)) < flatLimit

        // Only re-latch once clearly past halfway between quadrants to kill boundary chatter.
        if (abs(newRoll - quadrant * 90f) > QUADRANT_HOLD) {
            // Example: quadrant 0 with roll 48 gives 48/90 ≈ 0.53, which latches 1. Roll 46 keeps
            // 0.
            quadrant = (newRoll / 90f).roundToInt()
        }

        // The first sample snaps so the indicator does not sweep in from 0°.
        if (!initialized) {
            initialized = true
            roll.snapTo(newRoll)
            pitch.snapTo(newPitch)
        } else {
            // This returns only after both 60 ms animations end or are cancelled.
            coroutineScope {
                launch { roll.animateTo(newRoll, tween(LERP_INTERVAL_MS, easing = LinearEasing)) }
                launch { pitch.animateTo(newPitch, tween(LERP_INTERVAL_MS, easing = LinearEasing)) }
            }
        }
    }

    /**
     * Shows and hides the indicator as the level phase changes, and calls
     * [onLevel] (at most once per [HOLD_HAPTIC_DELAY_MS]) when an upright
     * pose becomes level. Runs until cancelled.
     */
    internal suspend fun runVisibility(onLevel: () -> Unit) {
        var showing = false
        var pendingGeometryChange = true
        var justEntered = false
        var currentTopDown = topDownMode
        var lastHoldVibration: TimeSource.Monotonic.ValueTimeMark? = null

        // collectLatest cancels the running block whenever the phase changes, so the dwells, the
        // level hold and any fade in progress are dropped midway. The flags below must therefore
        // stay consistent at every suspension point.
        snapshotFlow {
            LevelPhase(topDownMode, isLevel, inRange)
        }.collectLatest { phase ->
            val wasLevel = justEntered
            justEntered = phase.level

            if (phase.topDown != currentTopDown) {
                currentTopDown = phase.topDown
                if (showing) {
                    showing = false
                    pendingGeometryChange = false
                    fadeOut(FADE_OUT_MS)
                }
            }

            // Top-down never takes the level path, so onLevel only fires for upright poses.
            if (phase.topDown || !phase.level) {
                if (phase.inRange) {
                    if (!showing) {
                        // This is set before the delay so that, if a new phase cancels the dwell,
                        // the next level phase still counts as pending and shows after its own
                        // dwell.
                        pendingGeometryChange = true
                        // Coming straight from level shows at once; otherwise wait a little.
                        if (!wasLevel) delay(NUDGE_SHOW_HOLD_MS)
                        pendingGeometryChange = false
                        showing = true
                    }
                    fadeIn()
                } else {
                    pendingGeometryChange = false
                    if (showing) {
                        showing = false
                        fadeOut(FADE_OUT_MS)
                    }
                }
                return@collectLatest
            }

            if (!showing && pendingGeometryChange) {
                // Small dwell so passing through level doesn't flash the indicator.
                delay(LEVEL_SHOW_HOLD_MS)
                pendingGeometryChange = false
                showing = true
            }

            if (!showing) return@collectLatest

            val last = lastHoldVibration
            // The first level event always vibrates. After that, at most one per
            // HOLD_HAPTIC_DELAY_MS, measured on a monotonic clock.
            if (last == null || last.elapsedNow() >= HOLD_HAPTIC_DELAY_MS.milliseconds) {
                lastHoldVibration = TimeSource.Monotonic.markNow()
                onLevel()
            }
            fadeIn()

            // Stay visible for a while, then fade out unless a new phase arrives first.
            delay(FADE_OUT_HOLD_MS)
            // If a new phase cancels the hold, showing stays true and the next phase keeps the
            // indicator up without another dwell.
            showing = false
            fadeOut(CAPTURE_DISENGAGE_MS)
        }
    }

    private suspend fun fadeIn() {
        visibility.animateTo(1f, tween(FADE_IN_MS, easing = COUIEaseEasing))
    }

    private suspend fun fadeOut(durationMs: Int) {
        // Start from the effective opacity so the fade has no jump.
        visibility.snapTo(levelAlpha())
        visibility.animateTo(0f, tween(durationMs, easing = COUIEaseEasing))
    }

    /**
     * The cutout around the center line of the grid, rotated with the level,
     * or null when there is none (inactive, top-down, invisible, or tilted
     * while [cutWhileTilted] is false).
     */
    internal fun gridCutout(size: Size, density: Density, cutWhileTilted: Boolean): Path? {
        if (!levelActive || topDownMode) return null
        val alpha = levelAlpha()
        if (alpha <= 0f) return null
        val level = isLevel
        if (!level && !cutWhileTilted) return null

        val compositeWidth = min(size.width, size.height) / 3f
        val tickMargin = with(density) { CameraLevelIndicatorDefaults.TickMargin.toPx() }
        // This is a half-height that shrinks with alpha. For example, a 10 px gap at alpha 0.5
        // gives 2.5 px each side of center.
        val gap = (with(density) { CameraLevelIndicatorDefaults.GridGapHeight.roundToPx() } * alpha) / 2f

        // Truncated to whole pixels, so a width of 1081 puts the center at 540.
        val center = Offset((size.width / 2f).toInt().toFloat(), (size.height / 2f).toInt().toFloat())
        // When level, the cutout snaps to the latched quadrant. Otherwise it counter-rotates with
        // the animated roll.
        val rotation = if (level) quadrant * -90f else -roll.value

        return Path().apply {
            // Example: a 1080×1920 canvas gives compositeWidth 360. With a 24 px margin, (360 −
            // 24) / 2 = 168.
            val lineHalf = (compositeWidth - tickMargin).toInt() / 2f
            addLevelRotatedRect(
                Rect(
                    left = center.x - lineHalf,
                    top = center.y - gap,
                    right = center.x + lineHalf,
                    bottom = center.y + gap,
                ),
                degrees = rotation,
                pivot = center,
            )
            // A wider cutout whose height follows the gap progress.
            val midHeight = gap * gapProgress.value
            if (midHeight > 0f) {
                // With the same numbers, 360 + 48 = 408 px wide.
                val midWidth = (compositeWidth + 2f * tickMargin).toInt()
                addLevelRotatedRect(
                    Rect(
                        left = center.x - midWidth / 2f,
                        top = center.y - midHeight,
                        right = center.x + midWidth / 2f,
                        bottom = center.y + midHeight,
                    ),
                    degrees = rotation,
                    pivot = center,
                )
            }
        }
    }

    internal companion object {
        // Roll tolerance (degrees) for counting an upright pose as level.
        const val ENTER_DEG = 1.2f

        // Tilt (degrees) within which the indicator is shown.
        const val AF_ASSIST_RANGE = 11f

        // Alpha ramp bounds (degrees): full below the deadband, zero at the release.
        const val LEVEL_RELEASE = 11f
        const val LEVEL_DEADBAND = 5f

        // Upright pitch (degrees) at which the alpha starts to fall.
        const val STRICT_MAX = 30f

        // Hysteresis for the top-down geometry decision (degrees of flatness).
        const val FLAT_NORMAL = 15f
        const val FLAT_TOP_DOWN = 20f

        // Re-latch quadrant only past ~halfway between 0/90/180/270.
        const val QUADRANT_HOLD = 47.5f

        // Sensor → target lerp time.
        const val LERP_INTERVAL_MS = 60

        const val FADE_IN_MS = 200

        // Fade-out after the level hold.
        const val CAPTURE_DISENGAGE_MS = 375
        const val FADE_OUT_MS = 250

        // Minimum time between two level haptics.
        const val HOLD_HAPTIC_DELAY_MS = 1000

        // Dwell before showing the indicator for a level upright pose.
        const val LEVEL_SHOW_HOLD_MS = 400L

        // Dwell before showing the indicator when entering the range.
        const val NUDGE_SHOW_HOLD_MS = 400L

        // How long the indicator stays visible once level.
        const val FADE_OUT_HOLD_MS = 725L
    }
}
