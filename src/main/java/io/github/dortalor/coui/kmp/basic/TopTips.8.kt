package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Reveals the receiver over [progress] of its full height.
 *
 * The content is measured at the full width and at `full height * progress` (clamped to 0..1),
 * while the reported size stays the full width and height of the incoming constraints.
 */
internal fun Modifier.revealHeight(progress: () -> Float): Modifier = layout { measurable, constraints ->
    val fullWidth = constraints.maxWidth
    val fullHeight = constraints.maxHeight
    // Example: fullHeight 200 and progress 0.25 give 50; progress above 1 or below 0 clamps to 200
    // or 0. Reading progress here, during layout, lets state changes re-run layout without
    // recomposition.
    val revealed = (fullHeight * progress().coerceIn(0f, 1f)).roundToInt()
    // Fixed constraints force the content to exactly the revealed height, so it is measured
    // smaller rather than clipped.
    val placeable = measurable.measure(Constraints.fixed(fullWidth, revealed))
    // Reporting the full size keeps the parent's layout stable while the reveal animates.
    layout(fullWidth, fullHeight) {
        // Nothing is placed while no height is revealed.
        if (revealed > 0) placeable.place(0, 0)
    }
}

@Composable
private fun TopTipsCloseButton(
    colors: TopTipsColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val backgroundColor = colors.closeButtonColor
    val iconColor = colors.closeIconColor
    // With no indication, a press shows no visual feedback; the button role and description still
    // reach accessibility services.
    Box(
        modifier = modifier
            .size(TopTipsDefaults.iconSize)
            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on both colors so the draw lambda is rebuilt only when they change; dp sizes
        // convert at draw time, following the current density.
        val onDraw = remember(backgroundColor, iconColor) {
            val draw: DrawScope.() -> Unit = {
                val arm = CloseCrossArm.toPx()
                val stroke = CloseCrossStrokeWidth.toPx()
                val center = this.center
                drawCircle(backgroundColor, radius = CloseCircleRadius.toPx(), center = center)
                drawLine(
                    color = iconColor,
                    start = Offset(center.x - arm, center.y - arm),
                    end = Offset(center.x + arm, center.y + arm),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = iconColor,
                    start = Offset(center.x - arm, center.y + arm),
                    end = Offset(center.x + arm, center.y - arm),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
            draw
        }
        Canvas(Modifier.size(TopTipsDefaults.iconSize), onDraw = onDraw)
    }
}
