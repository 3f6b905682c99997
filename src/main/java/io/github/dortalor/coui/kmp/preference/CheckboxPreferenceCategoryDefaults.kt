/*
 * Holds padding defaults for checkbox preference categories and picks between them by margin start
 * type, while the title color is delegated to PreferenceCategoryDefaults.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

public object CheckboxPreferenceCategoryDefaults {

    /** 默认内边距 (Large) */
    public val InsideMargin: PaddingValues = PaddingValues(
        horizontal = 32.dp,
        vertical = 0.dp,
    )

    /** 紧凑内边距 (Small) */
    public val InsideMarginSmall: PaddingValues = PaddingValues(
        horizontal = 16.dp,
        vertical = 0.dp,
    )
    
    /** Checkbox 的内部垂直 Padding */
    public val CheckboxVerticalPadding: Dp = 9.dp

    /**
     * Only Small selects the 16dp horizontal margin; Large and any other type fall back to the
     * 32dp default.
     */
    public fun insideMargin(
        marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large
    ): PaddingValues = if (marginStartType == PreferenceCategoryMarginStartType.Small) {
        InsideMarginSmall
    } else {
        InsideMargin
    }

    /**
     * Passes the title type unchanged to PreferenceCategoryDefaults.titleColor, so checkbox
     * categories follow the same color rule as plain categories.
     */
    @Composable
    public fun titleColor(
        titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
    ): Color = PreferenceCategoryDefaults.titleColor(titleType)
}
