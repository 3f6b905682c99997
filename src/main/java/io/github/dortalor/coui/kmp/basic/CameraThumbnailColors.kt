/*
 * Immutable placeholder and stroke colors for a camera thumbnail, made by CameraThumbnailDefaults.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class CameraThumbnailColors(
    val placeholderColor: Color,
    val strokeColor: Color
)
