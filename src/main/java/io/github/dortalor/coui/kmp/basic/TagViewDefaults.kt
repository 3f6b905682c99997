/*
 * Supplies default sizes, shape and colors for a tag view. The shape is built from cornerRadius,
 * and tagViewColors remembers a TagViewColors that uses the theme primary, white and transparent
 * unless the caller overrides them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * shape is created once, when the object is first accessed, with 4.dp corners on every side.
 */
object TagViewDefaults {

    /** 默认圆角 */
    val cornerRadius = 4.dp

    /** 默认形状 */
    val shape: Shape = RoundedCornerShape(cornerRadius)

    /** 默认描边宽度 */
    val strokeWidth = 0.dp

    /** 默认文字尺寸 */
    val textSize = 10.dp

    /** 默认内部边距（左右） */
    val insideMargin = PaddingValues(horizontal = 3.dp)

    /** 左侧图标宽度 */
    val leadingIconWidth = 5.dp

    /** 左侧图标高度 */
    val leadingIconHeight = 10.dp

    /**
     * 创建并记忆 TagViewColors 的预设实例。
     */
    @Composable
    fun tagViewColors(
        containerColor: Color = COUITheme.colorScheme.primary,
        contentColor: Color = Color.White,
        strokeColor: Color = Color.Transparent
    ): TagViewColors = remember(containerColor, contentColor,strokeColor) {
        // The instance is rebuilt only when one of the three color keys changes; the default
        // container reads the COUITheme primary color, so a theme switch yields a new instance.
        TagViewColors(
            containerColor = containerColor,
            contentColor = contentColor,
            strokeColor = strokeColor
        )
    }
}
