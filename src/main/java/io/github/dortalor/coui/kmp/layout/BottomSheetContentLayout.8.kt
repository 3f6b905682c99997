package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

// 标题文字的纵向内边距
private val TitlePaddingVertical = 12.dp
// 标题行左右两侧的内边距
private val TitleRowPaddingStart = 16.dp
/**
 * Content width is the parent width minus 32dp, so 360dp leaves 328dp.
 */
private val TitleRowPaddingEnd = 16.dp

// 标题行的最小高度
private val TitleRowMinHeight = 0.dp

/**
 * 自定义布局：标题与按钮栏。
 *
 * 布局逻辑：
 * 1. 容器宽度填满父容器。
 * 2. 内容区域左侧和右侧有内边距。
 * 3. 子项依次为左按钮、右按钮和标题，由测量策略负责摆放。
 */
@Composable
private fun TitleAndActionsRow(
    title: String?,
    startAction: @Composable (() -> Unit)?,
    endAction: @Composable (() -> Unit)?,
) {

    // The measure policy always receives exactly three children in this order: start action, end
    // action, title. Reordering them changes which one it treats as which.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                // The Box is emitted even when the action is null, so the child count and
                // positions stay fixed.
                startAction?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                endAction?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                // A null title leaves an empty third Box rather than dropping it.
                if (title != null) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .padding(vertical = TitlePaddingVertical),
                        color = COUITheme.colorScheme.labelPrimary,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = COUITheme.textStyles.headlineS // 标题文本样式：Headline S
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TitleRowMinHeight)
            .padding(start = TitleRowPaddingStart, end = TitleRowPaddingEnd),
        measurePolicy = remember { TitleAndActionsRowMeasurePolicy }
    )
}
