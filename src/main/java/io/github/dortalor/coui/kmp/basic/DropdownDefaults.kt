package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Default values used by dropdown.
 */
public object DropdownDefaults {
    public val MinHeight: Dp = 50.dp
    public val MinWidth: Dp = 200.dp
    public val PopupItemMinHeight: Dp = 40.dp
    public val CheckIconSize: Dp = 24.dp
    public val ArrowSize: DpSize = DpSize(width = 14.dp, height = 24.dp)
    public val ChevronSize: DpSize = DpSize(width = 24.dp, height = 24.dp)
    public val IconMinSize: Dp = 20.dp
    public val MaxItemTextWidth: Dp = 248.dp

    public val InsideHorizontalPadding: Dp = 20.dp
    public val DialogHorizontalPadding: Dp = 28.dp
    public val MiddleVerticalPadding: Dp = 8.dp
    public val PopupHeaderTopPadding: Dp = 4.dp
    public val PopupGroupDividerThickness: Dp = 12.dp
    public val PopupGroupDividerLineThickness: Dp = 0.5.dp
    public val PopupGroupDividerMargin: Dp = 20.dp

    public val HorizontalIconCellSize: Dp = 40.dp
    public val HorizontalIconSize: Dp = 24.dp
    public val HorizontalIconEdgeMargin: Dp = 12.dp
    public val HorizontalIconSpacing: Dp = 8.dp
    public val HorizontalTextEdgeMargin: Dp = 8.dp
    public val HorizontalTextSpacing: Dp = 4.dp
    public val HorizontalMinSpacing: Dp = 4.dp
    public val HorizontalTextMinWidth: Dp = 52.dp
    public val HorizontalTextMinHeight: Dp = 40.dp
    public val HorizontalTextPadding: Dp = 6.dp
    public val HorizontalIconTitleGap: Dp = 4.dp
    public val HorizontalIconMaskRadius: Dp = 17.dp
    public val HorizontalTextMaskRadius: Dp = 23.dp

    public val IconEndPadding: Dp = 12.dp
    public val CheckIconStartPadding: Dp = 8.dp
    public val HintMaxWidth: Dp = 40.dp
    public val HintEndPadding: Dp = 4.dp

    /**
     * These are line counts, not Dp. The title allows 3 lines alone but 2 when
     * TitleWithSummaryMaxLines applies, leaving room for the summary's 2.
     */
    public val TitleMaxLines: Int = 3
    public val TitleWithSummaryMaxLines: Int = 2
    public val SummaryMaxLines: Int = 2
    public val HeaderMaxLines: Int = 2

    public val PopupGroupDividerColor: Color
        @Composable
        get() = COUITheme.colorScheme.divider

    /**
     * With these defaults, the selected content, summary and container colors match the unselected
     * ones. Unless the caller overrides them, selectedIndicatorColor is the only color that sets a
     * selected item apart.
     */
    @Composable
    public fun dropdownColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        containerColor: Color = Color.Transparent,
        selectedContentColor: Color = COUITheme.colorScheme.labelPrimary,
        selectedSummaryColor: Color = COUITheme.colorScheme.labelSecondary,
        selectedContainerColor: Color = Color.Transparent,
        selectedIndicatorColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
        alertContentColor: Color = COUITheme.colorScheme.error,
        headerColor: Color = COUITheme.colorScheme.labelSecondary,
        submenuIndicatorColor: Color = COUITheme.colorScheme.labelTertiary,
    ): DropdownColors = rememberDropdownColorsImpl(
        contentColor = contentColor,
        summaryColor = summaryColor,
        containerColor = containerColor,
        selectedContentColor = selectedContentColor,
        selectedSummaryColor = selectedSummaryColor,
        selectedContainerColor = selectedContainerColor,
        selectedIndicatorColor = selectedIndicatorColor,
        disabledContentColor = disabledContentColor,
        alertContentColor = alertContentColor,
        headerColor = headerColor,
        submenuIndicatorColor = submenuIndicatorColor,
    )

    /**
     * This takes the same parameters as dropdownColors; only the selected defaults differ.
     * Selected items get primaryText for content and summary, a secondary container and a primary
     * indicator.
     */
    @Composable
    public fun dialogDropdownColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        containerColor: Color = Color.Transparent,
        selectedContentColor: Color = COUITheme.colorScheme.primaryText,
        selectedSummaryColor: Color = COUITheme.colorScheme.primaryText,
        selectedContainerColor: Color = COUITheme.colorScheme.secondary,
        selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
        alertContentColor: Color = COUITheme.colorScheme.error,
        headerColor: Color = COUITheme.colorScheme.labelSecondary,
        submenuIndicatorColor: Color = COUITheme.colorScheme.labelTertiary,
    ): DropdownColors = rememberDropdownColorsImpl(
        contentColor = contentColor,
        summaryColor = summaryColor,
        containerColor = containerColor,
        selectedContentColor = selectedContentColor,
        selectedSummaryColor = selectedSummaryColor,
        selectedContainerColor = selectedContainerColor,
        selectedIndicatorColor = selectedIndicatorColor,
        disabledContentColor = disabledContentColor,
        alertContentColor = alertContentColor,
        headerColor = headerColor,
        submenuIndicatorColor = submenuIndicatorColor,
    )
}
