/*
 * Drives the shared menu and accessory bound animatables from a flow of targets. The caller's Ref
 * holds the previous target across emissions and is replaced on each one. Snaps run inside emit,
 * while animations are launched in the given scope, so emit returns without awaiting them.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Snaps all bounds when there is no previous target or the available width changed;
 * otherwise animates only the bounds that differ from the previous target.
 */
private class FloatingAccessoryBarCollector(
    private val last: Ref.ObjectRef<FloatingAccessoryBarTargets?>,
    private val menuState: FloatingNavigationBarState,
    private val state: FloatingAccessoryBarState,
    private val scope: CoroutineScope
) : FlowCollector<FloatingAccessoryBarTargets> {
    override suspend fun emit(value: FloatingAccessoryBarTargets) {
        val previous = last.element
        // Replaced before any bound moves, so the next emission compares against this target even
        // while its animations are still running.
        last.element = value

        // A null previous means the first emission; a width change, say from 360 to 400, also
        // takes the snap path.
        val useAnimatedBounds =
            previous != null && previous.availableWidth == value.availableWidth

        if (!useAnimatedBounds) {
            menuState.menuLeft.snapTo(value.menuLeft)
            menuState.menuWidth.snapTo(value.menuWidth)
            state.startLeft.snapTo(value.startLeft)
            state.endLeft.snapTo(value.endLeft)
            // Set only here, on the snap path that every first emission takes.
            menuState.initialized = true
            return
        }

        if (previous.menuLeft != value.menuLeft) {
            // Only changed bounds get a coroutine; unchanged ones keep their current motion.
            scope.launch {
                menuState.menuLeft.animateTo(value.menuLeft, AccessoryBoundsSpring)
            }
        }
        if (previous.menuWidth != value.menuWidth) {
            scope.launch {
                menuState.menuWidth.animateTo(value.menuWidth, AccessoryBoundsSpring)
            }
        }
        if (previous.startLeft != value.startLeft) {
            scope.launch {
                state.startLeft.animateToUntilCovered(
                    value.startLeft,
                    AccessoryBoundsSpring
                ) {
                    // Covered check: true only when the start accessory is inactive and its
                    // overlap ratio at the current left reaches 1.
                    !value.startActive && state.accessoryOverlapRatio(
                        state.start,
                        state.startLeft.value
                    ) >= 1f
                }
            }
        }
        if (previous.endLeft != value.endLeft) {
            scope.launch {
                state.endLeft.animateToUntilCovered(
                    value.endLeft,
                    AccessoryBoundsSpring
                ) {
                    !value.endActive && state.accessoryOverlapRatio(
                        state.end,
                        state.endLeft.value
                    ) >= 1f
                }
            }
        }
    }
}
