/*
 * Measures and places a snackbar's message plus optional icon, action and dismiss children, found
 * by layout id, in either a single row or two rows. It measures the icon, dismiss and action
 * first, then subtracts their widths and the paddings from the container width. It compares what
 * remains with the message's max intrinsic width; a newline in the message also forces two rows.
 * The choice is written to the shared isVertical state during measurement. In one row every child
 * is vertically centred, with the action left of the dismiss. In two rows the action drops below
 * the message row.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

internal class SnackbarMeasurePolicy(
    private val insideMargin: PaddingValues,
    private val visuals: SnackbarVisuals,
    private val isVertical: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val iconPlaceable = measurables.firstOrNull { it.layoutId == SnackbarSlot.Icon }
        // The Message child is required, because first throws if no measurable has that layout id;
        // the other three slots may be absent and yield null.
        val textPlaceable = measurables.first { it.layoutId == SnackbarSlot.Message }
        val actionPlaceable = measurables.firstOrNull { it.layoutId == SnackbarSlot.Action }
        val dismissPlaceable = measurables.firstOrNull { it.layoutId == SnackbarSlot.Dismiss }

        // Paddings are rounded to whole pixels once, and start and end follow the layout direction
        // so that placeRelative mirrors them in right-to-left layouts.
        val startTextPadding = insideMargin.calculateStartPadding(layoutDirection).roundToPx()
        val endTextPadding = insideMargin.calculateEndPadding(layoutDirection).roundToPx()
        val verticalTextPadding = insideMargin.calculateTopPadding().roundToPx()
        val bottomTextPadding = insideMargin.calculateBottomPadding().roundToPx()
        val horizontalActionEndPadding = SnackbarActionEndMargin.roundToPx()
        val horizontalActionSpacing = SnackbarActionSpacing.roundToPx()
        val horizontalIconSpacing = SnackbarIconSpacing.roundToPx()

        // 宽度无界时使用的后备宽度
        val containerWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else 1073741823

        // Constraints() sets no limit on either axis, so the icon and dismiss keep their preferred
        // size and are never squeezed by the message.
        val iconLooseConstraints = Constraints()
        val iconPlaceableLooseConstraints = iconPlaceable?.measure(iconLooseConstraints)
        val dismissPlaceableLooseConstraints = dismissPlaceable?.measure(iconLooseConstraints)

        // The action may use the container width less the start padding, its end margin and its
        // spacing; coerceAtLeast(0) keeps the max valid when the container is narrower than those
        // paddings.
        val actionPlaceableWidthConstraints = Constraints(maxWidth = (containerWidth - startTextPadding - horizontalActionEndPadding - horizontalActionSpacing).coerceAtLeast(0))
        val actionPlaceableLooseWidthConstraints = actionPlaceable?.measure(actionPlaceableWidthConstraints)

        // Each node width includes its gap to the message, and an absent child contributes 0, so
        // the width sums below need no null checks.
        val iconNodeWidth = if (iconPlaceableLooseConstraints != null) iconPlaceableLooseConstraints.width + horizontalIconSpacing else 0
        val dismissNodeWidth = dismissPlaceableLooseConstraints?.width ?: 0
        val actionNodeWidth = if (actionPlaceableLooseWidthConstraints != null) actionPlaceableLooseWidthConstraints.width + horizontalActionSpacing else 0

        // The action's own end margin applies only when the action is the last item on the row;
        // with a dismiss present, or with no action, the inside margin's end padding is used.
        val actionPlaceableEndPadding = if (actionPlaceable != null && dismissPlaceable == null) {
            horizontalActionEndPadding
        } else {
            endTextPadding
        }
        // Example: width 1000, start padding 48, icon 24 plus spacing 8, action 100 plus spacing
        // 16, no dismiss and action end margin 24 leave 1000 - 48 - 32 - 116 - 0 - 24 = 780. A
        // message whose intrinsic width is 800 therefore switches to two rows.
        val singleLineMessageMaxWidth = containerWidth - startTextPadding - iconNodeWidth - actionNodeWidth - dismissNodeWidth - actionPlaceableEndPadding

        val needsVerticalLayout = visuals.message.contains('\n') || textPlaceable.maxIntrinsicWidth(Constraints.Infinity) > singleLineMessageMaxWidth

        // The state is written only when the mode actually changes, so readers see a new value
        // only on a flip.
        if (needsVerticalLayout != isVertical.value) {
            isVertical.value = needsVerticalLayout
        }

        return if (!needsVerticalLayout) {
            // 除非是多行文本，否则同一水平轴上的控件垂直居中
            // 这里计算出的是给文本留出的宽度
            val textMaxWidth = containerWidth - startTextPadding - iconNodeWidth - actionNodeWidth - dismissNodeWidth - actionPlaceableEndPadding

            // The message is capped to the width left beside the other nodes; coerceAtLeast(0)
            // avoids a negative max.
            val textPlaceableLooseConstraints = textPlaceable.measure(Constraints(maxWidth = textMaxWidth.coerceAtLeast(0)))

            val iconVerticalMargin = SnackbarIconVerticalMargin.roundToPx()
            val textNodeHeight = textPlaceableLooseConstraints.height + verticalTextPadding + bottomTextPadding

            val iconNodeHeight = if (iconPlaceableLooseConstraints != null) iconPlaceableLooseConstraints.height + iconVerticalMargin * 2 else 0
            val dismissNodeHeight = if (dismissPlaceableLooseConstraints != null) verticalTextPadding + dismissPlaceableLooseConstraints.height + bottomTextPadding else 0

            val actionNodeHeight = if (actionPlaceableLooseWidthConstraints != null) verticalTextPadding + actionPlaceableLooseWidthConstraints.height + bottomTextPadding else 0

            // The row is as tall as its tallest node. The icon counts its own vertical margin on
            // both sides, while the text, action and dismiss count the inside top and bottom
            // padding.
            val nodeHeight = maxOf(textNodeHeight, iconNodeHeight, actionNodeHeight, dismissNodeHeight)

            val requiredWidth = startTextPadding + iconNodeWidth + textPlaceableLooseConstraints.width + actionNodeWidth + dismissNodeWidth + actionPlaceableEndPadding

            val containerHeight = nodeHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
            // A bounded container is filled completely, and an unbounded one shrinks to the summed
            // node widths. Either result is clamped between minWidth and the container width.
            val containerWidth2 = (if (constraints.hasBoundedWidth) containerWidth else requiredWidth) .coerceIn(constraints.minWidth, containerWidth)

            layout(containerWidth2, containerHeight) {
                var iconStartX = startTextPadding

                if (iconPlaceableLooseConstraints != null) {
                    iconPlaceableLooseConstraints.placeRelative(
                        iconStartX,
                        (containerHeight - iconPlaceableLooseConstraints.height) / 2,
                    )
                    iconStartX += iconNodeWidth
                }

                textPlaceableLooseConstraints.placeRelative(
                    iconStartX,
                    (containerHeight - textPlaceableLooseConstraints.height) / 2,
                )

                // Right-side nodes are placed from the end inward: the dismiss sits against the
                // end padding, then the action sits directly before it, or at the end padding when
                // there is no dismiss.
                var dismissStartX = containerWidth2 - (actionPlaceableEndPadding)
                if (dismissPlaceableLooseConstraints != null) {
                    dismissStartX -= dismissPlaceableLooseConstraints.width
                    dismissPlaceableLooseConstraints.placeRelative(
                        dismissStartX,
                        (containerHeight - dismissPlaceableLooseConstraints.height) / 2,
                    )
                }

                if (actionPlaceableLooseWidthConstraints != null) {
                    val actionPosX = dismissStartX - actionPlaceableLooseWidthConstraints.width
                    val actionPosY = (containerHeight - actionPlaceableLooseWidthConstraints.height) / 2
                    actionPlaceableLooseWidthConstraints.placeRelative(actionPosX, actionPosY)
                }
            }
        } else {
            // 除非是多行文本，否则同一水平轴上的控件垂直居中
            val verticalMessageTopPadding = SnackbarVerticalTopMargin.roundToPx()
            // The action is left out of this width because it moves to its own row, so the message
            // may use the space the action held.
            val mainTextMaxWidth = (containerWidth - startTextPadding - iconNodeWidth - dismissNodeWidth - endTextPadding).coerceAtLeast(0)

            //测量出文本本身实际占据的高度
            val messagePlaceable = textPlaceable.measure(Constraints(maxWidth = mainTextMaxWidth))

            //文本、Icon 与 Dismiss 所在行的高度
            val combinedContentHeight = maxOf(
                messagePlaceable.height,
                iconPlaceableLooseConstraints?.height ?: 0,
                dismissPlaceableLooseConstraints?.height ?: 0,
            )

            // Action 的 'y' 坐标：位于文本下方，间隔固定间距。
            val spacingBasedActionY = verticalMessageTopPadding + combinedContentHeight + SnackbarVerticalActionSpacing.roundToPx()

            // 主内容行加上顶部与底部 padding 所需的最小高度。
            val minHeightBasedActionY = verticalMessageTopPadding + combinedContentHeight + bottomTextPadding

            // Example: top margin 20, content row 40, action spacing 8, action height 36, bottom
            // margin 12 and bottom padding 16 give action y 68 and a height of max(116, 76) = 116;
            // without an action the height is 76. The result is then clamped to the incoming
            // height constraints.
            val height = if (actionPlaceableLooseWidthConstraints != null) {
                val actionFinalLayoutY = spacingBasedActionY
                val totalHeightForActionLayout = actionFinalLayoutY + actionPlaceableLooseWidthConstraints.height + SnackbarVerticalActionBottomMargin.roundToPx()

                // 最终高度必须能容纳使用这种布局的所有元素。
                // 这确保了高度足以容纳内置间距结构或结构的最小高度。
                maxOf(totalHeightForActionLayout, minHeightBasedActionY)
            } else {
                // 如果没有 action 按钮，高度就是主内容高度加上顶部和底部的 padding。
                minHeightBasedActionY
            }.coerceIn(constraints.minHeight, constraints.maxHeight)

            // 查找此布局所需的最小宽度。
            val baseRequiredWidth = startTextPadding + iconNodeWidth + messagePlaceable.width + dismissNodeWidth + endTextPadding
            // The action row needs the start padding, the action width and the action's end
            // margin, so the final width is taken from the wider of the two rows.
            val actionRequiredWidth = if (actionPlaceableLooseWidthConstraints != null) {
                // Action 按钮本身所需的宽度加上其侧边的 padding。
                startTextPadding + actionPlaceableLooseWidthConstraints.width + horizontalActionEndPadding
            } else {
                0
            }
            val requiredWidth = maxOf(baseRequiredWidth, actionRequiredWidth)

            // 将求得的最终宽度限制在允许的范围内。
            val width = (if (constraints.hasBoundedWidth) containerWidth else requiredWidth).coerceIn(constraints.minWidth, containerWidth)

            layout(width, height) {
                var leadingContentStartX = startTextPadding

                // 将 Icon 放置在其预留的空间内。
                iconPlaceableLooseConstraints?.let {
                    // The icon, message and dismiss are each centred within the content row, which
                    // begins below the top margin.
                    val verticalPadding = (combinedContentHeight - it.height) / 2
                    it.placeRelative(leadingContentStartX, verticalMessageTopPadding + verticalPadding)
                    leadingContentStartX += iconNodeWidth
                }

                // 文本紧随其后。
                val messagePlaceableY = verticalMessageTopPadding
                messagePlaceable.placeRelative(leadingContentStartX, messagePlaceableY + (combinedContentHeight - messagePlaceable.height) / 2)

                // 将 Dismiss 文本按钮放置在预留区域的最右侧。
                dismissPlaceableLooseConstraints?.let {
                    // The dismiss is positioned from the layout's own width, so it stays at the
                    // end even when the message is narrower than its space.
                    val horizontalDismissX = width - endTextPadding - it.width
                    it.placeRelative(horizontalDismissX, messagePlaceableY + (combinedContentHeight - it.height) / 2)
                }

                // 最后，将 Action 按钮放置在文本下方按间距计算出的 y 坐标。
                actionPlaceableLooseWidthConstraints?.let {
                    // The action is end-aligned on its own row at spacingBasedActionY, independent
                    // of the icon's position above it.
                    val horizontalActionX = width - horizontalActionEndPadding - it.width

                    val finalActionY = spacingBasedActionY

                    it.placeRelative(horizontalActionX, finalActionY)
                }
            }
        }
    }
}
