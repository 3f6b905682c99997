/*
 * Holds the default dp margins around the input dialog's field and a line cap.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

public object InputDialogDefaults {
    public val fieldMarginHorizontal: Dp = 24.dp
    public val editMarginVertical: Dp = 8.dp
    public val inputMarginBottom: Dp = 18.dp

    /** Maximum lines for the input field. */
    public val maxLines: Int = 5
}
