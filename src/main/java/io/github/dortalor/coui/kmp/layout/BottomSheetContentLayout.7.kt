package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.launch

// ── 拖拽手柄 ─────────────────────────────────────────────────────────────────

private val DragHandleMarginTop = BottomSheetDefaults.dragHandleTouchHeight

private val DragHandleLayoutHeight = BottomSheetDefaults.dragHandleShownHeight

private val DragHandleBarPaddingTop: Dp = BottomSheetDefaults.dragHandleTouchHeight

private val DragHandleBarWidth = BottomSheetDefaults.dragHandleWidth

private val DragHandleBarHeight = 5.dp

private val DragHandleBarCornerRadius = 100.dp

private val DragHandlePressWidth = BottomSheetDefaults.dragHandleTouchWidth

private val DragHandlePressHeight = BottomSheetDefaults.dragHandleTouchHeight

private val DragHandlePressCornerRadius = BottomSheetDefaults.dragHandleTouchCornerRadius

/**
 * 拖拽手柄区域，独立管理按压动画 [Animatable]：
 *   - 按下时高亮渐显，手指抬起或取消后渐隐
 *   - 高亮带与手柄线条均在 [drawBehind] 中绘制
 */
@Composable
private fun DragHandleArea(dragHandleColor: Color) {
    val coroutineScope = rememberCoroutineScope()
    val fillAlpha = remember { Animatable(0f) }
    val dragHandleTouchColor = COUITheme.colorScheme.press

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BottomSheetDefaults.dragHandleShownHeight)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                // 不消耗事件
                awaitEachGesture {
                    // requireUnconsumed = false lets the highlight still appear when another
                    // handler has already consumed the down. Nothing here consumes events, so
                    // sheet dragging still receives them.
                    awaitFirstDown(requireUnconsumed = false)
                    // Launched rather than awaited: animateTo suspends until the spring settles,
                    // which would delay waitForUpOrCancellation. A new animateTo cancels the
                    // running one, so an early release fades out from the current value.
                    coroutineScope.launch {
                        fillAlpha.animateTo(1f, spring(dampingRatio = Spring.DampingRatioNoBouncy))
                    }
                    waitForUpOrCancellation()
                    coroutineScope.launch {
                        fillAlpha.animateTo(0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                    }
                }
            }
            .drawBehind {
                // 高亮带与手柄线条共用同一套坐标（Y 从 DragHandleMarginTop 起算）
                val handleTop = DragHandleMarginTop.toPx()
                val fillW = DragHandlePressWidth.toPx()
                // Centres the band. For example, a 360 px width with a 60 px band gives left =
                // 150.
                val fillLeft = (size.width - fillW) / 2f
                // Reading the value inside drawBehind redraws only this layer on each frame, with
                // no recomposition.
                val alpha = fillAlpha.value

                if (alpha > 0f) {
                    val corner = DragHandlePressCornerRadius.toPx()

                    // 裁剪到占位区，防止高亮带超出占位区边界
                    val clipH = DragHandleLayoutHeight.toPx()
                    clipRect(left = fillLeft, top = handleTop, right = fillLeft + fillW, bottom = handleTop + clipH) {
                        // Scales the theme press colour's own alpha, so full press equals the
                        // theme colour.
                        drawRoundRect(
                            color = dragHandleTouchColor.copy(alpha = dragHandleTouchColor.alpha * alpha),
                            topLeft = Offset(fillLeft, handleTop),
                            size = Size(fillW, DragHandlePressHeight.toPx()),
                            cornerRadius = CornerRadius(corner),
                        )
                    }
                }
                val handleW = DragHandleBarWidth.toPx()
                val handleH = DragHandleBarHeight.toPx()
                val handleCr = DragHandleBarCornerRadius.toPx()
                val handleLeft = (size.width - handleW) / 2f
                // Margin and padding both use dragHandleTouchHeight, so the bar sits two touch
                // heights below the Box top.
                val handleBarTop = handleTop + DragHandleBarPaddingTop.toPx()
                drawRoundRect(
                    color = dragHandleColor,
                    topLeft = Offset(handleLeft, handleBarTop),
                    size = Size(handleW, handleH),
                    cornerRadius = CornerRadius(handleCr),
                )
            },
    )
}
