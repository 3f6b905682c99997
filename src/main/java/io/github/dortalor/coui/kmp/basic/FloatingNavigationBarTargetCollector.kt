/*
 * Turns a flow of navigation bar targets into bound updates on a shared
 * FloatingNavigationBarState. Each emit compares against the previous target held in the shared
 * ref. The first target, or one with a new available width, snaps all three bounds and marks the
 * state initialized. Otherwise each changed bound gets its own launched spring in the given scope,
 * so emit returns without waiting for any animation.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class FloatingNavigationBarTargetCollector(
    private val last: Ref.ObjectRef<FloatingNavigationBarTargets?>,
    private val state: FloatingNavigationBarState,
    private val scope: CoroutineScope,
) : FlowCollector<FloatingNavigationBarTargets> {

    override suspend fun emit(target: FloatingNavigationBarTargets) {
        val previous = last.element
        last.element = target
        // First target or a changed available width: jump to the new bounds without animating.
        if (previous == null || previous.availableWidth != target.availableWidth) {
            state.menuLeft.snapTo(target.menuLeft)
            state.menuWidth.snapTo(target.menuWidth)
            state.slotLeft.snapTo(target.slotLeft)
            state.initialized = true
            return
        }

        if (previous.menuLeft != target.menuLeft) {
            scope.launch {
                state.menuLeft.animateTo(target.menuLeft, BoundsSpring)
            }
        }
        if (previous.menuWidth != target.menuWidth) {
            scope.launch {
                state.menuWidth.animateTo(target.menuWidth, BoundsSpring)
            }
        }
        if (previous.slotLeft != target.slotLeft) {
            scope.launch {
                state.slotLeft.animateToUntilCovered(
                    target.slotLeft,
                    BoundsSpring,
                ) {
                    // Condition handed to animateToUntilCovered: true only when this target's
                    // expansion is inactive and the overlap ratio is at least 1.
                    !target.expansionActive && state.expansionOverlapRatio() >= 1f
                }
            }
        }
    }
}
