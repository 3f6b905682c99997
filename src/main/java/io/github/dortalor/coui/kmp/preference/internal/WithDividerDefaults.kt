package io.github.dortalor.coui.kmp.preference.internal

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizes of the trailing part of the with-divider preferences.
 */
internal object WithDividerDefaults {
    val dividerWidth: Dp = 0.33.dp
    val dividerHeight: Dp = 24.dp

    /** Gap between the divider and the control after it. */
    val dividerMarginEnd: Dp = 16.dp

    /** Gap between the control and the row's end edge. */
    val trailingPaddingEnd: Dp = 16.dp
}
