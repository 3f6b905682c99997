package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout

// 向左偏移 extraWidth 放置输入框内容。
private fun Placeable.placeShiftedLeft(
    extraWidth: Int,
    scope: Placeable.PlacementScope,
) {
    with(scope) {
        // place ignores layout direction, so the left shift is not mirrored in right-to-left
        // layouts.
        this@placeShiftedLeft.place(
            x = -extraWidth,
            y = 0,
        )
    }
}

/**
 * 输入框锁定语义。
 *
 * - `enabled` 为 false 时锁定；
 * - 内部按钮按下期间锁定；
 * - 否则仅当 `interactive` 返回 false 时锁定。
 */
private fun inputFieldLocked(
    enabled: Boolean,
    iconExpand: SearchBarIconExpand?,
    innerButtonPressed: MutableState<Boolean>,
): Boolean {
    if (!enabled) return true
    if (inputFieldInnerButtonPressed(innerButtonPressed)) return true

    // A missing iconExpand or interactive lambda gives null here, which does not equal false, so
    // the field stays unlocked.
    return iconExpand?.interactive?.invoke() == false
}

/**
 * 输入框触点锁定语义。
 *
 * 内部按钮按下期间，或 `touchMotionEnabled` 返回 false 时锁定。
 */
private fun inputFieldTouchLocked(
    iconExpand: SearchBarIconExpand?,
    innerButtonPressed: MutableState<Boolean>,
): Boolean {
    if (inputFieldInnerButtonPressed(innerButtonPressed)) return true

    // A null iconExpand or touchMotionEnabled leaves touch unlocked.
    return iconExpand?.touchMotionEnabled?.invoke() == false
}

private fun Modifier.searchBarEditFrame(
    capsuleInfo: SearchBarCapsuleInfo,
    overflowWidth: IntArray,
): Modifier {
    return this
        .drawWithContent {
            // overflowWidth is written during layout and read here when drawing; clipRect's
            // default bounds hide content wider than the reported width.
            if (overflowWidth[0] > 0) {
                clipRect {
                    drawContent()
                }
            } else {
                drawContent()
            }
        }
        .layout { measurable, constraints ->
            val progress = capsuleInfo.stateProgress?.invoke()
            // Settled states (null, 0 or 1) and unbounded widths keep the incoming width; only an
            // in-between progress resizes the frame.
            val frameWidth = if (
                progress == null ||
                progress == 0f ||
                progress == 1f ||
                !constraints.hasBoundedWidth
            ) {
                constraints.maxWidth
            } else {
                searchBarEditFrameMeasureWidth(
                    constraints.maxWidth,
                    capsuleInfo.actionReachPx - capsuleInfo.outerReachPx,
                    progress,
                )
            }
            if (constraints.hasBoundedWidth && frameWidth != constraints.maxWidth) {
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = frameWidth,
                        maxWidth = frameWidth,
                    ),
                )
                // This records how far the content is wider than the slot, never below zero.
                overflowWidth[0] = (placeable.width - constraints.maxWidth)
                    .coerceAtLeast(0)

                layout(
                    width = constraints.maxWidth,
                    height = placeable.height,
                ) {
                    placeable.placeRelative(x = 0, y = 0)
                }
            } else {
                // Resetting this stops a stale overflow from an earlier pass from keeping the clip
                // on.
                overflowWidth[0] = 0
                val placeable = measurable.measure(constraints)
                layout(
                    width = placeable.width,
                    height = placeable.height,
                ) {
                    placeable.placeRelative(x = 0, y = 0)
                }
            }
        }
}

/**
 * 搜索框内部按钮槽。
 *
 * 固定为 `SearchBarDefaults.innerButtonSize`，按钮居中放置。
 */
@Composable
private fun SearchBarInnerButtonSlot(
    button: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.size(SearchBarDefaults.innerButtonSize),
        contentAlignment = Alignment.Center,
    ) {
        button()
    }
}
