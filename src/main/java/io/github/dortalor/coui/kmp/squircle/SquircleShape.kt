/*
 * Supplies a Compose Shape that traces a squircle over the whole layout size: createOutline builds
 * a fresh Path through addSquircleRect, with the Dp radius turned into pixels by the given
 * density, and wraps it as a generic outline; layoutDirection is not used.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/** 表示超椭圆（浑圆角矩形）的形状。 */
class SquircleShape(
    private val cornerRadius: Dp,
    private val weight: Float = SquircleDefaults.Weight,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path()

        path.addSquircleRect(
            width = size.width,
            height = size.height,
            radius = with(density) { cornerRadius.toPx() },
            weight = weight,
        )

        return Outline.Generic(path)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SquircleShape) return false
        // Only cornerRadius and weight define the shape, and hashCode combines the same two, so
        // equal shapes hash alike.
        return other.cornerRadius == cornerRadius && other.weight == weight
    }

    override fun hashCode(): Int {
        return 31 * cornerRadius.hashCode() + weight.hashCode()
    }

    override fun toString(): String {
        return "SquircleShape(cornerRadius=$cornerRadius, weight=$weight)"
    }
}
