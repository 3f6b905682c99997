package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import kotlin.math.roundToInt

/**
 * 搜索栏输入框的装饰内容：胶囊背景与折叠/展开布局、提示文字或 hints 轮播，以及输入字段本身。
 */
@Composable
private fun InputFieldImpl(
    collapse: SearchBarCollapseGeometry?,
    capsuleInfo: SearchBarCapsuleInfo?,
    collapsePercent: Float,
    capsuleMaterial: Boolean,
    quickDeleteDown: Array<PointerId?>,
    expandMotion: SearchBarIconExpand?,
    iconExpandFullWidth: IntArray,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    iconExpand: SearchBarIconExpand?,
    colors: SearchBarColors,
    capsuleShape: Shape,
    innerButtonPressed: MutableState<Boolean>,
    leadingIcon: @Composable () -> Unit,
    editFrameOverflow: IntArray,
    trailingIcons: @Composable () -> Unit,
    textStyle: TextStyle,
    hints: List<String>,
    labelText: String,
    hintColor: Color,
    query: String,
    hintGroupRepeats: Int,
    onHintIndexChanged: (Int) -> Unit,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .then(
                if (collapse != null) {
                    Modifier
                        .height(collapse.capsuleHeight)
                        .layout { measurable, constraints ->
                            val refH = capsuleInfo?.horizontalPaddingPx ?: -1
                            // A negative refH means no capsule padding is known, so the fixed
                            // extra width from the collapse geometry is used instead.
                            val extraPx = if (refH >= 0) {
                                (refH * searchBarCollapseWidening(collapsePercent)).roundToInt()
                            } else {
                                collapse.extraHorizontalWidth.roundToPx()
                            }
                            // The child is measured up to 2 * extraPx wider but reports its own
                            // width minus that, so the parent sees the original size. Placing it
                            // at -extraPx spreads the widening evenly. For example, with extraPx 8
                            // and maxWidth 300, the child is measured up to 316, reports 300 and
                            // is drawn from -8 to 308.
                            val placeable = measurable.measure(
                                constraints.offset(horizontal = extraPx * 2)
                            )
                            val width = placeable.width - extraPx * 2
                            layout(width, placeable.height) {
                                placeable.place(-extraPx, 0)
                            }
                        }
                } else {
                    Modifier
                }
            )
            .then(
                if (capsuleMaterial) Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            // This runs on the Main pass without consuming anything. When every
                            // pointer in the event is one held in quickDeleteDown, the
                            // inner-button press flag is cleared so the panel feedback can resume.
                            if (event.changes.all { it.id in quickDeleteDown }) {
                                innerButtonPressed.value = false
                            }
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (expandMotion != null) {
                    Modifier.layout { measurable, constraints ->
                        val full = constraints.maxWidth
                        // The outer width is stored before the inner layout further down the chain
                        // reads it, because this measure call drives that one.
                        iconExpandFullWidth[0] = full
                        // With unbounded width there is nothing to pin against, so the capsule
                        // keeps the full width.
                        val w = if (constraints.hasBoundedWidth) {
                            val pinned = iconExpandCapsuleWidth(
                                capsuleHeightPx = SearchBarDefaults.inputFieldMinHeight.toPx(),
                                fullContentWidthPx = full,
                                progress = expandMotion.progress(),
                            )
                            // Clamped at 0 because a negative measure width is not allowed.
                            pinned.roundToInt().coerceAtLeast(0)
                        } else {
                            full
                        }
                        // The capsule is measured at the pinned width w, but the node reports the
                        // full width so surrounding layout stays fixed during the expand motion.
                        val placeable = measurable.measure(constraints.copy(minWidth = w, maxWidth = w))
                        layout(full, placeable.height) {
                            placeable.placeRelative(0, 0)
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (capsuleMaterial) {
                    with(COUIMaterialEffect) {
                        // The press and drag feedback stays off while an inner button is pressed
                        // or until the icon expansion reaches progress 1.
                        Modifier.materialPanel(
                            interactionSource = interactionSource,
                            cornerRadius = COUIRoundCorner.full,
                            dragPush = enabled,
                            isFingerMovingProvider = {
                                enabled && !innerButtonPressed.value &&
                                    (iconExpand == null || iconExpand.progress() >= 1f)
                            },
                            isTouchingProvider = {
                                !innerButtonPressed.value &&
                                    (iconExpand == null || iconExpand.progress() >= 1f)
                            },
                        )
                    }
                } else {
                    // Without the material panel, the collapse capsule colour takes precedence
                    // over the default background.
                    Modifier.background(
                        collapse?.capsuleColor ?: colors.backgroundColor,
                        capsuleShape,
                    )
                }
            )
            .then(
                if (expandMotion != null) {
                    // 内层：折叠动画期间用真实满宽展示，避免内容跟随胶囊瘦身
                    Modifier
                        .clipToBounds()
                        .layout { measurable, constraints ->
                            val fullPx = iconExpandFullWidth[0]
                            // The content is measured at the full width recorded by the outer
                            // layout, so it does not reflow while the capsule narrows. Because it
                            // reports only constraints.maxWidth, clipToBounds trims the overhang.
                            // fullPx of 0 means no width was recorded, so the incoming constraints
                            // are used.
                            val placeable = if (constraints.hasBoundedWidth && fullPx > 0) {
                                measurable.measure(constraints.copy(minWidth = fullPx, maxWidth = fullPx))
                            } else {
                                measurable.measure(constraints)
                            }
                            layout(constraints.maxWidth, placeable.height) {
                                placeable.placeRelative(0, 0)
                            }
                        }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (collapse != null) {
                        Modifier.graphicsLayer { alpha = collapse.contentAlpha }
                    } else {
                        Modifier
                    }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            leadingIcon()

            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = SearchBarDefaults.editTextEndGap)
                    .then(
                        if (capsuleInfo == null) {
                            Modifier
                        } else {
                            Modifier.searchBarEditFrame(capsuleInfo, editFrameOverflow)
                        }
                    )
                    .heightIn(min = SearchBarDefaults.inputFieldMinHeight)
                    .then(
                        if (expandMotion != null) {
                            Modifier.graphicsLayer {
                                // Alpha must stay within 0..1, so out-of-range progress is
                                // clamped.
                                alpha = expandMotion.progress().coerceIn(0f, 1f)
                            }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.CenterStart
            ) {
                // 默认字号兜底，其余样式由 textStyle 覆盖
                val mergedTextStyle = remember(textStyle) {
                    val defaultStyle = TextStyle(fontSize = SearchBarDefaults.inputFieldFontSize)
                    // Any field set in textStyle overrides the default, so the default font size
                    // applies only when textStyle leaves it unspecified.
                    defaultStyle.merge(textStyle)
                }

                // 无 hints 时显示单行标签，否则显示 hints 轮播
                if (hints.isEmpty()) {
                    Text(
                        text = labelText,
                        color = hintColor,
                        style = mergedTextStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // The placeholder shows only while the query is empty. Rotation stops once the
                    // bar is fully collapsed (collapsePercent >= 1).
                    SearchBarHintCarousel(
                        hints = hints,
                        placeholderVisible = query.isEmpty(),
                        animationsEnabled = collapsePercent < 1f,
                        hintGroupRepeats = hintGroupRepeats,
                        textStyle = mergedTextStyle,
                        color = hintColor,
                        onIndexChanged = onHintIndexChanged,
                        modifier = Modifier.matchParentSize(),
                    )
                }
                // 输入字段绘制在提示文字之上
                innerTextField()
            }

            trailingIcons()
        }
    }
}
