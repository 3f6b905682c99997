/*
 * Holds a switch's animated values and interaction flags. Fraction, press and hover progress are
 * Animatables, and only the delegated fields notify Compose when they change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SwitchMotionState(
    initialFraction: Float
) {
    val fraction = Animatable(initialFraction, SwitchMotion.fractionVisibilityThreshold)
    val pressProgress = Animatable(0f, 0.001f)
    val hoverProgress = Animatable(0f, 0.001f)
    /**
     * These plain fields cause no recomposition when written, unlike the mutableStateOf-backed
     * flags.
     */
    var isToggling = false
    var isDragging by mutableStateOf(false)
    var toggleToken = 0
    var isPressed by mutableStateOf(false)
    var isAttaching = false
    var settleCount by mutableIntStateOf(0)
}
