package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One morphing mask shared between all popup list rows. It drives a squircle between rows so
 * selected-row handoffs read as a single mask moving through the list.
 */
internal class PopupSharedMask {
    /** Press strength: animated towards 1 while a row is targeted and back to 0 on exit. */
    var press by mutableFloatStateOf(0f)
        private set

    /** Morph progress. 0 uses [fromRect], 1 uses [toRect]. */
    var travel by mutableFloatStateOf(1f)
        private set

    /** The row currently driving the mask. Null once exit starts. */
    var target by mutableStateOf<PopupListItemHandle?>(null)
        private set

    /** Exit is in progress and must finish even though [target] is already null. */
    var exiting by mutableStateOf(false)
        private set

    private var fromRect by mutableStateOf<MaskGeometry?>(null)
    private var toRect by mutableStateOf<MaskGeometry?>(null)

    private var travelJob: Job? = null
    private var pressJob: Job? = null
    private var pressVelocity = 0f

    /** Spring used for the row-to-row morph. */
    var travelSpec: SpringSpec<Float> = PopupMaskTravelSpring

    val isTravelling: Boolean get() = travelJob?.isActive == true

    fun current(): MaskGeometry? {
        val end = toRect ?: return null
        val start = fromRect ?: return end
        return start.lerp(end, travel.coerceIn(0f, 1f))
    }

    /** Registers [row] as the target. While a visible mask is pressed it travels from its displayed
     * geometry to [geometry]; otherwise it jumps there directly. */
    fun attach(row: PopupListItemHandle, geometry: MaskGeometry, scope: CoroutineScope) {
        val displayed = current()
        // Only a visible, pressed mask that is not exiting travels; a fading mask jumps straight
        // to the new row.
        val shouldTravel = displayed != null && !exiting && press > 0f
        exiting = false
        target = row
        if (shouldTravel) {
            // Same geometry keeps any running travel rather than restarting it from 0.
            if (displayed != geometry) {
                travelJob?.cancel()
                fromRect = displayed
                toRect = geometry
                travel = 0f
                // Captured so changing travelSpec later does not affect a travel already running.
                val spec = travelSpec
                travelJob = scope.launch {
                    animate(initialValue = 0f, targetValue = 1f, animationSpec = spec) { value, _ ->
                        travel = value
                    }
                }
            }
        } else {
            travelJob?.cancel()
            fromRect = null
            toRect = geometry
            travel = 1f
        }
        enterPress(scope)
    }

    /**
     * Shows the mask on [geometry] at [progress] without a target and immediately animates it out,
     * clearing the geometry once the exit finishes.
     */
    fun flash(
        row: PopupListItemHandle,
        geometry: MaskGeometry,
        progress: Float,
        scope: CoroutineScope,
    ) {
        travelJob?.cancel()
        pressJob?.cancel()
        fromRect = null
        toRect = geometry
        travel = 1f
        target = null
        exiting = true
        // Starts at the given strength with no velocity, then springs to 0.
        press = progress.coerceIn(0f, 1f)
        pressVelocity = 0f
        pressJob = scope.launch {
            animatePress(0f)
            // Skipped if attach or clear reset exiting meanwhile, so newer geometry is not
            // dropped.
            if (exiting) {
                exiting = false
                fromRect = null
                toRect = null
                travel = 1f
            }
        }
    }

    /** Writes the current morphing mask into [path]; returns its press strength. */
    fun buildPath(path: Path, squircleEnabled: Boolean): Float {
        val strength = press.coerceIn(0f, 1f)
        if (strength <= 0f) return 0f
        val to = toRect ?: return 0f
        // Without fromRect the mask sits fully on toRect whatever travel holds.
        val t = if (fromRect != null) travel.coerceIn(0f, 1f) else 1f

        // Example: top 0 to 40 at t = 0.25 gives 10.
        fun mix(a: Float, b: Float) = a + (b - a) * t

        val fromRect = fromRect
        val left = if (fromRect == null) to.left else mix(fromRect.left, to.left)
        val top = if (fromRect == null) to.top else mix(fromRect.top, to.top)
        val right = if (fromRect == null) to.right else mix(fromRect.right, to.right)
        val bottom = if (fromRect == null) to.bottom else mix(fromRect.bottom, to.bottom)
        // An empty or inverted rectangle draws nothing and reports zero strength.
        if (right <= left || bottom <= top) return 0f
        val radius = if (fromRect == null) to.radius else mix(fromRect.radius, to.radius)
        val weight = if (fromRect == null) to.weight else mix(fromRect.weight, to.weight)
        path.rewind()
        path.addSquircleRect(
            right - left,
            bottom - top,
            radius,
            weight,
            squircleEnabled,
        )
        // The squircle is built at the origin, then moved into place.
        path.translate(Offset(left, top))
        return strength
    }

    /** Replaces the settled geometry; ignored while a travel is running. */
    fun refresh(geometry: MaskGeometry) {
        // A settled-geometry update mid-travel would snap the morph, so it waits.
        if (isTravelling) return
        fromRect = null
        toRect = geometry
        travel = 1f
    }

    private fun enterPress(scope: CoroutineScope) {
        pressJob?.cancel()
        pressJob = scope.launch { animatePress(1f) }
    }

    /** Springs [press] to [target], carrying the current velocity; stops early once [stopAt] is reached. */
    private suspend fun animatePress(target: Float, stopAt: Float = Float.NaN) {
        try {
            val spec = PopupMaskPressSpring
            animate(press, target, pressVelocity, spec) { value, velocity ->
                press = value
                pressVelocity = velocity
                // Throwing aborts animate mid-spring, leaving press at or just past stopAt.
                if (!stopAt.isNaN() && value >= stopAt) throw PressMaskThresholdReached()
            }
        } catch (reached: PressMaskThresholdReached) {
            // pressVelocity is kept, so the next spring continues with this momentum.
            return
        }
        // Only a spring that settles zeroes the velocity.
        pressVelocity = 0f
    }

    /** Animates the mask out and drops its geometry once the exit finishes. */
    fun exit(scope: CoroutineScope) {
        // Nothing is shown or fading, so there is nothing to exit. A repeat call while exiting
        // restarts the fade.
        if (target == null && !exiting) return
        exiting = true
        target = null
        pressJob?.cancel()
        pressJob = scope.launch {
            // A barely visible press is first raised to 0.7 so the exit stays noticeable.
            if (press > 0f && press < 0.7f) {
                // Springs towards 1 but stops at 0.7, then the exit below starts from there with
                // the upward velocity.
                animatePress(1f, 0.7f)
            }
            animatePress(0f)
            // Skipped if attach or clear reset exiting meanwhile, so a newly attached row keeps
            // its geometry.
            if (exiting) {
                exiting = false
                travelJob?.cancel()
                fromRect = null
                toRect = null
                travel = 1f
            }
        }
    }

    /** Drops the mask immediately, cancelling running animations. */
    fun clear() {
        pressJob?.cancel()
        travelJob?.cancel()
        exiting = false
        target = null
        fromRect = null
        toRect = null
        travel = 1f
        press = 0f
        pressVelocity = 0f
    }

}
