/*
 * Defines fixed spacing, size and typography values for list dialogs, and builds a remembered
 * ListDialogColors from theme colors. The caller can override any of those colors.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

object ListDialogDefaults {
    val listPanelMarginTop = 16.dp
    val scrollFadeLength = 46.dp
    val summaryMaxHeight = 60.dp
    val itemSummaryFontSize = 12.sp
    /**
     * Em line height is relative to the font size, so with the 12.sp summary font it comes to 12 ×
     * 1.35 = 16.2sp.
     */
    val itemSummaryLineHeight = 1.35.em
    val choiceItemMinHeight = 48.dp
    val choiceItemPaddingHorizontal = 24.dp
    val choiceItemPaddingVertical = 10.dp
    val choiceItemTextMarginEnd = 16.dp
    val choiceItemIconMarginEnd = 16.dp
    val choiceItemIconPaddingVertical = 20.dp
    val choiceItemSummarySpacing = 2.dp
    val choiceListPaddingBottom = 16.dp

    /**
     * This must run inside a composition, because the default arguments read COUITheme.colorScheme
     * and the result goes through remember.
     */
    @Composable
    fun listDialogColors(
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        disabledSummaryColor: Color = COUITheme.colorScheme.disabledNeutral,
        dividerColor: Color = COUITheme.colorScheme.divider,
        pressedBackgroundColor: Color = COUITheme.colorScheme.pressBackground,
    ): ListDialogColors {
        // All six colors are keys, so the same ListDialogColors instance is reused across
        // recompositions until any one color changes, and only then is a new one built.
        return remember(
            textColor,
            disabledTextColor,
            summaryColor,
            disabledSummaryColor,
            dividerColor,
            pressedBackgroundColor,
        ) {
            ListDialogColors(
                textColor = textColor,
                disabledTextColor = disabledTextColor,
                summaryColor = summaryColor,
                disabledSummaryColor = disabledSummaryColor,
                dividerColor = dividerColor,
                pressedBackgroundColor = pressedBackgroundColor,
            )
        }
    }
}
