package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost

@Composable
internal fun RowScope.EndActionsSlot(
    endSpacing: Dp,
    content: @Composable RowScope.() -> Unit
) {
    StartActionSlot(
        modifier = Modifier
            .align(Alignment.CenterVertically)
            .weight(1f, fill = false),
        startSpacing = 0.dp,
        endSpacing = endSpacing
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

@Composable
internal fun StartActionSlot(
    modifier: Modifier = Modifier,
    startSpacing: Dp = 0.dp,
    endSpacing: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    // Spacing is only added around the content when it actually takes up width.
    val measurePolicy = remember(startSpacing, endSpacing) {
        MeasurePolicy { measurables, constraints ->
            val measurable = measurables.firstOrNull() ?: return@MeasurePolicy layout(0, 0) {}
            // minWidth is dropped so the content's natural width shows whether it is empty; zero
            // width gets no spacing.
            val placeable = measurable.measure(constraints.copy(minWidth = 0))
            val hasStart = placeable.width > 0
            val startPadding = if (hasStart) startSpacing.roundToPx() else 0
            val endPadding = if (hasStart) endSpacing.roundToPx() else 0
            val finalWidth = (placeable.width + startPadding + endPadding).let {
                // Padding is added after measuring at full max width, so it can overflow; for
                // example, 100px content plus 8px on each side gives 116, clamped to a max of 100.
                if (constraints.maxWidth == Constraints.Infinity) it else it.coerceAtMost(constraints.maxWidth)
            }

            layout(finalWidth, placeable.height) {
                placeable.place(startPadding, 0)
            }
        }
    }

    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}
