/*
 * Adapts addLegacySquircleRect to Compose's Shape. Each createOutline call converts the Dp radius
 * to pixels with the given density and builds a fresh path at the origin with all four corners
 * rounded. The path is returned as a generic outline, and layout direction is ignored.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * 旧版 superellipse 的通用四角形状。
 */
internal class LegacySquircleShape(
    private val cornerRadius: Dp
) : Shape {

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            addLegacySquircleRect(
                width = size.width,
                height = size.height,
                cornerRadius = with(density) { cornerRadius.toPx() }
            )
        }
        return Outline.Generic(path)
    }

    /**
     * Equality and hash depend only on the radius, so two instances with the same radius compare
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LegacySquircleShape && other.cornerRadius == cornerRadius

    override fun hashCode(): Int = cornerRadius.hashCode()

    override fun toString(): String = "LegacySquircleShape(cornerRadius=$cornerRadius)"
}
