/*
 * Groups the icon size and the paddings before and after a chip icon.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp

internal class ChipMetrics(
    val iconSize: Dp,
    val iconStartPadding: Dp,
    val iconEndPadding: Dp,
)
