/*
 * True only when the measured size is non-zero and the paired flag is set.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.unit.IntSize

internal fun isPopupReady(
    size: Pair<IntSize, Boolean>,
): Boolean = size.first != IntSize.Zero && size.second
