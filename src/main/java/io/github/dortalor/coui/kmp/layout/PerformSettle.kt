/*
 * Settles a bottom-sheet panel when a drag or fling ends, with three outcomes: an upward over-drag
 * springs back to rest, the sheet animates to a resolved rest state while the dim mask follows, or
 * the sheet runs a dismissal sequence. performSettle gets the target from resolveSettleTarget and
 * then drives panel.dragOffset and the mask. If the sheet is still shown after a dismissal
 * request, performSettleMask launches a mask fade-in into panel.maskJob. isSettling is cleared on
 * every exit path, including cancellation.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun CoroutineScope.performSettle(
    panel: BottomSheetPanelState,
    velocity: Float,
    nested: Boolean,
    lastNestedDelta: MutableFloatState,
    pressDownState: MutableIntState,
    allowDismiss: Boolean,
    updateDimAlpha: (Float) -> Unit,
    isSettling: MutableState<Boolean>,
    currentGeometry: State<SheetGeometry>,
    currentMinFlingVelocityPx: State<Float>,
    currentKeyboardController: State<SoftwareKeyboardController?>,
    currentOnDismissRequest: State<() -> Unit>,
    currentIsShown: State<() -> Boolean>,
) {
    try {
        val geometry = currentGeometry.value
        val height = geometry.panelHeightPx(panel.heightPx.intValue)
        val currentOffset = panel.dragOffset.value

        if (currentOffset < 0f) {
            // Upward over-drag only springs back to rest.
            panel.dragOffset.animateTo(0f, PullUpReboundSpring, velocity)
            panel.dimAlpha.floatValue = 1f
            return
        }

        // Nested-scroll velocity passes through unchanged. A direct drag released below the
        // minimum fling speed is passed on as 0f; for example, with a 50 px/s threshold, a 30 px/s
        // release becomes 0f.
        val effectiveVelocity = when {
            nested -> velocity
            abs(velocity) >= currentMinFlingVelocityPx.value -> velocity
            else -> 0f
        }

        val target = resolveSettleTarget(
            geometry = geometry,
            heightPx = height,
            offset = currentOffset,
            velocity = effectiveVelocity,
            nested = nested,
            lastNestedDelta = lastNestedDelta.floatValue,
            pressDownState = pressDownState.intValue,
            allowDismiss = allowDismiss,
        )

        if (target == PanelState.hidden) {
            // Dismiss: hide the IME, fade the mask out, slide the panel off the window,
            // request dismissal, then bring the mask back if the sheet is still shown.
            currentKeyboardController.value?.hide()
            val exitHeight = geometry.travelPx(height)
            // Clamped at zero so an offset already past the exit height gives no negative travel.
            // For example, exitHeight 800 and offset 300 give 500.
            val remaining = maxOf(exitHeight - currentOffset, 0f)
            val exitResponse = if (geometry.centered) {
                CenterHideAlphaResponse
            } else {
                couiPanelResponse(entering = false, travelPx = remaining, geometry = geometry)
            }
            panel.fadeOutMask(this, exitResponse)
            // The slide runs only while the panel is short of the exit height. Its target adds the
            // top inset, or at least 1px, beyond that height.
            if (currentOffset < exitHeight) {
                slidePanelOffWindow(
                    dragOffsetY = panel.dragOffset,
                    travelPx = exitHeight,
                    targetPx = exitHeight + maxOf(geometry.topInsetPx, 1f),
                    containerPx = geometry.containerPx,
                    velocity = velocity,
                )
            }
            currentOnDismissRequest.value()
            // Wait a few frames for the dismissal to take effect before checking it.
            repeat(DismissConfirmFrames) { withFrameNanos { } }
            // The dismissal did not take, so the fading job is cancelled, the fading flag is
            // cleared, and the mask fades back in. coroutineScope suspends until that launched
            // child finishes.
            if (currentIsShown.value()) {
                panel.maskJob?.cancel()
                panel.maskFadingOut.value = false
                coroutineScope {
                    performSettleMask(panel, geometry)
                }
            }
        } else {
            panel.restState.intValue = target
            val targetOffset = geometry.offsetFor(target, height)
            val distance = abs(targetOffset - currentOffset)
            // A distance under half a pixel snaps instead of starting an animation.
            if (distance < 0.5f) {
                panel.dragOffset.snapTo(targetOffset)
            } else {
                // The first flag is false only for collapsed, and the second is false only for
                // expanded.
                val spec = BottomSheetSettleSpec(
                    panelSpring(SettleResponse),
                    target != PanelState.collapsed,
                    target != PanelState.expanded,
                )
                panel.dragOffset.animateTo(
                    targetOffset,
                    spec,
                    velocity,
                ) { updateDimAlpha(value) }
            }
            // A final dim update from the target offset keeps the mask in step on the snap path
            // too.
            updateDimAlpha(targetOffset)
        }
    } catch (e: CancellationException) {
        // A cancelled settle ends quietly.
    } finally {
        // Release the gesture freeze however the settle ends.
        isSettling.value = false
    }
}

/**
 * Launches the mask fade-in as a child of the receiver scope and stores it in panel.maskJob. It
 * animates only when the panel is visible.
 */
private suspend fun CoroutineScope.performSettleMask(panel: BottomSheetPanelState, currentGeometry: SheetGeometry) {
    panel.maskJob = launch {
        try {
            if (panel.visible.value) {
                val maskTarget = currentGeometry.maskVisibleAlpha
                val remaining = maskTarget - panel.dimAlpha.floatValue
                val spec = if (currentGeometry.centered) {
                    CenterShowResponse
                } else {
                    // Travel scales the missing alpha by slideTravel. For example, dim 0.4 toward
                    // target 1.0 with slideTravel 600 gives 360 px.
                    couiPanelResponse(
                        entering = true,
                        travelPx = remaining * panel.slideTravel.floatValue,
                        geometry = currentGeometry,
                    )
                }
                panel.animateDimTo(maskTarget, spec)
            }
        } finally {
            // Cleared however the job ends, including cancellation, so the panel holds no finished
            // job.
            panel.maskJob = null
        }
    }
}
