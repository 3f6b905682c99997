package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// 文本与按钮之间的间距。
private val TextToButtonGap = 8.dp

// 操作按钮与关闭按钮之间的间距。
private val ActionCloseGap = 12.dp

// 关闭按钮的末端边距。
private val CloseEndMargin = 12.dp

// 操作行的顶部边距。
private val ActionTopMargin = 8.dp

// 多操作布局的底部边距。
private val MultiActionBottomMargin = 12.dp

// 操作按钮的水平内边距。
private val ActionHorizontalPadding = 12.dp

// 操作按钮的最小尺寸。
private val ActionMinWidth = ButtonDefaults.MinWidthSmall
private val ActionMinHeight = ButtonDefaults.MinHeightSmall

// 圆形关闭按钮的半径。
private val CloseCircleRadius = 10.dp

// 关闭按钮“✕”标记的臂长与笔画粗细。
private val CloseCrossArm = 3.24.toFloat().dp
private val CloseCrossStrokeWidth = 1.745.toFloat().dp

// 跑马灯参数：起始位置、重复文本之间的间隔、边缘渐隐长度。
private val MarqueeStartLocation = 10.dp
private val MarqueeTextInterval = 80.dp
private val MarqueeFadingEdgeLength = 26.dp

// 展开 / 收起的时长。
private val ExpandCollapseDurationMillis = 250

// 圆角动画的时长。
private val CornerAnimDurationMillis = 300

// COUI 缓入缓出缓动。
private val COUIEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * COUI 风格的顶部提示条。[visible] 变化时以展开 / 收起动画显示或隐藏；
 * 完全收起且不可见时不绘制任何内容。空的 [title] 与 [actionText] 视同未设置。
 */
@Composable
fun TopTips(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    title: String? = null,
    startIcon: @Composable (() -> Unit)? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    marquee: Boolean = false,
    cornerRadius: Dp = Dp.Unspecified,
    colors: TopTipsColors = TopTipsDefaults.topTipsColors(),
) {
    // 展开 / 收起进度：1 = 展开，0 = 收起。
    val reveal = remember { Animatable(if (visible) 1f else 0f) }
    // Keyed on visible, so each change cancels the running animation and animates from the current
    // progress.
    LaunchedEffect(visible) {
        val target = if (visible) 1f else 0f
        // The initial value already matches visible, so the first launch starts no animation.
        if (reveal.value != target) {
            reveal.animateTo(
                target,
                animationSpec = tween(
                    ExpandCollapseDurationMillis,
                    easing = COUIEaseEasing,
                ),
            )
        }
    }
    // 不可见且进度已归零时不绘制任何内容。
    val collapsed by remember { derivedStateOf { reveal.value == 0f } }
    // Return only once hidden and fully collapsed, so a collapse keeps drawing until its animation
    // reaches 0; if visible turns true again, content draws even at 0.
    if (!visible && collapsed) return

    // Empty title and action text count as unset, the same as null.
    val titleText = title?.takeIf { it.isNotEmpty() }
    val action = actionText?.takeIf { it.isNotEmpty() }

    val titleTextStyle = TopTipsDefaults.titleTextStyle()
    val textStyle = TopTipsDefaults.textStyle()
    val actionTextStyle = TopTipsDefaults.actionTextStyle()

    // propagateMinConstraints passes the incoming minimum size to the content.
    BoxWithConstraints(modifier = modifier, propagateMinConstraints = true) {
        TopTipsContent(
            action,
            text,
            textStyle,
            titleText,
            titleTextStyle,
            startIcon,
            onClose,
            marquee,
            cornerRadius,
            onAction,
            colors,
            actionTextStyle,
            reveal,
            this)
    }
}
