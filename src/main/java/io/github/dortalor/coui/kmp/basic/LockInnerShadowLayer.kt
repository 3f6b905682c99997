/*
 * Immutable holder for a blur radius, vertical offset, stroke width and color.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

internal class LockInnerShadowLayer(
    val blurRadius: Float,
    val dy: Float,
    val strokeWidth: Float,
    val color: Color,
)
