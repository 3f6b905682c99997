package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * A capsule ring [strokeWidth] px wide along the inside of the bounds, whose shadow stands in
 * for a blurred inner stroke.
 */
internal class CapsuleStrokeBand(private val strokeWidth: Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            fillType = PathFillType.EvenOdd
            addRoundRect(capsule(Rect(0f, 0f, size.width, size.height)))
            addRoundRect(capsule(Rect(strokeWidth, strokeWidth, size.width - strokeWidth, size.height - strokeWidth)))
        }
        return Outline.Generic(path)
    }
}
