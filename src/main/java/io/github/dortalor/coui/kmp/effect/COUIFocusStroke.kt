package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

private val FocusStrokeWidth = 2.dp

/**
 * Outlines [shape] in the theme's focus colour while [interactionSource] holds focus and the
 * component is [enabled]. The stroke lies just outside the bounds, or within them when [inside]
 * is true (for items packed edge to edge).
 */
@Composable
fun Modifier.couiFocusStroke(
    interactionSource: InteractionSource,
    shape: Shape,
    enabled: Boolean = true,
    inside: Boolean = false,
): Modifier {
    val focused by interactionSource.collectIsFocusedAsState()
    val color = COUITheme.colorScheme.focusOutline
    if (!enabled || !focused) return this
    return drawWithContent {
        drawContent()
        val strokePx = FocusStrokeWidth.toPx()
        val inset = if (inside) strokePx / 2 else -strokePx / 2
        val outline = shape.createOutline(
            Size(size.width - 2 * inset, size.height - 2 * inset),
            layoutDirection,
            this,
        )
        translate(inset, inset) { drawOutline(outline, color, style = Stroke(strokePx)) }
    }
}
