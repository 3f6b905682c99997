package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** [ResponsiveGrid] 的默认值。 */
object ResponsiveGridDefaults {
    /** 行与行之间的默认垂直间距。 */
    val verticalGap: Dp = 8.dp
}
