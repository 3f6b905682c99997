/*
 * Holds the drawing values for one square rounded rectangle, converted once from viewport units.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Each argument is multiplied by unit, so with unit 2, inset 4.3 gives topLeft (8.6, 8.6).
 */
internal class CheckboxRoundBox(unit: Float, inset: Float, side: Float, radius: Float) {
    val topLeft = Offset(inset * unit, inset * unit)
    val size = Size(side * unit, side * unit)
    val cornerRadius = CornerRadius(radius * unit, radius * unit)
}
