/*
 * Holds the state of a camera tap-to-focus indicator: its position, exposure level, lock flag and
 * an animation phase. The public calls only change state, and they bump phaseKey or timerKey so
 * that work keyed on those counters can rerun runPhase, runLock or runTimer. Those suspend
 * functions drive the Animatables that hold alpha, scale, blink, pulse, tint and padlock progress.
 * runTimer dims and hides the indicator after idle delays. layout turns the stored position into
 * clamped screen geometry for a given size.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CameraFocusIndicatorState {

    /**
     * Chooses the delay schedule in runTimer: true after an exposure or lock interaction (dim,
     * then hide), false after a new focus tap (a single auto-hide delay).
     */
    private var timerAfterInteraction: Boolean = false

    var focusPosition: Offset? by mutableStateOf(null)
        private set

    var exposure: Float by mutableFloatStateOf(CameraFocusIndicatorDefaults.DefaultExposure)
        private set

    var isLocked: Boolean by mutableStateOf(false)
        private set

    var isExposureActive: Boolean by mutableStateOf(false)
        private set

    internal var phase: CameraFocusPhase by mutableStateOf(CameraFocusPhase.Hidden)

    /**
     * Incremented on every command, so it changes even when the same phase is issued twice in a
     * row, which the phase value alone would not show.
     */
    internal var phaseKey by mutableIntStateOf(0)

    /**
     * Counter bumped by restartTimer so that each restart can be observed as a new value, even if
     * timerAfterInteraction is unchanged.
     */
    internal var timerKey by mutableIntStateOf(0)

    internal val alpha: Animatable<Float, AnimationVector1D> = Animatable(0f)

    internal val scale: Animatable<Float, AnimationVector1D> = Animatable(1f)

    internal val blink: Animatable<Float, AnimationVector1D> = Animatable(1f)

    internal val lockPulse: Animatable<Float, AnimationVector1D> = Animatable(1f)

    internal val tint: Animatable<Float, AnimationVector1D> = Animatable(0f)

    internal val padlock: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /**
     * Every tap resets exposure and the lock, and restarts Appear even when the indicator is
     * already visible.
     */
    fun focusAt(position: Offset) {
        focusPosition = position
        exposure = CameraFocusIndicatorDefaults.DefaultExposure
        isLocked = false
        isExposureActive = false
        command(CameraFocusPhase.Appear)
        restartTimer(afterInteraction = false)
    }

    /**
     * Ignored while hidden. Exposure is clamped to 0..1, so 0.9 + 0.3 gives 1.0. The indicator is
     * restored before the timer restarts on the dim-then-hide schedule.
     */
    fun adjustExposure(delta: Float) {
        if (!isVisible) return
        exposure = (exposure + delta).coerceIn(0f, 1f)
        isExposureActive = true
        restore()
        restartTimer(afterInteraction = true)
    }

    /**
     * Unlike adjustExposure, this skips the visibility check, the restore and the timer restart,
     * so it does not keep the indicator awake.
     */
    fun updateExposure(value: Float) {
        exposure = value.coerceIn(0f, 1f)
    }

    fun lock(locked: Boolean) {
        // A focus point is required, and setting the current value again is a no-op that does not
        // restart the timer.
        if (focusPosition == null || locked == isLocked) return
        isLocked = locked
        restore()
        restartTimer(afterInteraction = true)
    }

    fun hide() {
        if (!isVisible) return
        command(CameraFocusPhase.FadeOut)
    }

    /**
     * focusPosition is never cleared in this class, so after the first tap only the Hidden phase
     * makes this false.
     */
    val isVisible: Boolean
        get() = focusPosition != null && phase != CameraFocusPhase.Hidden

    private fun restore() {
        // Only the dimmed and fading states are brought back; Appear and Shown are left alone so a
        // running appear animation is not cut short.
        if (phase == CameraFocusPhase.Dimmed || phase == CameraFocusPhase.FadeOut) {
            command(CameraFocusPhase.Restore)
        }
    }

    private fun command(target: CameraFocusPhase) {
        phase = target
        phaseKey++
    }

    private fun restartTimer(afterInteraction: Boolean) {
        timerAfterInteraction = afterInteraction
        timerKey++
    }

    internal fun layout(size: Size, density: Density): CameraFocusLayout? {
        val source = focusPosition ?: return null
        return with(density) {
            // The margin is half the indicator size plus the edge margin. It is passed with the
            // width or height to clampInside.
            val margin = CameraFocusIndicatorDefaults.IndicatorSize.toPx() / 2f +
                CameraFocusIndicatorDefaults.EdgeMargin.toPx()
            val clamped = Offset(
                x = source.x.clampInside(margin, size.width),
                y = source.y.clampInside(margin, size.height)
            )

            // Near the right edge the slider moves to the start side of the indicator
            val showHorizontalSliderOnLeft =
                clamped.x >= size.width - CameraFocusIndicatorDefaults.SliderFlipDistance.toPx()
            // SliderOffset is subtracted when the slider flips to the left and added otherwise.
            val sliderX = clamped.x + CameraFocusIndicatorDefaults.SliderOffset.toPx() *
                if (showHorizontalSliderOnLeft) -1f else 1f

            // Near the top edge the lock button moves below the slider
            val showLockBelow =
                clamped.y <= CameraFocusIndicatorDefaults.LockButtonFlipDistance.toPx()
            // The lock sits above the point unless flipped below. Its touch rect is centred on
            // (sliderX, lockY); a 48px touch size gives a rect extending 24px each way.
            val lockY = clamped.y + CameraFocusIndicatorDefaults.LockButtonOffset.toPx() *
                if (showLockBelow) 1f else -1f
            val halfTouch = CameraFocusIndicatorDefaults.LockButtonTouchSize.toPx() / 2f
            CameraFocusLayout(
                clamped,
                sliderX,
                Rect(
                    left = sliderX - halfTouch,
                    top = lockY - halfTouch,
                    right = sliderX + halfTouch,
                    bottom = lockY + halfTouch
                )
            )
        }
    }

    internal suspend fun runPhase() {
        when (phase) {
            // Scale (165 ms) and alpha (310 ms) run together after snapping to their start values.
            // coroutineScope also waits for the launched scale animation before it returns.
            CameraFocusPhase.Appear -> coroutineScope {
                alpha.snapTo(0f)
                scale.snapTo(CameraFocusIndicatorDefaults.AppearScale)
                blink.snapTo(1f)
                launch {
                    scale.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = 165,
                            easing = FocusAppearScaleEasing
                        )
                    )
                }
                alpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 310,
                        easing = FocusStandardEasing
                    )
                )
                // Shown is set before the blink, so restore and the dimming check in runTimer
                // treat the indicator as shown while it blinks.
                phase = CameraFocusPhase.Shown
                blink.snapTo(0f)
                blink.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FocusStandardEasing
                    )
                )
            }
            // Jumps to full visibility at once, with no animation.
            CameraFocusPhase.Restore -> {
                scale.snapTo(1f)
                blink.snapTo(1f)
                alpha.snapTo(1f)
                phase = CameraFocusPhase.Shown
            }
            // The phase stays Dimmed after the animation; a later hide fades out from here.
            CameraFocusPhase.Dimmed -> {
                alpha.animateTo(
                    targetValue = CameraFocusIndicatorDefaults.DimmedAlpha,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FocusDimEasing
                    )
                )
            }
            CameraFocusPhase.FadeOut -> {
                // A fully shown indicator first drops to the dim level, then fades to 0 over 200
                // ms. If animateTo is cancelled it throws, so the phase stays FadeOut instead of
                // becoming Hidden.
                if (alpha.value > CameraFocusIndicatorDefaults.DimmedAlpha) {
                    alpha.snapTo(CameraFocusIndicatorDefaults.DimmedAlpha)
                }
                alpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = 200,
                        easing = FocusMoveEaseEasing
                    )
                )
                phase = CameraFocusPhase.Hidden
            }
            CameraFocusPhase.Shown,
            CameraFocusPhase.Hidden -> Unit
        }
    }


    /**
     * When locking, the pulse and the tint run in parallel with the padlock. The padlock takes (1
     * - value) * 500 ms, so from 0.4 it takes 300 ms.
     */
    internal suspend fun runLock() {
        if (isLocked) {
            coroutineScope {
                launch {
                    lockPulse.snapTo(0f)
                    lockPulse.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = 500,
                            easing = FocusStandardEasing
                        )
                    )
                }
                launch {
                    tint.snapTo(0f)
                    tint.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(
                            durationMillis = 300,
                            easing = FocusStandardEasing
                        )
                    )
                }
                // Remaining duration is proportional to how far the padlock still has to go
                padlock.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = ((1f - padlock.value) * 500f).toInt(),
                        easing = LinearEasing
                    )
                )
            }
        } else {
            // Unlocking resets the pulse and tint at once. The padlock snaps open unless exposure
            // is being adjusted; in that case it animates back over value * 500 ms, so 0.6 takes
            // 300 ms.
            lockPulse.snapTo(1f)
            tint.snapTo(0f)
            if (!isExposureActive) {
                padlock.snapTo(0f)
            } else {
                padlock.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = (padlock.value * 500f).toInt(),
                        easing = LinearEasing
                    )
                )
            }
        }
    }

    /**
     * Returns at once if the indicator is hidden. It ends with hide only when autoHide is true and
     * the indicator is not locked, so a locked indicator stays on screen.
     */
    internal suspend fun runTimer(autoHide: Boolean) {
        if (!isVisible) return
        if (timerAfterInteraction) {
            delay(CameraFocusIndicatorDefaults.DimDelayMillis)
            // Dims only from Shown, so an Appear or FadeOut that is still running is not
            // overridden.
            if (phase == CameraFocusPhase.Shown) command(CameraFocusPhase.Dimmed)
            delay(CameraFocusIndicatorDefaults.DimmedHideDelayMillis)
        } else {
            delay(CameraFocusIndicatorDefaults.AutoHideDelayMillis)
        }
        if (autoHide && !isLocked) hide()
    }
}
