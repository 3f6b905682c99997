/*
 * Immutable value grouping three placement flags: below, above and right-aligned.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

@Immutable
data class PopupLayoutPosition(
    val showBelow: Boolean,
    val showAbove: Boolean,
    val isRightAligned: Boolean
)
