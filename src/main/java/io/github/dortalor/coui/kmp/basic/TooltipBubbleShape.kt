/*
 * Produces a tooltip bubble outline: a rounded or squircle rectangle inset from the layout bounds,
 * unioned with an optional arrow path. createOutline converts the dp insets and radius with the
 * given density and builds the body. It returns the body alone when no arrow is set. Otherwise it
 * combines the body with the arrow path, placed at arrowTopLeft. equals and hashCode cover all six
 * constructor values, so two instances with identical parameters compare equal.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.squircle.addSquircleRect

internal class TooltipBubbleShape(
    private val insetHorizontal: Dp,
    private val insetVertical: Dp,
    private val cornerRadius: Dp,
    private val arrow: TooltipArrowDirection?,
    private val arrowTopLeft: Offset,
    private val squircleEnabled: Boolean,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val horizontal = with(density) { insetHorizontal.toPx() }
        val vertical = with(density) { insetVertical.toPx() }
        val body = Path()
        // Insets shrink the body from every side; for example, a 100×40 px size with 8 px
        // horizontal and 4 px vertical insets gives a rect from (8,4) to (92,36).
        val rect = Rect(
            left = horizontal,
            top = vertical,
            right = size.width - horizontal,
            bottom = size.height - vertical,
        )
        // When the insets meet or exceed the size, the body stays empty, so the outline is only
        // the arrow or nothing.
        if (rect.width > 0f && rect.height > 0f) {
            body.addSquircleRect(
                rect = rect,
                radius = with(density) { cornerRadius.toPx() },
                weight = TooltipDefaults.cornerWeight,
                squircleEnabled = squircleEnabled,
            )
        }
        val currentArrow = arrow ?: return Outline.Generic(body)
        return Outline.Generic(
            Path.combine(
                PathOperation.Union,
                body,
                currentArrow.path(
                    density = density.density,
                    topLeft = arrowTopLeft,
                ),
            ),
        )
    }

    override fun equals(other: Any?): Boolean {
        return other is TooltipBubbleShape &&
            other.insetHorizontal == insetHorizontal &&
            other.insetVertical == insetVertical &&
            other.cornerRadius == cornerRadius &&
            other.arrow == arrow &&
            other.arrowTopLeft == arrowTopLeft &&
            other.squircleEnabled == squircleEnabled
    }

    /**
     * Mixes the same fields that equals compares, using 31 as the multiplier and 0 for a null
     * arrow, so equal shapes hash equally.
     */
    override fun hashCode(): Int {
        var result = insetHorizontal.hashCode()
        result = result * 31 + insetVertical.hashCode()
        result = result * 31 + cornerRadius.hashCode()
        result = result * 31 + (arrow?.hashCode() ?: 0)
        result = result * 31 + arrowTopLeft.hashCode()
        result = result * 31 + squircleEnabled.hashCode()
        return result
    }
}
