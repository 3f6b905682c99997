/*
 * Lays out a main slot and a trailing slot in one row, with trailing pinned to the end edge, and
 * adds helpers for a divider and end padding taken from WithDividerDefaults. The measure policy
 * sizes trailing from its max intrinsic width, gives main the remaining width, and then forces
 * trailing to main's height, so main alone sets the row height.
 */
package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import io.github.dortalor.coui.kmp.basic.VerticalDivider

private const val MAIN_ID = "main"
private const val TRAILING_ID = "trailing"

/**
 * 内部布局组件：将“主内容”与“附加项”并排摆放，附加项位于末端。
 */
@Composable
internal fun WithDividerLayout(
    main: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    Layout(
        content = {
            Box(modifier = Modifier.layoutId(MAIN_ID)) { main() }
            Box(
                modifier = Modifier.layoutId(TRAILING_ID),
                propagateMinConstraints = true,
            ) { trailing() }
        },
        modifier = modifier,
        measurePolicy = remember {
            // A keyless remember is enough because the policy reads only the two constant ids, so
            // one instance serves every recomposition.
            MeasurePolicy { measurables, constraints ->
                val mainMeasurable = measurables.first { it.layoutId == MAIN_ID }
                // first throws if an id is missing; the content block above always emits both
                // boxes.
                val trailingMeasurable = measurables.first { it.layoutId == TRAILING_ID }

                // trailing 取无上限时的本征宽度，但不超过父约束的最大宽度。
                val actualTrailingWidth = trailingMeasurable.maxIntrinsicWidth(Int.MAX_VALUE)
                    .coerceAtMost(constraints.maxWidth)
                // 有界宽度时 main 只能使用扣除 trailing 后的剩余宽度；无界时不限制。
                val mainMaxWidth = if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - actualTrailingWidth).coerceAtLeast(0)
                } else {
                    Int.MAX_VALUE
                }

                // Example: with maxWidth 300 and a trailing intrinsic width of 80, main gets at
                // most 220. minWidth 0 lets main be narrower, and the height constraints pass
                // through unchanged.
                val mainPlaceable = mainMeasurable.measure(
                    constraints.copy(
                        minWidth = 0,
                        maxWidth = mainMaxWidth,
                    )
                )

                val finalHeight = mainPlaceable.height

                // trailing 以固定尺寸测量，高度与 main 保持一致。
                val trailingPlaceable = trailingMeasurable.measure(
                    Constraints.fixed(actualTrailingWidth, finalHeight)
                )

                // A bounded row fills the whole maxWidth, so trailing sits at the end; when
                // unbounded, a main width of 150 plus a trailing width of 80 gives 230.
                val width = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    mainPlaceable.width + actualTrailingWidth
                }

                layout(width, finalHeight) {
                    mainPlaceable.placeRelative(0, 0)
                    // placeRelative mirrors x in right-to-left layouts, which keeps trailing at
                    // the end edge.
                    trailingPlaceable.placeRelative(width - actualTrailingWidth, 0)
                }
            }
        },
    )
}

/**
 * 渲染分割线的独立组件
 */
@Composable
internal fun WithDividerSeparator(
    dividerColor: Color,
) {
    // Thickness, height and end margin all come from WithDividerDefaults; only the color varies
    // per call.
    VerticalDivider(
        modifier = Modifier
            .padding(end = WithDividerDefaults.dividerMarginEnd)
            .height(WithDividerDefaults.dividerHeight),
        thickness = WithDividerDefaults.dividerWidth,
        color = dividerColor,
    )
}

internal fun Modifier.withDividerTrailingPadding(): Modifier =
    this.padding(end = WithDividerDefaults.trailingPaddingEnd)
