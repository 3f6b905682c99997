/*
 * Holds card shadow settings, including size, color, offset, angle and per-edge hide flags; only
 * module code can construct it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class CardShadow internal constructor(
    val size: Dp,
    val color: Color,
    val offset: Dp,
    val angle: Int,
    val hideLeft: Boolean,
    val hideTop: Boolean,
    val hideRight: Boolean,
    val hideBottom: Boolean,
)
