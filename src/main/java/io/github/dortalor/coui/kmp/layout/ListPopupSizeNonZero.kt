/*
 * True unless both sides are 0, so a 0x40 size still counts as non-zero.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.unit.IntSize

internal fun ListPopupSizeNonZero(size: IntSize): Boolean = size != IntSize.Zero
