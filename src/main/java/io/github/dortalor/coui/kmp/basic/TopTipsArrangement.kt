/*
 * Bundles line-layout flags with top offsets, which default to 0 dp, for the tips icon and close
 * button.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class TopTipsArrangement(
    val multiLine: Boolean,
    val singleLineText: Boolean,
    val iconTop: Dp = 0.dp,
    val closeTop: Dp = 0.dp
)
