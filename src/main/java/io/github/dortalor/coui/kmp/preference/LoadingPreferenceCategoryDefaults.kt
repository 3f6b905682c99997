/*
 * Holds the default margins, spacing and colors for a loading preference category. The color
 * functions are composable because they read COUITheme or PreferenceCategoryDefaults.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object LoadingPreferenceCategoryDefaults {

    val InsideMargin: PaddingValues = PaddingValues(horizontal = 32.dp)

    val InsideMarginSmall: PaddingValues = PaddingValues(horizontal = 16.dp)

    val LoadingTextSpacing: Dp = 4.dp

    /**
     * Only Small maps to the 16.dp horizontal margin; Large and every other type get 32.dp.
     */
    fun insideMargin(
        marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large,
    ): PaddingValues =
        if (marginStartType == PreferenceCategoryMarginStartType.Small) InsideMarginSmall else InsideMargin

    /**
     * Delegates to PreferenceCategoryDefaults, so these titles match plain category titles.
     */
    @Composable
    fun titleColor(titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small): Color =
        PreferenceCategoryDefaults.titleColor(titleType)

    @Composable
    fun loadingTextColor(): Color = COUITheme.colorScheme.labelPrimary
}
