/*
 * Holds the fixed dimensions of a full-page statement layout and two helpers that choose a title
 * height cap and a primary button width from a measured size. It also provides two composables
 * that build link styles and a color set from COUITheme, each cached with remember so it is
 * rebuilt only when a color input changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object FullPageStatementDefaults {
    val TitleMarginTop = 12.dp
    val TitleMarginBottom = 12.dp
    val TitleMarginHorizontal = 24.dp
    val ContentPadding = PaddingValues(start = 24.dp, top = 12.dp, end = 24.dp, bottom = 14.dp)
    val ScrollFadeLength = 32.dp
    val StatementMaxHeight = 248.dp
    val TitleMarginShort = 3.dp
    val ShortWindowHeight = 300.dp
    val PrimaryButtonMarginTop = 20.dp
    val PrimaryButtonMarginBottom = 16.dp
    val PrimaryButtonMarginTopShort = 10.dp
    val PrimaryButtonMarginBottomShort = 8.dp
    val SmallLandSmallestWidth = 480.dp
    val LandButtonHeight = 44.dp
    val LandButtonMarginHorizontal = 37.dp
    val LandButtonSpacing = 8.dp
    val LandButtonMarginTop = 16.dp
    val LandButtonMarginBottom = 24.dp
    val SecondaryButtonMarginBottom = 24.dp
    val PrimaryButtonWidthCompact = 174.dp
    val PrimaryButtonWidthMedium = 220.dp
    val PrimaryButtonWidthExpanded = 280.dp
    val MediumWidthThreshold = 300.dp
    val ExpandedWidthThreshold = 600.dp

    // Alpha applied to the link color while it is pressed
    private val LinkPressedAlpha = 0.3019608f

    /**
     * Steps the title's height cap by window height, with inclusive bounds; for example, 400.dp
     * passes 300.dp but not 560.dp, so it gets 120.dp, and anything under 300.dp gets 80.dp.
     */
    fun titleMaxHeight(windowHeight: Dp): Dp = when {
        windowHeight >= 560.dp -> 160.dp
        windowHeight >= 300.dp -> 120.dp
        else -> 80.dp
    }

    /**
     * Both thresholds are inclusive, so exactly 300.dp gives the medium 220.dp width and 299.dp
     * falls to the compact 174.dp.
     */
    fun primaryButtonWidth(availableWidth: Dp): Dp = when {
        availableWidth >= ExpandedWidthThreshold -> PrimaryButtonWidthExpanded
        availableWidth >= MediumWidthThreshold -> PrimaryButtonWidthMedium
        else -> PrimaryButtonWidthCompact
    }

    /**
     * The pressed style keeps the base color and replaces only its alpha with LinkPressedAlpha.
     * Both styles are rebuilt only when color changes.
     */
    @Composable
    fun linkStyles(color: Color = COUITheme.colorScheme.link): TextLinkStyles = remember(color) {
        TextLinkStyles(
            style = SpanStyle(color = color),
            pressedStyle = SpanStyle(color = color.copy(alpha = LinkPressedAlpha)),
        )
    }

    /**
     * Each default is read from the theme's color scheme. The same instance is returned while all
     * three colors stay equal.
     */
    @Composable
    fun fullPageStatementColors(
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        contentColor: Color = COUITheme.colorScheme.labelSecondary,
        secondaryButtonColor: Color = COUITheme.colorScheme.primary,
    ): FullPageStatementColors = remember(titleColor, contentColor, secondaryButtonColor) {
        FullPageStatementColors(titleColor, contentColor, secondaryButtonColor)
    }
}
