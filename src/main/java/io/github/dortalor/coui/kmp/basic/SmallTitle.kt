/*
 * Renders a non-clickable group heading as a single Text. Color, padding and minimum height come
 * from SmallTitleDefaults unless overridden, and the type is the theme's bodyXS style at medium
 * weight.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * COUI 风格的小分组标题。
 *
 * 它是一个仅包含标题文本的基础块，无任何点击交互。
 * 样式默认根据 [COUITheme] 提供的 token 进行适配。
 *
 * @param text 要显示的标题文字。
 * @param modifier 修饰符。
 * @param textColor 标题文字颜色。
 * @param insideMargin 内部内边距，默认由 [SmallTitleDefaults.insideMargin] 提供。
 */
@Composable
public fun SmallTitle(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color = COUITheme.colorScheme.labelSecondary,
    insideMargin: PaddingValues = SmallTitleDefaults.insideMargin
) {
    // Padding comes before heightIn, so the 16.dp floor applies only inside the margin. With
    // default margins the title is at least 16 + 8 + 8 = 32.dp tall. wrapContentHeight then
    // centers shorter text vertically within that floor.
    Text(
        text = text,
        modifier = modifier
            .padding(insideMargin)
            .heightIn(min = SmallTitleDefaults.minHeight)
            .wrapContentHeight(),
        color = textColor,
        style = COUITheme.textStyles.bodyXS.copy(fontWeight = FontWeight.Medium)
    )
}
