/*
 * Holds fixed size and spacing constants for basic components, a height-based lookup for the start
 * action's vertical margin, and composable factories that build remembered BasicComponentColors.
 * The color factories use COUITheme tokens unless colors are passed explicitly.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 基础组件默认值集合。
 */
object BasicComponentDefaults {
    val MinHeight: Dp = 48.dp

    /**
     * 结构容器的内部间距：左右 16dp、上下 10dp。
     */
    val InsideMargin: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp)

    /**
     * 前置操作与标题列的目标间距。
     */
    val StartActionSpacing: Dp = 16.dp

    /**
     * 后置操作之间的水平间距。
     */
    val EndActionsSpacing: Dp = 16.dp

    /**
     * 低优先级后置操作和装饰区的最小占位宽度。
     */
    val EndLowPriorityMinWidth: Dp = 80.dp

    /**
     * 后置装饰之间的间距。
     */
    val EndDecorationSpacing: Dp = 4.dp

    /**
     * 后置图标的统一尺寸。
     */
    val EndIconSize: Dp = 16.dp

    /**
     * 前置徽点叠加到容器边缘时的统一内收距离。
     */
    val StartBadgeInset: Dp = 2.dp

    val StartActionMinTopMargin: Dp = 8.dp

    /**
     * Only the four listed heights get their own margins, and 24, 32 and 36 differ between
     * single-line and multi-line text. For example, heightDp 32 with lineCount 2 gives 16.dp,
     * while any unlisted height gives 14.dp.
     */
    fun startActionVerticalMargin(
        heightDp: Int,
        lineCount: Int,
    ): Dp {
        // A lineCount of 0, as when no text has been measured, counts as single-line.
        val singleLine = lineCount <= 1
        return when (heightDp) {
            24 -> if (singleLine) 12.dp else 20.dp
            32 -> if (singleLine) 10.dp else 16.dp
            36 -> if (singleLine) 12.dp else 14.dp
            50 -> 8.dp
            else -> 14.dp
        }
    }

    /**
     * 正常颜色与禁用颜色由调用方显式提供；默认值才读取当前 COUI token。
     */
    @Composable
    fun titleColor(
        color: Color = COUITheme.colorScheme.labelPrimary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): BasicComponentColors {
        // Keyed on both colors, so the same instance survives recomposition until either color
        // changes, including when theme defaults change.
        return remember(color, disabledColor) {
            BasicComponentColors(color = color, disabledColor = disabledColor)
        }
    }

    /**
     * 说明文本颜色，默认读取 labelSecondary 与 disabledNeutral。
     */
    @Composable
    fun summaryColor(
        color: Color = COUITheme.colorScheme.labelSecondary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): BasicComponentColors {
        return remember(color, disabledColor) {
            BasicComponentColors(color = color, disabledColor = disabledColor)
        }
    }
}
