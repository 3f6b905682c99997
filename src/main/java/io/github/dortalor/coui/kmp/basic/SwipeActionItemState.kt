package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * State holder for a single [SwipeActionItem], exposing the current open/delete status.
 */
class SwipeActionItemState {
    // Geometry, set by the layout
    internal var itemWidth: Float = 0f
    internal var menuWidth: Float = 0f

    /**
     * Current reveal offset in px: 0 = fully collapsed, menuWidth = fully open.
     * During rubberband it can exceed menuWidth.
     */
    var revealOffset by mutableFloatStateOf(0f)
        private set

    /** True when at least one action is partially or fully revealed. */
    val isOpen by derivedStateOf { revealOffset > 0f }

    /** True while the delete animation has been triggered. */
    var isDeleting by mutableStateOf(false)
        internal set

    // Height: 1.0 = normal, animated to 0 during delete collapse
    internal var heightFraction by mutableFloatStateOf(1f)

    /**
     * The reveal offset captured when a fast delete starts; -1 (sentinel) otherwise.
     */
    internal var fastDeleteUpOffset by mutableFloatStateOf(-1f)

    private val mutex = MutatorMutex()

    // ── Public commands ────────────────────────────────────────────────────

    suspend fun close() {
        if (isDeleting) return
        scrollRevealTo(0f)
    }

    suspend fun open() {
        if (isDeleting || menuWidth <= 0f) return
        animateRevealTo(menuWidth, SettleSpring)
    }

    /** Animates to [target] with a tween whose duration scales with the distance, capped at 200 ms. */
    internal suspend fun scrollRevealTo(target: Float) {
        val distance = abs(target - revealOffset)
        // For example, a 50 px distance gives 150 ms; any distance of 67 px or more hits the 200
        // ms cap, and zero distance gives a 0 ms tween.
        val duration = (distance * 3f).roundToInt().coerceAtMost(200)
        animateRevealTo(target, tween(durationMillis = duration, easing = SlideEase))
    }

    /** Instantly close without animation and reset the delete state. */
    suspend fun snapClose() {
        mutex.mutate(MutatePriority.PreventUserInput) {
            revealOffset = 0f
            heightFraction = 1f
            fastDeleteUpOffset = -1f
            isDeleting = false
        }
    }

    // ── Internal commands ──────────────────────────────────────────────────

    internal suspend fun stopAnimation() {
        // This runs an empty block at UserInput priority, which cancels a Default-priority reveal
        // animation. It cannot cancel a PreventUserInput mutation; in that case this call throws
        // CancellationException instead.
        mutex.mutate(MutatePriority.UserInput) {}
    }

    /**
     * Animates [revealOffset] to [target] with [spec] and optional [initialVelocity] (px/s).
     */
    internal suspend fun animateRevealTo(
        target: Float,
        spec: AnimationSpec<Float>,
        initialVelocity: Float = 0f,
    ) {
        // This uses Default priority, so stopAnimation and snapClose can cancel it. Values below
        // 0, such as spring overshoot, are clamped.
        mutex.mutate {
            animate(
                initialValue = revealOffset,
                targetValue = target,
                initialVelocity = initialVelocity,
                animationSpec = spec,
            ) { value, _ -> revealOffset = value.coerceAtLeast(0f) }
        }
    }

    /**
     * Called each pointer-move during the drag phase. Applies rubberband once the item is
     * fully revealed.
     */
    internal fun dragBy(delta: Float) {
        if (isDeleting) return
        val extra = if (revealOffset >= menuWidth) {
            val threshold = itemWidth - menuWidth
            // This keeps the divisor at least 1, so an item no wider than its menu does not divide
            // by zero.
            val limit = threshold.coerceAtLeast(1f)
            val progress = min((revealOffset - menuWidth) / limit, 1f)
            // For example, with menuWidth 100, itemWidth 300 and revealOffset 200, progress is
            // 0.5, so a 10 px delta adds 2 px.
            delta * (1f - progress) * 0.4f
        } else {
            delta
        }
        revealOffset = (revealOffset + extra).coerceAtLeast(0f)
    }

    /**
     * Advances [revealOffset] by a fraction of [travel], clamped to [0, menuWidth].
     * A lower ratio is used once the menu is fully revealed or when there is a single action.
     */
    internal fun pickUp(travel: Float, actionCount: Int) {
        if (isDeleting) return
        val flickPickUp = revealOffset >= menuWidth || actionCount == 1
        val ratio = if (flickPickUp) 0.42857143f else 0.5714286f
        // The upper bound is clamped to at least 0, because coerceIn throws when max < min. For
        // example, a travel of 70 adds 30 px at the lower ratio and 40 px at the higher one.
        revealOffset = (revealOffset + travel * ratio).coerceIn(0f, menuWidth.coerceAtLeast(0f))
    }

    /**
     * Drives the swipe-away delete animation:
     * 1. Content (revealOffset) slides to item width         (330 ms)
     * 2. Height collapses (heightFraction 1 → 0)            (400 ms, starts 10 ms later)
     */
    internal suspend fun runDeleteAnimation(fastDelete: Boolean) {
        isDeleting = true
        // This is captured before the slide starts changing revealOffset.
        fastDeleteUpOffset = if (fastDelete) revealOffset else -1f
        // PreventUserInput keeps stopAnimation from interrupting the delete. snapClose, at equal
        // priority, can still pre-empt it.
        mutex.mutate(MutatePriority.PreventUserInput) {
            // coroutineScope waits for both animations, so the mutex is held until the height
            // collapse ends.
            coroutineScope {
                // Step 1 — slide content off screen
                launch {
                    animate(
                        initialValue = revealOffset,
                        targetValue = itemWidth,
                        animationSpec = tween(330, easing = DeleteEase),
                    ) { value, _ -> revealOffset = value }
                }
                // Step 2 — collapse height (starts 10 ms later)
                launch {
                    delay(10L)
                    animate(
                        initialValue = 1f,
                        targetValue = 0f,
                        animationSpec = tween(400, easing = DeleteEase),
                    ) { value, _ -> heightFraction = value }
                }
            }
        }
        // isDeleting stays true
    }
}
