/*
 * Interpolates a menu window from the capsule of one of three groups toward the full panel.
 * Callers fill the arrays and sizes first, then call window with a progress value from 0 to 1.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.math.roundToInt

internal class TopMenuGeometry {
    val capsuleLeft = IntArray(3)
    val capsuleWidth = IntArray(3)
    var itemSize = 0
    var margin = 0
    var panelWidth = 0

    fun window(group: Int, progress: Float, finalHeight: Int): TopMenuWindow {
        val startLeft = (capsuleLeft[group] - margin).toFloat()
        val startWidth = capsuleWidth[group].toFloat()
        val startHeight = itemSize.toFloat()
        // Example: capsuleLeft 40, margin 8, progress 0.5 gives offsetX (40 - 8) * 0.5 = 16.
        return TopMenuWindow(
            offsetX = (startLeft * (1f - progress)).roundToInt(),
            width = (startWidth + (panelWidth - startWidth) * progress).roundToInt().coerceAtLeast(0),
            height = (startHeight + (finalHeight - startHeight) * progress).roundToInt().coerceAtLeast(0)
        )
    }
}
