package io.github.dortalor.coui.kmp.squircle

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp

/**
 * Super-ellipse (squircle) border. Falls back to a standard [border] when [isSquircleEnabled] is false.
 * The stroke is inset by half its width so it lies entirely inside the layout bounds;
 * the superellipse path is cached and rebuilt only when the size or the parameters change.
 */
@Composable
fun Modifier.squircleBorder(
    width: Dp,
    color: Color,
    cornerRadius: Dp,
    weight: Float = SquircleDefaults.Weight
): Modifier {
    if (!isSquircleEnabled()) {
        return this.border(width, color, RoundedCornerShape(cornerRadius))
    }

    return this.drawWithCache {
        val strokeWidthPx = width.toPx()
        val r = cornerRadius.toPx()
        val halfStroke = strokeWidthPx / 2f
        val innerW = size.width - strokeWidthPx
        val innerH = size.height - strokeWidthPx
        val path = Path()
        // Nothing is drawn for a zero width or for a stroke at least as wide as the box, and the
        // path then stays empty.
        val drawable = strokeWidthPx > 0f && innerW > 0f && innerH > 0f
        if (drawable) {
            // The path traces the centre of the stroke, so the radius shrinks by half the stroke
            // to keep the outer edge at cornerRadius. A 12px radius with a 4px stroke gives 10px,
            // and a stroke wider than twice the radius gives 0.
            val innerRadius = (r - halfStroke).coerceAtLeast(0f)
            path.addSquircleRect(innerW, innerH, innerRadius, weight)
        }
        val stroke = Stroke(width = strokeWidthPx)

        onDrawBehind {
            if (drawable) {
                val c = halfStroke
                translate(left = c, top = c) {
                    drawPath(path, color = color, style = stroke)
                }
            }
        }
    }
}

// Border whose width and color are read in the draw phase.
@Composable
fun Modifier.squircleBorder(
    width: () -> Dp,
    color: () -> Color,
    cornerRadius: Dp,
    weight: Float = SquircleDefaults.Weight
): Modifier {
    // This is read during composition, and the draw lambdas capture the value.
    val squircleEnabled = isSquircleEnabled()
    return this.drawWithCache {
        val cornerRadiusPx = cornerRadius.toPx()
        // One Path reused across frames and rewound in place.
        val path = Path()
        onDrawBehind {
            // Width and color are read only inside the draw block, so a change to either redraws
            // without rebuilding the cache.
            val strokeWidthPx = width().toPx()
            // A zero or negative width draws nothing.
            if (strokeWidthPx <= 0f) return@onDrawBehind
            val halfStroke = strokeWidthPx / 2f
            val innerW = size.width - strokeWidthPx
            val innerH = size.height - strokeWidthPx
            if (innerW <= 0f || innerH <= 0f) return@onDrawBehind
            val innerRadius = (cornerRadiusPx - halfStroke).coerceAtLeast(0f)
            // Without the rewind, each frame would append another outline to the same path.
            path.rewind()
            path.addSquircleRect(innerW, innerH, innerRadius, weight, squircleEnabled)
            // Shift by half the stroke so the stroke stays inside the bounds.
            val c = halfStroke
            translate(left = c, top = c) {
                drawPath(path, color = color(), style = Stroke(width = strokeWidthPx))
            }
        }
    }
}
