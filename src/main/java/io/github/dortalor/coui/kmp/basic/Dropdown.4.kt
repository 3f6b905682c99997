package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 下拉分组标题
 *
 * @param text 标题内容。
 * @param modifier 修饰符。
 * @param color 文字颜色。
 */
@Composable
fun DropdownHeaderItem(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.dropdownColors().headerColor
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = DropdownDefaults.insideHorizontalPadding,
                top = DropdownDefaults.popupHeaderTopPadding,
                end = DropdownDefaults.insideHorizontalPadding,
                bottom = DropdownDefaults.middleVerticalPadding
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        // Long titles are cut to headerMaxLines and end with an ellipsis rather than growing the
        // header.
        Text(
            text = text,
            color = color,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = DropdownDefaults.headerMaxLines,
            style = COUITheme.textStyles.bodyXS
        )
    }
}

/**
 * 下拉分组分隔线
 *
 * @param modifier 修饰符。
 * @param color 分隔线颜色。
 */
@Composable
fun DropdownGroupDivider(
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.popupGroupDividerColor
) {
    // The box height sets the space the divider takes up. The drawn line uses its own, separate
    // thickness inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(DropdownDefaults.popupGroupDividerThickness)
            .drawBehind {
                // Thin line centered vertically, inset horizontally by the margin on both sides
                val inset = DropdownDefaults.popupGroupDividerMargin.toPx()
                val line = DropdownDefaults.popupGroupDividerLineThickness.toPx()
                // Width is clamped at zero so that a margin wider than half the box draws nothing
                // instead of a negative size. For example, a 2px line in an 8px-high box starts
                // 3px from the top.
                drawRect(
                    color = color,
                    topLeft = Offset(inset, (size.height - line) / 2f),
                    size = Size((size.width - 2f * inset).coerceAtLeast(0f), line)
                )
            }
    )
}
