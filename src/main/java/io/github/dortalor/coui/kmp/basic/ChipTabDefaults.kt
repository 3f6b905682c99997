/*
 * Supplies the default sizes, text style, colors and backdrop materials for chip tabs. Eight
 * private MaterialBackdropSpec constants hold the unselected and selected material for each
 * pairing of light or dark scheme with blurred or unblurred material. backdropSpec picks one pair
 * and blends between them by a selection fraction, so a chip can move smoothly between states.
 * chipTabColors fills its defaults from COUITheme and remembers the ChipTabColors it builds, so it
 * and textStyle must be called from composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

// Unselected and selected chip materials, with blur (Default) and without (NoBlur); the selected
// ones are the more opaque, so a selected chip stands out from the row.
private val ChipTabBlurLight =
    MaterialBackdropSpec(25f, Color(0x7F333333), BlendMode.ColorDodge, Color(0x66EFEFEF), BlendMode.Luminosity)
/**
 * The dark blur material keeps the 25f radius but uses Overlay instead of ColorDodge on the first
 * layer.
 */
private val ChipTabBlurDark =
    MaterialBackdropSpec(25f, Color(0x7F7F7F7F), BlendMode.Overlay, Color(0x66262626), BlendMode.Luminosity)
/**
 * Unblurred materials have radius 0 and a fully transparent first layer, so only the faint second
 * layer tints the chip.
 */
private val ChipTabNoBlurLight =
    MaterialBackdropSpec(0f, Color(0x00000000), BlendMode.SrcOver, Color(0x0A000000), BlendMode.SrcOver)
private val ChipTabNoBlurDark =
    MaterialBackdropSpec(0f, Color(0x00000000), BlendMode.SrcOver, Color(0x0AFFFFFF), BlendMode.SrcOver)
private val ChipTabSelectedBlurLight =
    MaterialBackdropSpec(25f, Color(0x7F333333), BlendMode.ColorDodge, Color(0xCCFFFFFF), BlendMode.Luminosity)
private val ChipTabSelectedBlurDark =
    MaterialBackdropSpec(25f, Color(0x7F7F7F7F), BlendMode.Overlay, Color(0xCC363636), BlendMode.Luminosity)
/**
 * The selected unblurred materials have a fully opaque second layer, against alpha 0x0A when
 * unselected.
 */
private val ChipTabSelectedNoBlurLight =
    MaterialBackdropSpec(0f, Color(0x00000000), BlendMode.SrcOver, Color(0xFFE6E6E6), BlendMode.SrcOver)
private val ChipTabSelectedNoBlurDark =
    MaterialBackdropSpec(0f, Color(0x00000000), BlendMode.SrcOver, Color(0xFF363636), BlendMode.SrcOver)

/**
 * ChipTab 默认值配置
 *
 * 统一管理所有默认参数
 */
object ChipTabDefaults {

    // ==================== 尺寸参数（dp） ====================

    /** 最小宽度 */
    val MinWidth = 52.dp

    /** 最小高度 */
    val MinHeight = 32.dp

    /** 最大宽度 */
    val MaxWidth = 300.dp

    /** 文本最大宽度 */
    val TextMaxWidth = 200.dp

    // ==================== 间距参数 ====================

    /** 圆角 */
    val CornerRadius = 16.dp

    /** 图标大小 */
    val IconSize = 16.dp

    /** 图标与文本间距 */
    val IconSpacing = 4.dp

    /** 内部边距（水平） */
    val InsideMargin = PaddingValues(horizontal = 12.dp)

    /** 仅图标大小 */
    val IconOnlySize = 32.dp

    /** 前置图标尺寸 */
    val LeadingIconSize = 20.dp

    /** 项目间距 */
    val ItemSpacing = 8.dp

    /** 行垂直填充 */
    val RowVerticalPadding = 8.dp

    /** 行水平填充（无前置图标） */
    val RowHorizontalPadding = 16.dp

    /** 行水平填充（有前置图标） */
    val RowHorizontalPaddingWithLeadingIcon = 8.dp

    /** 淡入淡出边缘长度 */
    val FadingEdgeLength = 12.dp

    // Read from the theme on each call, so the style follows theme changes.
    @Composable
    fun textStyle() = COUITheme.textStyles.buttonM

    // Used only to choose the default stroke alpha color in chipTabColors.
    @Composable
    private fun isDarkScheme(): Boolean = COUITheme.colorScheme.isDark()

    /**
     * 颜色配置（自动适配深浅色）
     */
    @Composable
    fun chipTabColors(
        containerColor: Color = COUITheme.colorScheme.container4,
        selectedContainerColor: Color = COUITheme.colorScheme.surfaceContainerHighest,
        selectedHighlightColor: Color = Color(0x40FFFFFF), // 绝对白色且 25% Alpha
        selectedStrokeColor: Color = Color(if (isDarkScheme()) 0x0AFFFFFF else 0x0A000000),
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.labelTertiary
    ): ChipTabColors {
        // Keyed on all six colors: the same instance comes back across recompositions until any
        // argument changes.
        return remember(
            containerColor,
            selectedContainerColor,
            selectedHighlightColor,
            selectedStrokeColor,
            contentColor,
            disabledContentColor
        ) {
            ChipTabColors(
                containerColor = containerColor,
                selectedContainerColor = selectedContainerColor,
                selectedHighlightColor = selectedHighlightColor,
                selectedStrokeColor = selectedStrokeColor,
                contentColor = contentColor,
                disabledContentColor = disabledContentColor
            )
        }
    }

    /**
     * 按选中进度在未选中与选中材质之间插值
     */
    fun backdropSpec(
        isDark: Boolean,
        materialType: ChipTabMaterialType,
        selectedFraction: Float,
    ): MaterialBackdropSpec {
        // start is the unselected material and end the selected one, both chosen from the same
        // material type and scheme.
        val start = when (materialType) {
            ChipTabMaterialType.Default -> if (isDark) ChipTabBlurDark else ChipTabBlurLight
            ChipTabMaterialType.NoBlur -> if (isDark) ChipTabNoBlurDark else ChipTabNoBlurLight
        }
        val end = when (materialType) {
            ChipTabMaterialType.Default -> if (isDark) ChipTabSelectedBlurDark else ChipTabSelectedBlurLight
            ChipTabMaterialType.NoBlur -> if (isDark) ChipTabSelectedNoBlurDark else ChipTabSelectedNoBlurLight
        }
        // Clamping sends out-of-range fractions to an endpoint, for example 1.3 gives the selected
        // material and -0.2 the unselected one.
        val progress = selectedFraction.coerceIn(0f, 1f)
        // Returning the shared constants at the endpoints avoids building a new spec when the chip
        // is fully unselected or selected.
        if (progress == 0f) return start
        if (progress == 1f) return end
        // Every start and end pair here shares the same blur radius and blend modes, so the radius
        // stays at 25f or 0f and taking the modes from end causes no jump. Only the two layer
        // colors actually change with progress.
        return MaterialBackdropSpec(
            blurRadiusPx = start.blurRadiusPx + (end.blurRadiusPx - start.blurRadiusPx) * progress,
            layer1 = argbEvaluate(progress, start.layer1, end.layer1),
            mode1 = end.mode1,
            layer2 = argbEvaluate(progress, start.layer2, end.layer2),
            mode2 = end.mode2,
        )
    }
}
