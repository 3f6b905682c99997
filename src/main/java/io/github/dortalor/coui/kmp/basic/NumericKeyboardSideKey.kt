package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * A key beside the 0 key of a [NumericKeyboard]: an icon (drawn in preference) or a text.
 * A null [contentDescription] falls back to the key's position label; an unspecified [textColor]
 * to the colors' wordTextColor.
 */
data class NumericKeyboardSideKey(
    val icon: ImageVector? = null,
    val text: String? = null,
    val contentDescription: String? = null,
    val isPressedEffect: Boolean = false,
    val tintIcon: Boolean = true,
    val textColor: Color = Color.Unspecified,
    val textSize: Dp = NumericKeyboardDefaults.SideTextSize,
)
