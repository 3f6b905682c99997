package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Even-odd capsule ring of the given stroke width. When the stroke is too thick for an inner hole,
 * the whole capsule is filled. */
private data class CapsuleStrokeBand(val strokeWidth: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val band = Path().apply {
            fillType = PathFillType.EvenOdd
            addRoundRect(capsule(Rect(Offset.Zero, size)))
            if (size.width > strokeWidth * 2f && size.height > strokeWidth * 2f) {
                // The hole is inset by the stroke on every side. For example, a 100×40 capsule
                // with stroke 4 leaves a 92×32 hole.
                addRoundRect(capsule(Rect(strokeWidth, strokeWidth, size.width - strokeWidth, size.height - strokeWidth)))
            }
        }
        return Outline.Generic(band)
    }
}
