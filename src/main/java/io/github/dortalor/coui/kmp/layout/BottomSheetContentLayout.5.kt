package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner

@Composable
private fun BottomSheetColumn(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    centered: Boolean,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enableNestedScroll: Boolean,
    panel: BottomSheetPanelState,
    nestedScrollConnection: NestedScrollConnection,
    onDrag: (Float) -> Unit,
    onDragStarted: () -> Unit,
    onDragStopped: (Float) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    materialStroke: Boolean = false,
    content: @Composable () -> Unit,
) {
    val windowSize = LocalWindowInfo.current.containerDpSize
    val effectiveMaxWidth = remember(windowSize, sheetMaxWidth) {
        // The width is the smallest of the caller's limit, the window-based panel limit and the
        // default panel cap.
        minOf(sheetMaxWidth, couiPanelMaxWidth(windowSize), BottomSheetDefaults.panelMaxWidth)
    }
    // A centered panel gets the large-screen height limit; an uncentered sheet may reach from the
    // top inset to the window bottom.
    val maxHeight = if (centered) {
        largeScreenPanelMaxHeight(windowSize, topInset)
    } else {
        windowSize.height - topInset
    }

    // Only a centered panel rounds its bottom corners, because an uncentered sheet sits on the
    // window's bottom edge.
    val bottomCornerRadius = if (centered) cornerRadius else 0.dp
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragStarted by rememberUpdatedState(onDragStarted)
    val currentOnDragStopped by rememberUpdatedState(onDragStopped)
    // The state is remembered once, so it reads the callbacks through rememberUpdatedState to
    // always call the latest lambdas without being rebuilt.
    val draggableState = rememberDraggableState { currentOnDrag(it) }

    val draggableModifier = modifier
        .pointerInput(Unit) {
            // Consume pointer events so they don't reach what lies behind the sheet
            awaitPointerEventScope {
                // This loop never returns on its own; it ends only when the pointerInput coroutine
                // is cancelled.
                while (true) {
                    val event = awaitPointerEvent()
                    for (change in event.changes) change.consume()
                }
            }
        }
        .then(if (enableNestedScroll) Modifier.nestedScroll(nestedScrollConnection) else Modifier)
        .draggable(
            state = draggableState,
            orientation = Orientation.Vertical,
            enabled = draggable,
            onDragStarted = { currentOnDragStarted() },
            onDragStopped = { currentOnDragStopped(it) }
        )
        .widthIn(max = effectiveMaxWidth)
        .fillMaxWidth()
        .then(
            if (showInMaxHeight) {
                Modifier.height(maxHeight)
            } else {
                // Without max height the sheet sizes to its content but never exceeds maxHeight.
                Modifier.wrapContentHeight().heightIn(max = maxHeight)
            }
        )
        .onSizeChanged { panel.heightPx.intValue = it.height }
        .then(if (defaultWindowInsetsPadding) Modifier.imePadding() else Modifier)
        .padding(horizontal = outsideMargin.width)
        .drawBehind {
            // Fill the area uncovered below the sheet while it is pulled up
            val spring = -panel.dragOffset.value
            // A negative dragOffset means the sheet is pulled above its resting place; zero or a
            // downward drag draws nothing.
            if (spring > 0f) {
                if (centered) {
                    // Together the two shapes fill from one radius above the bottom edge down to
                    // the dragged distance, with rounded lower corners. For example, a radius of
                    // 16px and a spring of 40px give a rect from height-16 to height+24 and a
                    // rounded rect from height+8 to height+40.
                    val radius = bottomCornerRadius.toPx()
                    // rect1
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - radius),
                        size = androidx.compose.ui.geometry.Size(size.width, spring)
                    )
                    // rect2
                    drawRoundRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height + spring - radius * 2),
                        size = androidx.compose.ui.geometry.Size(size.width, radius * 2),
                        cornerRadius = CornerRadius(radius)
                    )
                } else {
                    // Starts one pixel above the bottom edge and is one pixel taller, so the fill
                    // overlaps the sheet and no seam shows between them.
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - 1),
                        size = androidx.compose.ui.geometry.Size(size.width, spring + 1)
                    )
                }
            }
        }
        .squircleSurface(
            backgroundColor,
            cornerRadius, cornerRadius,
            bottomCornerRadius, bottomCornerRadius,
            COUIRoundCorner.Large.weight
        )
        .then(backgroundModifier)
        .materialStroke(
            light = MaterialStrokePresets.sheetLight,
            dark = MaterialStrokePresets.sheetDark,
            topEndRadius = cornerRadius,
            bottomEndRadius = bottomCornerRadius,
            materialStroke = materialStroke
        )
        .padding(horizontal = insideMargin.width)
        .padding(bottom = insideMargin.height)

    Column(
        modifier = draggableModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (showHeader) {
            // 拖拽手柄区域
            if (showDragHandle) {
                DragHandleArea(dragHandleColor = dragHandleColor)
            } else {
                // Keeps a gap at the top when the handle is hidden.
                Spacer(modifier = Modifier.height(BottomSheetDefaults.dragHandleHiddenHeight))
            }
        }

        if (title != null || startAction != null || endAction != null) {
            TitleAndActionsRow(
                text = title,
                startAction = startAction,
                endAction = endAction
            )
        }

        if (showInMaxHeight) {
            // With a fixed height, weight gives the content whatever space is left below the
            // header and title row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { content() }
        } else {
            content()
        }
    }
}
