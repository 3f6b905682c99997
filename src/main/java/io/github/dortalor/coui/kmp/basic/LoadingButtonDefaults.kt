/*
 * Fixed dot radius and dot spacing sizes for loading buttons.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object LoadingButtonDefaults {
    val DotRadius: Dp = 1.dp
    val DotSpacing: Dp = 2.dp
}
