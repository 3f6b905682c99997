/*
 * Supplies a rounded-rectangle outline whose corner radius comes from a density-dependent
 * function. The radius is capped at half the shorter side and floored at zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class TopMenuMorphShape(private val radius: (Density) -> Float) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density) =
        Outline.Rounded(
            RoundRect(
                0f, 0f, size.width, size.height,
                CornerRadius(
                    radius(density).coerceAtMost(minOf(size.width, size.height) / 2f).coerceAtLeast(0f)
                )
            )
        )
}
