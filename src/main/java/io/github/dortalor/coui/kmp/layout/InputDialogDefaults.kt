package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Default spacing around the dialog's input field.
 */
public object InputDialogDefaults {
    public val FieldMarginHorizontal: Dp = 24.dp
    public val EditMarginVertical: Dp = 8.dp
    public val InputMarginBottom: Dp = 18.dp

    /** Maximum lines for the input field. */
    public val MaxLines: Int = 5
}
