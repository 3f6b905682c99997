package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Click handlers used by the single-item menu content.
private fun topMenuSingleContentItemClick(onItemClick: (String) -> Unit, item: CameraTopMenuItem) {
    onItemClick(item.key)
}

private fun topMenuSingleContentOptionClick(
    onOptionSelected: (String, String, Int) -> Unit,
    item: CameraTopMenuItem,
    row: CameraTopMenuOptionRow,
    index: Int,
) {
    onOptionSelected(item.key, row.key, index)
}

@Composable
private fun TopMenuGroupContent(
    item: CameraTopMenuItem,
    progress: () -> Float,
    contentAlpha: () -> Float,
    onOptionSelected: (String, String, Int) -> Unit,
    colors: CameraTopMenuColors,
) {
    // maxOf throws on an empty options list, so an item here needs at least one row. The floor of
    // 1 keeps the width division below defined when every row has zero options.
    val maxOptionCount = item.options.maxOf { it.options.size }.coerceAtLeast(1)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Read inside graphicsLayer so changing alpha or progress redraws the layer
                // without recomposing.
                alpha = contentAlpha()
                // Grows from 10% to full size as the menu opens.
                val scale = 0.1f + 0.9f * progress()
                scaleX = scale
                scaleY = scale
            }
            .padding(
                start = CameraTopMenuDefaults.panelPaddingStart,
                top = CameraTopMenuDefaults.panelPaddingVertical,
                end = CameraTopMenuDefaults.panelPaddingEnd,
                bottom = CameraTopMenuDefaults.panelPaddingVertical,
            ),
    ) {
        // Every row shares one column width, sized for the longest row, so options line up across
        // rows. Example: 300dp wide, 60dp title, 4 options gives 60dp each. Clamped to 0 when the
        // panel is narrower than the title column.
        val optionItemWidth = ((maxWidth - CameraTopMenuDefaults.titleWidth) / maxOptionCount)
            .coerceAtLeast(0.dp)
        Column {
            item.options.forEach { row ->
                Row(
                    modifier = Modifier.height(CameraTopMenuDefaults.panelRowHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A row without a title draws no spacer, so its options start at the left
                    // edge.
                    row.title?.let {
                        TopMenuTitle(
                            text = it,
                            textAlign = TextAlign.Start,
                            colors = colors,
                            modifier = Modifier.width(CameraTopMenuDefaults.titleWidth),
                        )
                    }
                    // Selection is by position; a selectedIndex outside the list highlights
                    // nothing.
                    row.options.forEachIndexed { index, text ->
                        TopMenuOption(
                            text = text,
                            selected = index == row.selectedIndex,
                            onClick = {
                                onOptionSelected(item.key, row.key, index)
                            },
                            colors = colors,
                            modifier = Modifier
                                .width(optionItemWidth)
                                .height(CameraTopMenuDefaults.itemSize),
                        )
                    }
                }
            }
        }
    }
}
