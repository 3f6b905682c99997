/*
 * Draws a bottom navigation bar whose container animates hiding by shrinking its reported height,
 * pads itself for caption and navigation bar insets, and hands a display mode, a wide-layout flag
 * and a tooltip container to its items through composition locals. Items read those locals to
 * choose between stacked, side-by-side, fading-label, text-only and icon-only layouts. Each icon
 * and its optional badge go through a custom measure policy that sizes the pair to the icon alone.
 * The generic overload feeds its content from a menu switch and drives the items row's alpha and
 * vertical offset from that switch's values.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.Platform
import io.github.dortalor.coui.kmp.utils.platform
import kotlin.math.roundToInt

/**
 * Provided by the container from its mode parameter and read by every item; with
 * compositionLocalOf, a mode change recomposes only the composables that read it. Items outside a
 * bar fall back to IconAndText.
 */
val LocalNavigationBarDisplayMode: ProvidableCompositionLocal<NavigationBarDisplayMode> =
    compositionLocalOf { NavigationBarDisplayMode.IconAndText }

/**
 * True when the window is at least the wide breakpoint wide. As a static local, a change
 * recomposes the whole provided subtree instead of tracking individual readers.
 */
private val LocalNavigationBarWideLayout = staticCompositionLocalOf { false }

/**
 * Fast start with a long slow finish; shared by the show animation and both menu enter specs.
 */
private val NavigationBarShowEasing = CubicBezierEasing(0f, 0f, 0.1f, 1f)

internal val NavigationBarMenuFadeInSpec = tween<Float>(
    durationMillis = NavigationBarDefaults.menuEnterFadeDurationMillis,
    easing = NavigationBarShowEasing,
)

internal val NavigationBarMenuRiseSpec = tween<Float>(
    durationMillis = NavigationBarDefaults.menuEnterDurationMillis,
    easing = NavigationBarShowEasing,
)

/**
 * Starts slowly and speeds up toward the end; used only when the bar animates to hidden.
 */
private val NavigationBarHideEasing = CubicBezierEasing(0.3f, 0f, 1f, 1f)

/**
 * Stateless form: no items modifier is passed, so the items row gets no switch animation.
 */
@Composable
fun NavigationBar(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    color: Color = NavigationBarDefaults.color(),
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    mode: NavigationBarDisplayMode = NavigationBarDisplayMode.IconAndText,
    content: @Composable RowScope.() -> Unit
) {
    // The default itemsModifier leaves the row untransformed.
    NavigationBarContainer(
        modifier = modifier,
        visible = visible,
        color = color,
        showDivider = showDivider,
        defaultWindowInsetsPadding = defaultWindowInsetsPadding,
        mode = mode,
        content = content,
    )
}

/**
 * Content receives the switch's displayed value rather than targetState itself, so the items shown
 * can trail targetState while the switch runs.
 */
@Composable
fun <T> NavigationBar(
    targetState: T,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    color: Color = NavigationBarDefaults.color(),
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    mode: NavigationBarDisplayMode = NavigationBarDisplayMode.IconAndText,
    content: @Composable RowScope.(T) -> Unit
) {
    // Created once with the first targetState; later values reach it only through the effect
    // below.
    val menu = remember { NavigationBarMenuSwitch(targetState) }
    // Keyed on targetState, so each new value cancels the running coroutine and starts switchTo
    // with the latest value.
    LaunchedEffect(targetState) { menu.switchTo(targetState) }

    NavigationBarContainer(
        modifier = modifier,
        itemsModifier = Modifier
            .clipToBounds()
            .graphicsLayer {
                // Reading the animated values inside the graphicsLayer block updates the layer
                // each frame without recomposing the items.
                alpha = menu.alpha.value
                // Offset is a fraction of the row height: 0.5 on a 112 px row moves the items 56
                // px down, and clipToBounds keeps the moved items from drawing outside the row.
                translationY = menu.offset.value * size.height
            },
        visible = visible,
        color = color,
        showDivider = showDivider,
        defaultWindowInsetsPadding = defaultWindowInsetsPadding,
        mode = mode,
    ) {
        content(menu.displayed)
    }
}

