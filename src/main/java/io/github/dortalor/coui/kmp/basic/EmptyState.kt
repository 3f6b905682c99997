/*
 * Shows an empty-state block, made of an optional illustration, a title, a subtitle and an action
 * label, placed within whatever space its parent gives. BoxWithConstraints reads the bounds and
 * passes them to EmptyStateDefaults.resolveSizeType. A Small result shrinks the illustration to
 * zero and drops it. A custom measure policy then fills the bounded space and places the single
 * content group centred horizontally, offset vertically by a fraction of the leftover height.
 * EmptyStateGroup stacks the parts in a column and caps the text area's height, making it
 * scrollable when it overflows.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actionText: String? = null,
    onActionClick: (() -> Unit)? = null,
    sizeType: EmptyStateSizeType = EmptyStateSizeType.Auto,
    illustrationWidth: Dp = EmptyStateDefaults.illustrationWidth,
    illustrationHeight: Dp = EmptyStateDefaults.illustrationHeight,
    colors: EmptyStateColors = EmptyStateDefaults.emptyStateColors(),
    titleStyle: TextStyle = COUITheme.textStyles.headlineXS,
    subtitleStyle: TextStyle = COUITheme.textStyles.bodyXS,
    actionStyle: TextStyle = COUITheme.textStyles.buttonM,
    illustration: (@Composable () -> Unit)? = null
) {
    BoxWithConstraints(modifier = modifier) {
        // An unbounded axis is reported as Dp.Infinity, so resolveSizeType sees "no limit" on that
        // axis.
        val availableWidth = if (constraints.hasBoundedWidth) maxWidth else Dp.Infinity
        val availableHeight = if (constraints.hasBoundedHeight) maxHeight else Dp.Infinity
        val resolvedSizeType = EmptyStateDefaults.resolveSizeType(sizeType, availableWidth, availableHeight)
        // A scale of 0 multiplies the illustration size down to zero, and the illustration is also
        // passed on as null, so Small layouts show text and action only.
        val scale = if (resolvedSizeType == EmptyStateSizeType.Small) 0f else 1f
        // This is the share of spare vertical space placed above the content. 0.5 centres it
        // exactly, while 0.45 sits it slightly above centre.
        val topPadScale = if (resolvedSizeType == EmptyStateSizeType.Small) 0.5f else 0.45f

        // 水平居中，垂直方向按比例偏移放置内容组
        val measurePolicy = remember(topPadScale) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    // Layout content emits one root, the EmptyStateGroup column, so only that
                    // child is measured.
                    val measurable = measurables.first()
                    // Zeroing the minimums lets the group wrap its content instead of being
                    // stretched to the box, leaving spare room to position it in.
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))

                    // On a bounded axis the layout takes the full maximum. On an unbounded axis it
                    // wraps the child, clamped to the constraints.
                    val width = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.constrainWidth(placeable.width)
                    val height = if (constraints.hasBoundedHeight) constraints.maxHeight else constraints.constrainHeight(placeable.height)

                    return layout(width, height) {
                        // For example, a height of 1000 px with a 400 px child gives 600 × 0.45 =
                        // 270 px above it, or 300 px for Small. The clamp at 0 keeps a child
                        // taller than the box from being shifted above the top.
                        val topPad = ((height - placeable.height) * topPadScale).roundToInt().coerceAtLeast(0)
                        placeable.place((width - placeable.width) / 2, topPad)
                    }
                }
            }
        }

        Layout(
            content = {
                EmptyStateGroup(
                    title = title,
                    subtitle = subtitle,
                    actionText = actionText,
                    onActionClick = onActionClick,
                    illustrationWidth = illustrationWidth * scale,
                    illustrationHeight = illustrationHeight * scale,
                    colors = colors,
                    titleStyle = titleStyle,
                    subtitleStyle = subtitleStyle,
                    actionStyle = actionStyle,
                    illustration = if (scale > 0f) illustration else null
                )
            },
            measurePolicy = measurePolicy
        )
    }
}

/**
 * Builds the vertical stack that EmptyState measures and positions, with every part centred
 * horizontally.
 */
@Composable
private fun EmptyStateGroup(
    title: String,
    subtitle: String?,
    actionText: String?,
    onActionClick: (() -> Unit)?,
    illustrationWidth: Dp,
    illustrationHeight: Dp,
    colors: EmptyStateColors,
    titleStyle: TextStyle,
    subtitleStyle: TextStyle,
    actionStyle: TextStyle,
    illustration: (@Composable () -> Unit)?
) {
    // EmptyState 整体水平居中显示。
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The box keeps its given size even when the illustration draws smaller, so text placement
        // stays fixed.
        if (illustration != null) {
            Box(
                modifier = Modifier.size(illustrationWidth, illustrationHeight),
                contentAlignment = Alignment.Center
            ) {
                illustration()
            }
        }

        // A null subtitle counts as absent, the same as an empty one. With no title and no
        // subtitle the whole scrollable text block is skipped.
        if (title.isNotEmpty() || !subtitle.isNullOrEmpty()) {
            // 当文字内容较多时，允许文本区域可滚动，避免挤压布局。
            val scrollState = rememberScrollState()
            Column(
                modifier = Modifier
                    .heightIn(max = EmptyStateDefaults.textMaxHeight)
                    .verticalScroll(scrollState, enabled = scrollState.maxValue > 0),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty title is not drawn, so a subtitle alone starts at the top of the text
                // block, below its own top margin.
                if (title.isNotEmpty()) {
                    Text(
                        text = title,
                        color = colors.titleColor,
                        modifier = Modifier.width(EmptyStateDefaults.textWidth),
                        style = titleStyle,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The subtitle allows up to three lines before ellipsis, against two for the
                // title.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        text = subtitle,
                        color = colors.subtitleColor,
                        modifier = Modifier
                            .padding(top = EmptyStateDefaults.subtitleMarginTop)
                            .width(EmptyStateDefaults.textWidth),
                        style = subtitleStyle,
                        textAlign = TextAlign.Center,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // The label is shown whenever its text is non-empty, even with no callback. In that case
        // it just renders as disabled-for-clicks.
        if (!actionText.isNullOrEmpty()) {
            // 先裁剪为圆形并设置点击区域，再添加内边距；未提供 onActionClick 时禁用点击。
            Text(
                text = actionText,
                color = colors.actionColor,
                modifier = Modifier
                    .padding(top = EmptyStateDefaults.actionMarginTop)
                    .clip(CircleShape)
                    .clickable(
                        enabled = onActionClick != null,
                        role = Role.Button,
                        onClick = remember(onActionClick) { { onActionClick?.invoke() } }
                    )
                    .padding(EmptyStateDefaults.actionPadding),
                style = actionStyle,
                textAlign = TextAlign.Center
            )
        }
    }
}
