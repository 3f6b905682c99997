/*
 * Helpers for a draggable bottom sheet panel: they compute the dim overlay alpha, apply a drag
 * delta to the offset, launch a settle job, and choose the state a released drag settles to.
 * Offsets grow downward, so 0 is expanded, negative values are pulled above it, and larger values
 * move toward collapsed. State-wrapped parameters are read at call time, so each call sees the
 * latest geometry and callbacks. settleAction cancels any running settle before launching
 * performSettle in the given scope.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

private fun currentGeometryOf(state: State<SheetGeometry>): SheetGeometry = state.value

private fun currentOnDismissRequestOf(state: State<() -> Unit>): () -> Unit = state.value

private fun currentIsShownOf(state: State<() -> Boolean>): () -> Boolean = state.value

private fun currentMinFlingVelocityPxOf(state: State<Float>): Float = state.value

private fun currentKeyboardControllerOf(state: State<SoftwareKeyboardController?>): SoftwareKeyboardController? = state.value

internal fun BottomSheetPanelState.dimAlphaUpdate(
    currentGeometry: State<SheetGeometry>,
    offset: Float,
) {
    val current = currentGeometryOf(currentGeometry)
    // Handle panels keep full dim. Otherwise alpha falls linearly with offset, so an offset of 300
    // in a 1200 px container gives 0.75.
    dimAlpha.floatValue = if (current.handlePanel || offset <= 0f || current.containerPx <= 0f) {
        1f
    } else {
        1f - (offset / current.containerPx).coerceIn(0f, 1f)
    }
}

internal fun BottomSheetPanelState.nextOffset(
    enablePullUp: Boolean,
    allowDismiss: Boolean,
    currentGeometry: State<SheetGeometry>,
    current: Float,
    delta: Float,
): Float {
    val geometry = currentGeometryOf(currentGeometry)
    val panelHeight = geometry.panelHeightPx(heightPx.intValue)
    val maxUp = if (enablePullUp) geometry.maxPullUpPx(panelHeight) else 0f
    // Dragging above the expanded position is damped by friction and capped at maxUp.
    val raw = when {
        // When the sheet is already above expanded, friction scales the delta and -maxUp bounds
        // the result. minOf stops the sheet from moving downward if it already sits past -maxUp.
        delta < 0f && current <= 0f -> minOf(current, maxOf(current + delta * PullUpFriction, -maxUp))
        delta < 0f -> {
            val value = current + delta
            // When a drag crosses zero, only the overshoot is damped. For example, current 10 with
            // delta -30 gives -20, which is then scaled by friction.
            if (value >= 0f) value else maxOf(value * PullUpFriction, -maxUp)
        }
        else -> current + delta
    }
    // Without dismissal, a downward drag stops at the collapsed position.
    return if (!allowDismiss && raw > current) {
        // maxOf(current, collapsed) keeps a sheet that is already past collapsed where it is
        // instead of pulling it back.
        minOf(raw, maxOf(current, geometry.collapsedOffset(panelHeight)))
    } else {
        raw
    }
}

internal fun BottomSheetPanelState.settleAction(
    settlingJob: MutableState<Job?>,
    isSettling: MutableState<Boolean>,
    scope: CoroutineScope,
    lastNestedDelta: MutableFloatState,
    pressDownState: MutableIntState,
    allowDismiss: Boolean,
    updateDimAlpha: (Float) -> Unit,
    currentGeometry: State<SheetGeometry>,
    currentMinFlingVelocityPx: State<Float>,
    currentKeyboardController: State<SoftwareKeyboardController?>,
    currentOnDismissRequest: State<() -> Unit>,
    currentIsShown: State<() -> Boolean>,
    velocity: Float,
    isNested: Boolean,
) {
    // A new settle replaces any running one. performSettle's finally block clears isSettling even
    // when this job is cancelled.
    settlingJob.value?.cancel()
    isSettling.value = true
    // The job is stored so that a later settleAction can cancel it.
    settlingJob.value = scope.launch {
        performSettle(
            this@settleAction,
            velocity,
            isNested,
            lastNestedDelta,
            pressDownState,
            allowDismiss,
            updateDimAlpha,
            isSettling,
            currentGeometry,
            currentMinFlingVelocityPx,
            currentKeyboardController,
            currentOnDismissRequest,
            currentIsShown,
        )
    }
}

internal class DragBody(
    private val moveTo: (Float) -> Unit,
    private val calculateNewOffset: (Float, Float) -> Float,
) {
    /**
     * Reads the panel's live offset and passes it with the delta to calculateNewOffset, then moves
     * to the result.
     */
    operator fun invoke(panel: BottomSheetPanelState, delta: Float) {
        moveTo(calculateNewOffset(panel.currentOffset(), delta))
    }
}