@Composable
private fun NavigationBarContainer(
    modifier: Modifier = Modifier,
    itemsModifier: Modifier = Modifier,
    visible: Boolean = true,
    color: Color = NavigationBarDefaults.color(),
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    mode: NavigationBarDisplayMode = NavigationBarDisplayMode.IconAndText,
    content: @Composable RowScope.() -> Unit
) {
    // Only the bottom side of the caption bar insets is used.
    val captionBarPaddings = WindowInsets.captionBar.only(WindowInsetsSides.Bottom).asPaddingValues()

    var captionBarBottomPadding = captionBarPaddings.calculateBottomPadding()
    // Keeps the animation target non-negative.
    if (captionBarBottomPadding <= 0.dp){
        captionBarBottomPadding = 0.dp
    }

    // Animates caption bar height changes over 300 ms so the bottom spacer grows and shrinks
    // smoothly.
    val animatedCaptionBarHeight by animateDpAsState(
        targetValue = captionBarBottomPadding,
        animationSpec = tween(300)
    )

    // 0 means fully shown and 1 fully hidden. Starting from the current visible value means the
    // first composition does not animate.
    val hidden = remember { Animatable(if (visible) 0f else 1f) }

    // A change while an animation is running cancels it, and animateTo continues from the current
    // value, so rapid toggles never jump.
    LaunchedEffect(visible) {
        val spec = if (visible) {
            tween<Float>(
                durationMillis = NavigationBarDefaults.showDurationMillis,
                easing = NavigationBarShowEasing,
            )
        } else {
            tween<Float>(
                durationMillis = NavigationBarDefaults.hideDurationMillis,
                easing = NavigationBarHideEasing,
            )
        }
        hidden.animateTo(if (visible) 0f else 1f, spec)
    }
    // The same container is attached to the Column below and provided to the items, so their
    // tooltips anchor to this bar.
    val tooltipContainer = rememberTooltipAnchorContainer(TooltipAnchorType.Navigation)
    val windowSize = LocalWindowInfo.current.containerDpSize
    // Width alone decides the wide item layout and the larger label size.
    val wideLayout = windowSize.width >= NavigationBarDefaults.wideLayoutBreakpoint
    // Landscape windows get the wide padding even below the breakpoint: a 700 by 400 dp window
    // takes the wide padding whether or not wideLayout is true.
    val horizontalPadding =
        if (wideLayout || windowSize.width > windowSize.height) {
            NavigationBarDefaults.horizontalPaddingWide
        } else {
            NavigationBarDefaults.horizontalPadding
        }

    Column (
        modifier = modifier
            .tooltipAnchorContainer(tooltipContainer)
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // Collapses the bar's height as it hides.
                val height = (placeable.height * (1f - hidden.value)).roundToInt()

                // The child keeps its full measured height while the reported height shrinks; for
                // example, an 80 px bar with hidden at 0.25 reports 60 px. Reading hidden.value
                // here reruns only layout on each animation frame.
                layout(placeable.width, height) {
                    placeable.placeRelative(0, 0)
                }
            }
            .fillMaxWidth()
            .background(color),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // When shown, the divider sits above the items, inside the collapsing column.
        if (showDivider){
            HorizontalDivider()
        }

        // itemsModifier comes before the padding, so its clip covers the full row width, padding
        // included.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(itemsModifier)
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The items read the display mode and the wide flag from these locals; the tooltip
            // container is provided alongside them.
            CompositionLocalProvider(
                LocalNavigationBarDisplayMode provides mode,
                LocalTooltipAnchorContainer provides tooltipContainer,
                LocalNavigationBarWideLayout provides wideLayout,
            ) {
                content()
            }
        }

        // When disabled, the bar adds no bottom inset space and the caller must handle insets.
        if (defaultWindowInsetsPadding){
            // On iOS a fixed 20 dp is used in place of the navigation bar insets; other platforms
            // read the insets.
            val navigationBarsPadding = if (platform() != Platform.IOS){
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            }else{
                20.dp
            }
            // Reading the animated caption height inside the layout block reruns only layout while
            // it animates.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .layout { measurable, constraints ->
                        val totalHeight = (navigationBarsPadding + animatedCaptionBarHeight).roundToPx()
                        // Setting minHeight and maxHeight to the same value forces the spacer to
                        // exactly the inset height, whatever constraints arrive.
                        val fixedConstraints = constraints.copy(
                            minHeight = totalHeight,
                            maxHeight = totalHeight
                        )
                        val placeable = measurable.measure(fixedConstraints)
                        layout(placeable.width, totalHeight) {
                            placeable.placeRelative(0, 0)
                        }
                    }
                    // Takes pointer input so touches on the inset area don't reach what lies beneath.
                    .pointerInput(Unit) {
                    },
            )
        }
    }
}

