/*
 * Holds one keypad dot's animation state: Animatables for scale, alpha, blur, press and entry, a
 * light-effect state, a pending show Job and the tracked pointer.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerId
import kotlinx.coroutines.Job

internal class NumericKeyDotState {
    val normalScale = Animatable(1f)
    val normalAlpha = Animatable(0f)
    val blurProgress = Animatable(1f)
    val press = Animatable(0f)
    val light = LockLightEffectState()
    val enterAlpha = Animatable(1f)
    val enterTranslate = Animatable(0f)
    var showJob: Job? = null
    /**
     * This is Compose snapshot state, so composables that read pointer recompose when it changes.
     */
    var pointer by mutableStateOf<PointerId?>(null)
}