internal fun resetPressDown(
    cancelSettling: () -> Unit,
    pressDownState: MutableIntState,
    currentState: BottomSheetPanelState,
) {
    cancelSettling()
    // Settling is cancelled before the rest state at press time is recorded. resolveSettleTarget
    // uses that recorded state to choose a downward target.
    pressDownState.intValue = currentState.restState.intValue
}

internal fun resolveSettleTarget(
    geometry: SheetGeometry,
    heightPx: Float,
    offset: Float,
    velocity: Float,
    nested: Boolean,
    lastNestedDelta: Float,
    pressDownState: Int,
    allowDismiss: Boolean,
): Int {
    val travelPx = geometry.travelPx(heightPx)
    val collapsed = geometry.collapsedOffset(heightPx)
    // Only a handle panel in portrait has a half-expanded stop.
    val fitToContents = !geometry.handlePanel || geometry.landscape
    val half = geometry.halfOffset(heightPx)
    // For a handle panel, hiding needs the sheet at or below collapsed. The offset projected by
    // 0.1 × velocity must also be more than HideThreshold peek heights past collapsed.
    val shouldHide = when {
        !allowDismiss -> false
        !geometry.handlePanel -> true
        else -> offset >= collapsed &&
            abs(offset + 0.1f * velocity - collapsed) / geometry.peekPx > HideThreshold
    }
    val nearest = when {
        fitToContents -> if (abs(offset) < abs(offset - collapsed)) PanelState.expanded else PanelState.collapsed
        // Compares the offset with its distance to collapsed, which is its distance from expanded
        // when the offset is non-negative.
        offset < half -> if (offset < abs(offset - collapsed)) PanelState.expanded else PanelState.halfExpanded
        abs(offset - half) < abs(offset - collapsed) -> PanelState.halfExpanded
        else -> PanelState.collapsed
    }
    val inBetween = offset > half && offset < collapsed
    // Prefers half when it is closer than collapsed. The exception is a press that began at half
    // and is now between half and collapsed: that drag continues to collapsed.
    val downward = if (!fitToContents && (pressDownState != PanelState.halfExpanded || !inBetween) &&
        abs(offset - half) < abs(offset - collapsed)
    ) {
        PanelState.halfExpanded
    } else {
        PanelState.collapsed
    }
    val upward = if (!fitToContents && offset > half) PanelState.halfExpanded else PanelState.expanded
    // Nested scrolling gives direction by the sign of the last nested delta rather than by fling
    // velocity.
    val target = if (nested) {
        when {
            lastNestedDelta < 0f -> upward
            shouldHide -> PanelState.hidden
            lastNestedDelta == 0f -> nearest
            else -> downward
        }
    } else {
        when {
            velocity < 0f -> upward
            shouldHide -> when {
                // A fast fling or an offset past half the travel hides the sheet. Otherwise it
                // snaps back to the nearer of expanded or half.
                velocity > HideVelocityThreshold || offset > travelPx / 2f -> PanelState.hidden
                fitToContents || abs(offset) < abs(offset - half) -> PanelState.expanded
                else -> PanelState.halfExpanded
            }
            velocity == 0f -> nearest
            else -> downward
        }
    }
    // With no room to collapse, the collapsed target becomes expanded.
    return if (target == PanelState.collapsed && collapsed <= 0f) PanelState.expanded else target
}