/**
 * Declared on RowScope so weight(1f) can give every item an equal share of the bar's width.
 */
@Composable
fun RowScope.NavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: Int? = null,
) {
    // Shared by the state mask and selectable, so a press shows the mask and also moves the icon
    // tint to the primary label color.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val colorScheme = COUITheme.colorScheme
    // The label ignores presses and switches color at once; only the icon tint reacts to presses
    // and animates linearly.
    val labelColor = when {
        !enabled -> colorScheme.disabledNeutral
        selected -> colorScheme.labelPrimary
        else -> colorScheme.labelSecondary
    }
    val iconTint by animateColorAsState(
        targetValue = when {
            !enabled -> colorScheme.disabledNeutral
            selected || isPressed -> colorScheme.labelPrimary
            else -> colorScheme.labelSecondary
        },
        animationSpec = tween(
            durationMillis = NavigationBarDefaults.iconFadeDurationMillis,
            easing = LinearEasing,
        ),
        label = "navigationItemIconTint",
    )
    val fontWeight = FontWeight.Medium
    val mode = LocalNavigationBarDisplayMode.current
    val wideLayout = LocalNavigationBarWideLayout.current
    // Converting a dp size with Density.toSp divides out the font scale, so labels render at their
    // dp size whatever the system text scale.
    val labelFontSize = with(LocalDensity.current) {
        (if (wideLayout) {
            NavigationBarDefaults.labelFontSizeWide
        } else {
            NavigationBarDefaults.labelFontSize
        }).toSp()
    }
    // Used only by the TextOnly mode.
    val textFontSize = with(LocalDensity.current) { NavigationBarDefaults.textFontSize.toSp() }

    // The padding is applied after selectable, so the touch area and state mask cover the item's
    // full width, padding included.
    Box(
        modifier = modifier
            .height(NavigationBarDefaults.itemHeight)
            .weight(1f)
            .navigationItemStateMask(
                interactionSource = interactionSource,
                enabled = enabled,
                cornerRadius = NavigationBarDefaults.itemMaskCornerRadius,
            )
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.Tab,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
            )
            .padding(horizontal = NavigationBarDefaults.itemHorizontalPadding)
    ) {
        // Every mode passes label to the icon as its content description, and every icon-showing
        // mode drops the badge while disabled.
        when (mode) {
            NavigationBarDisplayMode.IconAndText -> {
                // The weight with fill false lets a long label shrink and ellipsize instead of
                // pushing the icon out of the centered row.
                if (wideLayout) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        NavigationBarItemIcon(
                            icon = icon,
                            tint = iconTint,
                            label = label,
                            badge = if (enabled) badge else null,
                        )
                        Spacer(Modifier.width(NavigationBarDefaults.iconLabelSpacingWide))
                        Text(
                            text = label,
                            color = labelColor,
                            fontSize = labelFontSize,
                            fontWeight = fontWeight,
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                } else {
                    // Stacked layout: icon pinned near the top, label pinned near the bottom.
                    NavigationBarItemIcon(
                        icon = icon,
                        tint = iconTint,
                        label = label,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = NavigationBarDefaults.iconTopPadding),
                        badge = if (enabled) badge else null,
                    )
                    Text(
                        text = label,
                        color = labelColor,
                        fontSize = labelFontSize,
                        fontWeight = fontWeight,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = NavigationBarDefaults.labelBottomPadding),
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The label stays in layout at alpha 0 when unselected, so the icon's move and the
            // fade never shift the label's position.
            NavigationBarDisplayMode.IconWithSelectedLabel -> {
                // Unselected icons are centered vertically; for example, a 56 dp item with a 24 dp
                // icon gives 16 dp. Selection moves the icon up to the normal top padding.
                val iconTopPadding by animateDpAsState(
                    targetValue = if (selected) {
                        NavigationBarDefaults.iconTopPadding
                    } else {
                        (NavigationBarDefaults.itemHeight - NavigationBarDefaults.iconSize) / 2
                    },
                    animationSpec = tween(300),
                    label = "iconTopPadding"
                )
                val textAlpha by animateFloatAsState(
                    targetValue = if (selected) 1f else 0f,
                    animationSpec = tween(300),
                    label = "textAlpha"
                )
                NavigationBarItemIcon(
                    icon = icon,
                    tint = iconTint,
                    label = label,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = iconTopPadding),
                    badge = if (enabled) badge else null,
                )
                Text(
                    text = label,
                    color = labelColor,
                    fontSize = labelFontSize,
                    fontWeight = fontWeight,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = NavigationBarDefaults.labelBottomPadding)
                        .graphicsLayer { alpha = textAlpha },
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // No icon is drawn here, so no badge appears in this mode.
            NavigationBarDisplayMode.TextOnly -> {
                Text(
                    text = label,
                    color = labelColor,
                    fontSize = textFontSize,
                    fontWeight = fontWeight,
                    modifier = Modifier.align(Alignment.Center),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The label is used only as the icon's content description.
            NavigationBarDisplayMode.IconOnly -> {
                NavigationBarItemIcon(
                    icon = icon,
                    tint = iconTint,
                    label = label,
                    modifier = Modifier.align(Alignment.Center),
                    badge = if (enabled) badge else null,
                )
            }
        }
    }
}

/**
 * The layout's size is the icon's size alone, so a badge never changes item spacing; the badge is
 * placed past the icon's top end corner and may draw outside these bounds.
 */
@Composable
fun NavigationBarItemIcon(
    icon: ImageVector,
    tint: Color,
    label: String,
    badge: Int?,
    modifier: Modifier = Modifier
) {
    // Keyed on badge because the policy captures the count to pick offsets; without the key, a
    // changed count would keep the old offsets.
    val measurePolicy = remember(badge) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // The Image is always the first child; a second child exists only when badge is
                // non-null.
                val iconPlaceable = measurables[0].measure(constraints)
                // Measured with empty, unbounded constraints so the badge keeps its own size
                // whatever the icon constraints are.
                val badgePlaceable = measurables.getOrNull(1)?.measure(Constraints())

                val width: Int = iconPlaceable.width
                val height: Int = iconPlaceable.height

                return layout(width, height) {
                    iconPlaceable.placeRelative(0, 0)
                    // The badge is anchored to the icon's top end corner.
                    if (badgePlaceable != null && badge != null) {
                        val iconWidth = iconPlaceable.width

                        val xOffset: Float
                        val yOffset: Float

                        // Zero or negative counts use the dot offset: a positive x and a negative
                        // y move it right and up past the icon's corner.
                        if (badge <= 0) {
                            val dotOffset = NavigationBarDefaults.badgeDotOffset
                            xOffset = dotOffset.roundToPx().toFloat()
                            yOffset = -dotOffset.roundToPx().toFloat()
                        } else {
                            // Fine-tunes by digit count: 5 shifts -2 dp, 42 stays at 0, 321 shifts
                            // +1 dp, and 1000 or more falls back to 0.
                            val digitXOffset = when {
                                badge < 10 -> (-2).dp
                                badge < 100 -> 0.dp
                                badge < 1000 -> 1.dp
                                else -> 0.dp
                            }
                            val xOffsetDp = NavigationBarDefaults.badgeNumberHorizontalOffset + digitXOffset
                            xOffset = xOffsetDp.roundToPx().toFloat()
                            yOffset = -NavigationBarDefaults.badgeNumberVerticalOffset.roundToPx().toFloat()
                        }

                        // Aligns the badge's right edge with the icon's right edge, then applies
                        // the offset: a 72 px icon, a 30 px badge and a 6 px offset give x = 48.
                        badgePlaceable.placeRelative(
                            x = (iconWidth - badgePlaceable.width + xOffset).roundToInt(),
                            y = yOffset.roundToInt()
                        )
                    }
                }
            }
        }
    }
    // The child order here must match the indices the measure policy reads: icon first, then the
    // badge.
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            Image(
                imageVector = icon,
                contentDescription = label,
                colorFilter = ColorFilter.tint(tint),
                modifier = Modifier.size(NavigationBarDefaults.iconSize)
            )
            if (badge != null) Badge(count = badge)
        }
    )
}
