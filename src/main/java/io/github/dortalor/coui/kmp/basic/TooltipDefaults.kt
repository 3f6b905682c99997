package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Sizing constants and default colors shared by the tooltip components.
 */
object TooltipDefaults {

    /**
     * Default corner radius for tooltip bubble backgrounds.
     */
    val cornerRadius: Dp = 17.dp

    /**
     * Corner weight of the tooltip bubble.
     */
    val cornerWeight: Float = 3f

    /**
     * Maximum width, in dp, of tooltips other than [TooltipStyle.Image].
     */
    val maxWidth: Dp = 328.dp

    /**
     * Maximum width, in dp, of [TooltipStyle.Image] tooltips.
     */
    val imageMaxWidth: Dp = 260.dp

    /**
     * Minimum width, in dp, for the default tooltip surface used in
     * [TooltipMode.Info].
     */
    val infoMinWidth: Dp = 80.dp

    /**
     * Window inset, in dp, for the given [style] and [mode].
     */
    fun windowInset(
        style: TooltipStyle,
        mode: TooltipMode = TooltipMode.Tooltips
    ): DpSize = DpSize(
        width = if (
            style == TooltipStyle.Default &&
            mode == TooltipMode.Info
        ) {
            // Only Default style in Info mode gets the wider 16dp horizontal inset. The height
            // inset is 13dp for every combination.
            16.dp
        } else {
            13.dp
        },
        height = 13.dp
    )

    /**
     * Returns the maximum width, in dp, allocated for the given [style].
     *
     * @param style Tooltip style used to select the maximum width.
     * @return Maximum tooltip width in dp.
     */
    fun maxWidth(style: TooltipStyle): Dp =
        if (style == TooltipStyle.Image) imageMaxWidth else maxWidth

    /**
     * Returns the minimum width, in dp, allocated for the given [style].
     *
     * The default tooltip surface in [TooltipMode.Info] uses [infoMinWidth];
     * everything else uses `0.dp`.
     */
    fun minWidth(
        style: TooltipStyle,
        mode: TooltipMode = TooltipMode.Tooltips
    ): Dp = when {
        // This is the same style and mode pairing as the wider inset in windowInset, so Default in
        // Info mode never measures under 80dp.
        style == TooltipStyle.Default &&
            mode == TooltipMode.Info -> infoMinWidth
        else -> 0.dp
    }

    /**
     * Returns the color scheme of the tooltip.
     */
    @Composable
    fun tooltipColors(
        style: TooltipStyle = TooltipStyle.Default,
        mode: TooltipMode = TooltipMode.Tooltips,
        containerColor: Color = if (
            style == TooltipStyle.Default &&
            mode == TooltipMode.Tooltips
        ) {
            // Only Default style in Tooltips mode gets the filled primary container. Note this
            // tests Tooltips, while windowInset and minWidth test Info.
            COUITheme.colorScheme.primary
        } else {
            // Info mode and every non-default style fall back to backgroundTop.
            COUITheme.colorScheme.backgroundTop
        },
        contentColor: Color = if (
            style == TooltipStyle.Default &&
            mode == TooltipMode.Tooltips
        ) {
            // Paired with the primary container above, so it must stay in step with the
            // containerColor condition.
            COUITheme.colorScheme.onPrimary
        } else {
            // Secondary label color sits on the backgroundTop container chosen for these same
            // cases.
            COUITheme.colorScheme.labelSecondary
        },
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        actionColor: Color = COUITheme.colorScheme.primary
    ): TooltipColors =
        remember(
            containerColor,
            contentColor,
            titleColor,
            actionColor
        ) {
            // Keyed only on the four resolved colors, so style and mode matter only through the
            // defaults. The same instance is reused until one of these colors changes.
            TooltipColors(
                containerColor = containerColor,
                contentColor = contentColor,
                titleColor = titleColor,
                actionColor = actionColor
            )
        }

    /**
     * Content margin inside tooltips.
     */
    internal val contentMargin: Dp = 12.dp

    /**
     * Trailing content margin that leaves room for the close icon.
     */
    internal val closeIconContentMarginEnd: Dp = 42.dp

    /**
     * Size of the tooltip icon.
     */
    internal val iconSize: Dp = 40.dp

    /**
     * Visual size of the close icon.
     */
    internal val closeIconSize: Dp = 18.dp

    /**
     * Touch target of the close icon.
     */
    internal val closeIconTouchTarget: DpSize = DpSize(58.dp, 58.dp)

    /**
     * Corner radius for media surfaces inside tooltips.
     */
    internal val mediaCornerRadius: Dp = 8.dp

    /**
     * Media size used with fading edges.
     */
    internal val imageWithEdgesSize: DpSize = DpSize(228.dp, 116.dp)

    /**
     * Media height used without fading edges.
     */
    internal val imageNoEdgesHeight: Dp = 132.dp

    /**
     * Length of the fading edge.
     */
    internal val fadingEdgeLength: Dp = 24.dp

    /**
     * Padding of the dismiss button.
     */
    internal val dismissButtonPadding: PaddingValues = PaddingValues(
        horizontal = 12.dp,
        vertical = 4.dp
    )
}
