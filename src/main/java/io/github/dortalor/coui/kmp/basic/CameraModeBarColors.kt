/*
 * Immutable set of the six colors a camera mode bar uses; the generated data-class equals and copy
 * compare and vary all six.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class CameraModeBarColors(
    val textColor: Color,
    val selectedTextColor: Color,
    val textStrokeColor: Color,
    val capsuleColor: Color,
    val blurMixColor: Color,
    val blurBlendColor: Color,
)
