/*
 * Groups the animated and observable values for one dot; the Animatables and the two
 * snapshot-backed properties all trigger recomposition or redraw when they change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

internal class LockPatternDotState {
    /**
     * Holds a launched coroutine's Job, and stays null until one is assigned.
     */
    var lineJob: Job? = null
    val innerAlpha = Animatable(0f)
    val outerScale = Animatable(1f)
    val outerProgress = Animatable(1f)
    /**
     * Starts unspecified until it is given a target; the converter lets both x and y be
     * interpolated.
     */
    val lineEnd = Animatable(Offset.Unspecified, Offset.VectorConverter)
    var hideDot by mutableStateOf(false)
    var innerOverride by mutableFloatStateOf(-1f)
    val enterAlpha = Animatable(1f)
    val enterTranslate = Animatable(0f)
}
