/*
 * Supplies shared default values for cards: a corner radius from the theme's round-corner scale,
 * zero inner padding, and shadow settings. shadow() packs these defaults, or any overrides, into a
 * CardShadow. defaultColors() reads theme colors during composition and caches the CardColors it
 * builds.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object CardDefaults {

    val cornerRadius: Dp = COUIRoundCorner.Normal.XL

    /**
     * Zero on every side, so card content reaches the card edges unless a caller passes its own
     * padding.
     */
    val insideMargin: PaddingValues = PaddingValues(0.dp)

    // 默认阴影配置
    val shadowSize: Dp = 12.dp
    val shadowColor: Color = Color.Black
    val shadowOffset: Dp = 2.dp

    /**
     * 创建阴影配置的工厂函数
     */
    fun shadow(
        size: Dp = shadowSize,
        color: Color = shadowColor,
        offset: Dp = shadowOffset,
        angle: Int = 0,
        hideLeft: Boolean = false,
        hideTop: Boolean = false,
        hideRight: Boolean = false,
        hideBottom: Boolean = false
    ): CardShadow {
        return CardShadow(size, color, offset, angle, hideLeft, hideTop, hideRight, hideBottom)
    }

    /**
     * 默认的卡片颜色配置。
     * 背景: cardBackground
     * 内容: labelPrimary
     * 点击高亮: cardPressed
     */
    @Composable
    fun defaultColors(
        color: Color = COUITheme.colorScheme.cardBackground,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        pressedColor: Color = COUITheme.colorScheme.cardPressed
    ): CardColors {
        // Keyed on all three colors, so recompositions reuse one CardColors until any color
        // changes.
        return remember(color, contentColor, pressedColor) {
            CardColors(color, contentColor, pressedColor)
        }
    }
}
