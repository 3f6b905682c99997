/*
 * Groups three fixed Dp constants: a 24dp horizontal margin, a 14dp bottom margin and a 34dp
 * minimum height.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object EditTextPreferenceDefaults {

    val FieldHorizontalMargin: Dp = 24.dp


    val FieldBottomMargin: Dp = 14.dp


    val FieldMinHeight: Dp = 34.dp
}
