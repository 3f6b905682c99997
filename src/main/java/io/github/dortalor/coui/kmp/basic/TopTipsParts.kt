/*
 * Bundles a top tip's text, optional title, icon, action and close callbacks, marquee flag, colors
 * and three text styles into one holder of read-only properties.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

internal class TopTipsParts(
    val text: String,
    val title: String?,
    val startIcon: (@Composable () -> Unit)?,
    val action: String?,
    val onAction: (() -> Unit)?,
    val onClose: (() -> Unit)?,
    val marquee: Boolean,
    val colors: TopTipsColors,
    val titleStyle: TextStyle,
    val textStyle: TextStyle,
    val actionStyle: TextStyle
)
