/*
 * Supplies spacing, sizes, text styles and colors for input views, taking theme-dependent values
 * from COUITheme. The composable factories read theme values at call time and cache derived
 * objects with remember, so a new style or color set is built only when one of its inputs changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default styling values of an input view.
 */
object InputViewDefaults {

    /** 间距 */
    val contentPadding = 16.dp
    val titlePaddingTop = 12.dp
    val titlePaddingBottom = 4.dp
    val titleMinHeight = 22.dp

    val fieldPaddingVertical = 15.dp
    val fieldPaddingBottomWithTitle = 12.dp

    val multiFieldPadding = 13.dp
    val multiInputHeight = 152.dp
    val multiCountMarginBottom = 12.dp

    val cornerRadius = COUIRoundCorner.Normal.XL
    val maxLines = 5

    /** 字体大小 */
    val multiCountFontSize = 12.sp
    val countFontSize = 10.sp
    val errorFontSize = 10.sp
    val errorPaddingTop = 4.dp
    @Composable
    fun textStyle(): TextStyle {
        val base = COUITheme.textStyles.bodyL

        // Keyed on the theme's body style, so the copy with InputFontSize is rebuilt only when
        // that base style changes.
        return remember(base) {
            base.copy(fontSize = InputFontSize)
        }
    }

    /**
     * Uses the theme's headline XS style with medium weight; it is not remembered, so each call
     * makes a new copy.
     */
    @Composable
    fun titleTextStyle(): TextStyle =
        COUITheme.textStyles.headlineXS.copy(fontWeight = FontWeight.Medium)

    @Composable
    fun textFieldColors(
        labelColor: Color = COUITheme.colorScheme.labelTertiary,
    ) = TextFieldDefaults.textFieldColors(
        labelColor = labelColor,
    )

    /**
     * Each default comes from the current theme color scheme. The returned InputViewColors is
     * remembered across recompositions and recreated when any of the five colors differs.
     */
    @Composable
    fun inputViewColors(
        cardColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTitleColor: Color = COUITheme.colorScheme.disabledNeutral,
        countColor: Color = COUITheme.colorScheme.labelTertiary,
        errorColor: Color = COUITheme.colorScheme.error
    ): InputViewColors = remember(
        cardColor,
        titleColor,
        disabledTitleColor,
        countColor,
        errorColor
    ) {
        InputViewColors(
            cardColor = cardColor,
            titleColor = titleColor,
            disabledTitleColor = disabledTitleColor,
            countColor = countColor,
            errorColor = errorColor
        )
    }
}
