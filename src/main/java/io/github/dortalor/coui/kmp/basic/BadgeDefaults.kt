/*
 * Holds default dimensions, animation timing and colours for the badge. badgeColors must run
 * during composition because its container colour defaults to COUITheme.colorScheme.red, while
 * content and stroke default to white.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * [Badge] 默认值。
 */
public object BadgeDefaults {
    public val DotDiameter: Dp = 6.dp
    public val Height: Dp = 16.dp
    public val NaviSmallWidth: Dp = 12.dp
    public val SmallWidth: Dp = 16.dp
    public val MediumWidth: Dp = 20.dp
    public val LargeWidth: Dp = 26.dp
    public val TextSize: Dp = 10.dp
    public val StrokeWidth: Dp = 1.dp
    public val EllipsisDotDiameter: Dp = 2.dp
    public val EllipsisSpacing: Dp = 2.dp
    public val DotOverhang: Dp = 2.dp
    public val CountOverhang: Dp = 3.dp
    /**
     * Unlike the Dp constants above, this is a plain Int count of milliseconds.
     */
    public val ScaleAnimDurationMillis: Int = 520

    /**
     * 默认徽标颜色。
     *
     * @param containerColor 角标底色。
     * @param contentColor 数字或符号颜色。
     * @param strokeColor 描边颜色。
     */
    @Composable
    public fun badgeColors(
        containerColor: Color = COUITheme.colorScheme.red,
        contentColor: Color = Color.White,
        strokeColor: Color = Color.White,
    ): BadgeColors = remember(containerColor, contentColor, strokeColor) {
        // Built inside remember keyed on the three colours, so callers keep one stable instance
        // until an input changes; the internal constructor makes this the public way to get one.
        BadgeColors(
            containerColor = containerColor,
            contentColor = contentColor,
            strokeColor = strokeColor,
        )
    }
}
