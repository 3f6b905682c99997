/*
 * Clips content to a circle centered in the layout bounds, with the radius capped so the circle
 * always fits inside them.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class CircleMaskShape(private val radius: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Example: a radius of 30dp at density 2 is 60px, but in a 100x80 box half the shorter
        // side is 40px, so the circle radius becomes 40px.
        val radiusPx = minOf(density.run { radius.toPx() }, size.minDimension / 2f)
        val path = Path().apply {
            val rect = Rect(
                center = Offset(size.width / 2f, size.height / 2f),
                radius = radiusPx
            )
            addOval(rect)
        }
        return Outline.Generic(path)
    }

    /**
     * Two instances with the same radius compare equal, and hashCode below follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        if (other is CircleMaskShape) return other.radius == radius
        return false
    }

    override fun hashCode(): Int {
        return radius.hashCode()
    }
}
