package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Contains the default values used by [Surface]
 */
object SurfaceDefaults {
    /**
     * Default shape of a [Surface]
     */
    val Shape: Shape = RectangleShape

    /**
     * Default shadow elevation of a [Surface]
     */
    val ShadowElevation: Dp = 0.dp
}
