/*
 * Collects fixed sizes, margins and a shared 483 ms open/close tween for the side pane layout. The
 * toggle button is a 48dp box that holds a 24dp icon, placed 45dp from the top and 12dp from the
 * start edge. isSplitMode needs both thresholds: a 700×400dp window is not split, because its
 * height is below 480dp.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/** [COUISidePaneLayout] 的默认值与关键动画参数。 */
object SidePaneLayoutDefaults {

    /** 开合动画缓动：cubic-bezier(0.3, 0, 0.1, 1)。 */
    val animationEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

    /** 开合动画时长（毫秒）。 */
    const val ANIMATION_DURATION_MILLIS = 483

    /** 开合动画规格：[ANIMATION_DURATION_MILLIS] 时长 + [animationEasing] 缓动。 */
    val AnimationSpec: AnimationSpec<Float> = tween<Float>(
        durationMillis = ANIMATION_DURATION_MILLIS,
        easing = animationEasing,
    )

    /** 侧栏面板宽度。 */
    val paneWidth: Dp = 224.dp

    /** 浮动开合钮尺寸，内含 [toggleIconGlyphSize] 的图标。 */
    val toggleIconSize: Dp = 48.dp

    /** 开合钮内图标的呈现尺寸。 */
    val toggleIconGlyphSize: Dp = 24.dp

    /** 开合钮距顶的距离。 */
    val toggleIconMarginTop: Dp = 45.dp

    /** 开合钮的水平起始边距。 */
    val toggleIconMarginStart: Dp = 12.dp

    /** 遮罩色：随主题切换。 */
    val maskColor: Color
        @Composable get() = COUITheme.colorScheme.mask

    /**
     * 是否为「分屏 / 扩展」宽屏态。
     *
     * 判据为窗口宽度 ≥ 600dp 且高度 ≥ 480dp。
     */
    fun isSplitMode(width: Dp, windowHeight: Dp): Boolean =
        width >= 600.dp && windowHeight >= 480.dp
}
