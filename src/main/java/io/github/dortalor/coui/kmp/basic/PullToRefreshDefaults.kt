/*
 * Default styling for the pull-to-refresh indicator: an unspecified color, a 19 dp circle, status
 * texts and a bold 14 sp text style.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PullToRefreshDefaults {
    val color = Color.Unspecified
    val circleSize = 19.dp

    /**
     * One string for each refresh stage, from pulling down to finished.
     */
    val refreshTexts: List<String> = listOf(
            "Pull down to refresh",
            "Release to refresh",
            "Refreshing...",
            "Refreshed successfully",
        )
    val refreshTextStyle: TextStyle = TextStyle(
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
