package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp

// 缓动曲线
private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

// 折叠高度默认值
private val PanelPeekHeight = 82.dp

// 上拉最大偏移
private val PullUpMaxOffset = 28.dp

// 上拉阻尼
private const val PullUpFriction = 0.2f

// 关闭速度阈值
private const val HideVelocityThreshold = 500f

// 磁吸阈值
private const val HideThreshold = 0.5f

// 半展开比例
internal const val HalfExpandedRatio = 0.5f

// 动画参数
internal const val SettleResponse = 0.4f
internal const val CenterShowResponse = 0.25f
internal const val CenterHideAlphaResponse = 0.18f
private const val CenterScaleStart = 0.8f

// 嵌套滚动释放阈值（向下把手抽离）
private val MinFlingVelocity = 50.dp
private const val NestedFastStepPx = 100f

// 抖手相关阈值
internal const val ShakeHandVelocity = 100f
internal const val ShakeHandFactor = 0.4f

// 关闭确认帧数与测量超时
internal const val DismissConfirmFrames = 2
internal const val SheetMeasureTimeoutMillis = 400L

// 上拉回弹的 spring 配置
internal val PullUpReboundSpring = spring<Float>(
    dampingRatio = 0.69f,
    stiffness = 979f,
)

// 大屏相关常量
private val LargeScreenMinPaddingTop = 40.dp
private val LargeScreenMaxHeightSw600 = 800.dp // 大屏模式下最大高度
private val LargeScreenMaxHeight = 2000.dp // 非大屏模式下最大高度

// 标题与内边距相关常量
private val TitleRowMinHeight = 52.dp

private val TitleRowPaddingStart = 8.dp

private val TitleRowPaddingEnd = 11.dp

private val TitlePaddingVertical = 12.dp

// 拖拽手柄相关常量
internal val DragHandleMarginTop = 4.dp

internal val DragHandleLayoutHeight = 12.dp

/**
 * 8dp of padding plus the 4dp bar add up to the 12dp handle layout height.
 */
private val DragHandleBarPaddingTop = 8.dp

private val DragHandleBarWidth = 36.dp

private val DragHandleBarHeight = 4.dp

/**
 * Half of the 4dp bar height, so both bar ends come out fully rounded.
 */
private val DragHandleBarCornerRadius = 2.dp

/**
 * At 70dp, the press area is almost twice the 36dp bar width.
 */
internal val DragHandlePressWidth = 70.dp

private val DragHandlePressHeight = 20.dp

private val DragHandlePressCornerRadius = 16.dp
