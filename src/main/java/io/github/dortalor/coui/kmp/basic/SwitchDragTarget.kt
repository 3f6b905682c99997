/*
 * Animates the switch's shared thumb fraction toward a drag target using the non-bouncing drag
 * spring.
 */
package io.github.dortalor.coui.kmp.basic

internal suspend fun animateDragTarget(
    motion: SwitchMotionState,
    target: Float,
) {
    motion.fraction.animateTo(
        targetValue = target,
        animationSpec = SwitchMotion.dragSpring,
    )
}
