/*
 * Supplies default sizes, the key list and the colour set for the alphabet index bar. Keys holds
 * the 26 letters A to Z followed by "#", 27 entries in all, while CollectKey is a separate fixed
 * key that is not in Keys. alphabetIndexBarColors reads its defaults from COUITheme.colorScheme,
 * so it must be called during composition, and it packs the five colours into one
 * AlphabetIndexBarColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * [AlphabetIndexBar] 默认值。
 */
public object AlphabetIndexBarDefaults {
    /**
     * 收藏分组固定键。
     */
    public val CollectKey: String = "*"

    /**
     * 字母索引栏默认按键集合。
     */
    public val Keys: List<String> = ('A'..'Z').map { it.toString() } + "#"

    /**
     * 默认总宽度。
     */
    public val Width: Dp = 39.dp

    /**
     * 默认每行高度。
     */
    public val RowHeight: Dp = 16.dp

    /**
     * 默认上下内边距。
     */
    public val VerticalPadding: Dp = 16.dp

    /**
     * 收藏键图标尺寸。
     */
    public val CollectIconSize: Dp = 12.dp

    /**
     * 字母键默认字号。
     */
    public val KeyTextSize: Dp = 12.dp

    /**
     * 中央选中字号。
     */
    public val DotTextSize: Dp = 20.dp

    /**
     * 中央气泡直径。
     */
    public val BubbleSize: Dp = 48.dp

    /**
     * 气泡与栏本体的间距。
     */
    public val BubbleGap: Dp = 8.5.dp

    /**
     * 默认字母索引栏颜色。
     */
    @Composable
    public fun alphabetIndexBarColors(
        keyColor: Color = COUITheme.colorScheme.labelSecondary,
        selectedKeyColor: Color = COUITheme.colorScheme.primaryTextOnPopup,
        dotColor: Color = COUITheme.colorScheme.dragHandle,
        bubbleColor: Color = COUITheme.colorScheme.backgroundTop,
        bubbleContentColor: Color = COUITheme.colorScheme.labelPrimary,
    ): AlphabetIndexBarColors = remember(
        keyColor,
        selectedKeyColor,
        dotColor,
        bubbleColor,
        bubbleContentColor,
    ) {
        // All five colours are remember keys, so the same instance comes back across
        // recompositions until any one of them changes, including a default that changes with the
        // theme.
        AlphabetIndexBarColors(
            keyColor = keyColor,
            selectedKeyColor = selectedKeyColor,
            dotColor = dotColor,
            bubbleColor = bubbleColor,
            bubbleContentColor = bubbleContentColor,
        )
    }
}
