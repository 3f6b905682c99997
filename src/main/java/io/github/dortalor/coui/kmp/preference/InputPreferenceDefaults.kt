/*
 * Fixed spacing, sizing and font-size values for an input preference row, plus a composable that
 * builds its color set, with each color defaulting to the matching role in the current COUITheme
 * color scheme.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme

internal object InputPreferenceDefaults {
    val InsideMargin: PaddingValues = PaddingValues(horizontal = 16.dp)
    val TitlePaddingTop: Dp = 10.dp
    val TitlePaddingBottom: Dp = 4.dp
    val TitleMinHeight: Dp = 22.dp
    val FieldPaddingVertical: Dp = 13.dp
    val FieldPaddingBottomWithTitle: Dp = 11.dp
    val ErrorFontSize = 10.sp
    val ErrorPaddingVertical: Dp = 4.dp

    @Composable
    fun inputPreferenceColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTitleColor: Color = COUITheme.colorScheme.disabledNeutral,
        errorColor: Color = COUITheme.colorScheme.error,
    ): InputPreferenceColors {
        // The three colors are the keys, so the same instance survives recomposition until any one
        // of them changes, and then a new one is built.
        return remember(titleColor, disabledTitleColor, errorColor) {
            InputPreferenceColors(
                titleColor = titleColor,
                disabledTitleColor = disabledTitleColor,
                errorColor = errorColor,
            )
        }
    }
}
