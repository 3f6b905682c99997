/*
 * Holds the fixed dp values that SmallTitle reads for its padding and its height floor.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * insideMarginSmall halves only the horizontal inset; vertical padding stays at 8.dp.
 */
object SmallTitleDefaults {
    /**
     * [SmallTitle] 的默认内边距。
     */
    val insideMargin: PaddingValues = PaddingValues(horizontal = 32.dp, vertical = 8.dp)

    /**
     * [SmallTitle] 的小间距模式下的默认内边距。
     */
    val insideMarginSmall: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

    /**
     * [SmallTitle] 的最小高度。
     */
    val minHeight = 16.dp
}
