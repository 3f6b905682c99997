/*
 * Holds one digit's roll: the digit it starts from, its direction (1 up, -1 down) and progress,
 * which rests at 1.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

internal class RollingPlace {
    var from by mutableIntStateOf(0)
    var direction by mutableIntStateOf(1)
    val progress = Animatable(1f)
}
