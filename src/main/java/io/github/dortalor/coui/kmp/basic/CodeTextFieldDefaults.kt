package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 验证码输入框组件默认配置常量和颜色配置工厂
 */
object CodeTextFieldDefaults {
    /** 默认单元格数量 */
    val CellCount = 6

    /** 单元格尺寸 */
    val CellSize = DpSize(42.dp, 46.dp)

    /** 单元格圆角半径 */
    val CellCornerRadius = 8.dp

    /** 单元格间最小间距 */
    val MinCellSpacing = 4.dp

    /** 单元格间最大间距 */
    val MaxCellSpacing = 16.dp

    /** 单元格间默认间距 */
    val DefaultCellSpacing = 8.dp

    /** 容器水平边距 */
    val ContainerMarginHorizontal = 16.dp

    /** Size of a cell's digit; fixed whatever the system font scale. */
    val CellTextSize = 24.dp

    /** Line height of a cell's digit. */
    val CellLineHeight = 32.sp

    /** 单元格文本样式 */
    @Composable
    fun textStyle(): TextStyle {
        val baseStyle = COUITheme.textStyles.bodyXL
        val density = LocalDensity.current
        // Converting through density divides by font scale, so glyph size stays fixed whatever the
        // system font scale. For example, at font scale 1.5 the sp value is two-thirds of the
        // unscaled one.
        val sp = with(density) { CellTextSize.toSp() }

        // Keyed on style and size, so the copy is rebuilt only when the theme text style, density
        // or font scale changes.
        return remember(baseStyle, sp) {
            baseStyle.copy(
                fontSize = sp,
                fontWeight = FontWeight.Normal,
                lineHeight = CellLineHeight
            )
        }
    }

    /** 单元格描边宽度 */
    val CellStrokeWidth = 1.6.dp

    /** 安全模式下圆点半径 */
    val SecurityCircleRadius = 5.dp

    /** 光标宽度 */
    val CursorWidth = 2.dp

    /** 基准宽度 */
    val ReferenceWidth = 360.dp

    /**
     * 构建验证码输入框颜色配置
     *
     * @param cellBackgroundColor 单元格背景色，默认使用 COUI 卡片背景色
     * @param textColor 文本颜色，默认使用 COUI 主要标签色
     * @param focusedStrokeColor 聚焦描边颜色，默认使用 COUI 主色
     * @param securityCircleColor "掩码码"点的颜色，默认使用主要标签色带 0.847 透明度
     * @param cursorColor 光标颜色，默认使用 COUI 主色
     *
     * @return [CodeTextFieldColors] 验证码输入框颜色配置实例
     *
     * @see CodeTextFieldColors
     */
    @Composable
    fun codeTextFieldColors(
        cellBackgroundColor: Color = COUITheme.colorScheme.cardBackground,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        focusedStrokeColor: Color = COUITheme.colorScheme.primary,
        securityCircleColor: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = 0.847f),
        cursorColor: Color = COUITheme.colorScheme.primary
    ): CodeTextFieldColors = remember(
        cellBackgroundColor,
        textColor,
        focusedStrokeColor,
        securityCircleColor,
        cursorColor
    ) {
        // Keyed on all five colors, so the same instance is returned across recompositions until
        // one of them changes. This avoids needless recomposition of readers.
        CodeTextFieldColors(
            cellBackgroundColor = cellBackgroundColor,
            textColor = textColor,
            focusedStrokeColor = focusedStrokeColor,
            securityCircleColor = securityCircleColor,
            cursorColor = cursorColor
        )
    }
}
