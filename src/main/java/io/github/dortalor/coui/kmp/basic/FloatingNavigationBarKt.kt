/*
 * Renders one entry of a floating navigation bar as a custom Layout holding an icon, two stacked
 * copies of the label and an optional badge. A remembered handle is set as the layout id, and its
 * selected, enabled, largeIcon and onClick fields are updated after composition; its itemWidth is
 * read back here. When that width changes, a coroutine crossfades the two label copies while the
 * measure policy lays one out at the old width and one at the new. Keyboard, focus, hover and
 * accessibility activation all call the latest onClick.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.em
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun FloatingNavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    largeIcon: Boolean = false,
    badge: Int? = null,
    colors: FloatingNavigationBarColors = FloatingNavigationBarDefaults.itemColors(),
) {
    val barState = LocalFloatingNavigationBarState.current
    val handle = remember { FloatingNavigationItemHandle() }
    // rememberUpdatedState lets the key handler and the semantics click action call the newest
    // onClick, not the lambda captured when they were first built.
    val currentOnClick by rememberUpdatedState(onClick)
    // SideEffect runs only after a composition succeeds, so the handle never holds values from a
    // composition that was discarded.
    SideEffect {
        handle.selected = selected
        handle.enabled = enabled
        handle.largeIcon = largeIcon
        handle.onClick = onClick
    }

    // While the bar slides its indicator, the slide target is shown as selected.
    val slideTarget = barState?.slideTarget
    // For example, if the bar is sliding toward another item, this item is drawn unselected even
    // when selected is true. When slideTarget is null, the selected parameter decides.
    val shownSelected = if (slideTarget != null) slideTarget == handle else selected
    val contentColor = colors.contentColor(enabled, shownSelected)

    val density = LocalDensity.current
    // toSp converts the dp label size using the current density, so the style is rebuilt only when
    // the density changes.
    val labelStyle = remember(density) {
        with(density) {
            TextStyle(
                fontSize = FloatingNavigationBarDefaults.labelTextSize.toSp(),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 1.1719f.em,
                lineHeightStyle = LineHeightStyle(
                    LineHeightStyle.Alignment.Proportional,
                    LineHeightStyle.Trim.None,
                ),
            )
        }
    }

    val itemWidth = handle.itemWidth
    val titleAlpha = remember { Animatable(1f) }
    val shortTitleAlpha = remember { Animatable(0f) }
    val widthChange = remember { FloatingNavigationItemWidthChange() }
    // Restarting on every itemWidth change cancels any running crossfade. lastWidth is recorded
    // first, so a first width (0 to 200) or a repeated width only updates it. For 200 to 150
    // (shrinking), maxWidth is 200 and minWidth is 150. The title fades from 1 to 0 while the
    // short copy fades from 0 to 1. Growing runs the reverse.
    LaunchedEffect(itemWidth) {
        val previous = widthChange.lastWidth
        widthChange.lastWidth = itemWidth
        if (previous > 0 && previous != itemWidth && itemWidth > 0) {
            val shrinking = itemWidth < previous
            widthChange.maxWidth = maxOf(previous, itemWidth)
            widthChange.minWidth = minOf(previous, itemWidth)
            widthChange.animating = true
            // Crossfade between the label laid out at the wider and at the narrower width.
            coroutineScope {
                titleAlpha.snapTo(if (shrinking) 1f else 0f)
                shortTitleAlpha.snapTo(if (shrinking) 0f else 1f)
                launch { titleAlpha.animateTo(if (shrinking) 0f else 1f) }
                launch { shortTitleAlpha.animateTo(if (shrinking) 1f else 0f) }
            }
            // coroutineScope returns only after both animations finish, so animating stays true
            // for the whole crossfade.
            widthChange.animating = false
        } else if (widthChange.animating) {
            // An interrupted crossfade is settled so only the title stays visible.
            widthChange.animating = false
            titleAlpha.snapTo(1f)
            shortTitleAlpha.snapTo(0f)
        }
    }

    val interactionSource = remember { MutableInteractionSource() }
    val showBadge = badge != null && enabled

    // Keyed on badge and largeIcon because the policy reads them. The widthChange fields are read
    // at measure time instead. Children are indexed as icon 0, title 1, short label 2, and badge 3
    // when present.
    val measurePolicy = remember(badge, largeIcon) {
        MeasurePolicy { measurables, constraints ->
            val width = if (constraints.hasBoundedWidth) {
                constraints.maxWidth
            } else {
                FloatingNavigationBarDefaults.itemMaxWidth.roundToPx()
            }
            val height = if (constraints.hasBoundedHeight) {
                constraints.maxHeight
            } else {
                FloatingNavigationBarDefaults.itemHeight.roundToPx()
            }
            val iconSize = (
                if (largeIcon) FloatingNavigationBarDefaults.largeIconSize else FloatingNavigationBarDefaults.iconSize
                ).roundToPx()
            val iconPlaceable = measurables[0].measure(Constraints.fixed(iconSize, iconSize))
            val animating = widthChange.animating
            // Outside a crossfade, both labels get the item width. During one, for example
            // shrinking 200 to 150, the title is fixed at 200 and the short copy at 150. Both are
            // centered in the 150-wide item, so the title starts at x = -25 and overhangs by 25 on
            // each side.
            val titleWidth = if (animating) widthChange.maxWidth else width
            val shortWidth = if (animating) widthChange.minWidth else width
            val titlePlaceable = measurables[1].measure(Constraints(minWidth = titleWidth, maxWidth = titleWidth))
            val shortPlaceable = measurables[2].measure(Constraints(minWidth = shortWidth, maxWidth = shortWidth))
            val badgePlaceable = measurables.getOrNull(3)?.measure(Constraints())
            val iconTopMargin = FloatingNavigationBarDefaults.iconTopPadding.roundToPx()
            // Uses the regular icon size even when largeIcon is set, so labels sit at the same
            // height on every item.
            val titleTop = FloatingNavigationBarDefaults.iconSize.roundToPx() +
                iconTopMargin +
                FloatingNavigationBarDefaults.labelTopSpacing.roundToPx()
            layout(width, height) {
                val iconLeft = (width - iconSize) / 2
                // A large icon gets a negative top and extends above the item's bounds by
                // largeIconOverflow.
                val iconTop = if (largeIcon) {
                    -FloatingNavigationBarDefaults.largeIconOverflow.roundToPx()
                } else {
                    iconTopMargin
                }
                iconPlaceable.placeRelative(iconLeft, iconTop)
                titlePlaceable.placeRelative((width - titlePlaceable.width) / 2, titleTop)
                shortPlaceable.placeRelative((width - shortPlaceable.width) / 2, titleTop)
                if (badgePlaceable != null) {
                    // A badge child exists only when badge is non-null, so the 0 fallback only
                    // satisfies the nullable type. A count of zero or less puts the badge flush
                    // inside the icon's top-right corner.
                    val count = badge ?: 0
                    val iconRight = iconLeft + iconSize
                    when {
                        // With a large icon, the badge top is clamped to 0, so it stays inside the
                        // item even though the icon starts above it.
                        largeIcon -> badgePlaceable.placeRelative(
                            iconRight - badgePlaceable.width,
                            maxOf(0, iconTop),
                        )
                        count <= 0 -> badgePlaceable.placeRelative(
                            iconRight - badgePlaceable.width,
                            iconTop,
                        )
                        else -> {
                            // Positive counts push the badge past the icon's right edge by an
                            // amount chosen by digit count: 7 uses one digit, 42 uses two, and 100
                            // or more uses three. It is also raised by badgeTopOverflow.
                            val overflow = when {
                                count < 10 -> FloatingNavigationBarDefaults.badgeEndOverflowOneDigit
                                count < 100 -> FloatingNavigationBarDefaults.badgeEndOverflowTwoDigits
                                else -> FloatingNavigationBarDefaults.badgeEndOverflowThreeDigits
                            }.roundToPx()
                            badgePlaceable.placeRelative(
                                iconRight + overflow - badgePlaceable.width,
                                iconTop - FloatingNavigationBarDefaults.badgeTopOverflow.roundToPx(),
                            )
                        }
                    }
                }
            }
        }
    }

    Layout(
        content = {
            Image(
                imageVector = icon,
                contentDescription = null,
                colorFilter = if (contentColor.isSpecified) ColorFilter.tint(contentColor) else null,
            )
            // Optical offset of the label, relative to its text size.
            Text(
                label,
                modifier = Modifier
                    .padding(
                        top = with(density) {
                            (FloatingNavigationBarDefaults.labelTextSize.toPx() * 0.12841797f).toDp()
                        },
                    )
                    .graphicsLayer { alpha = titleAlpha.value },
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = labelStyle,
            )
            Text(
                label,
                modifier = Modifier
                    .padding(
                        top = with(density) {
                            (FloatingNavigationBarDefaults.labelTextSize.toPx() * 0.12841797f).toDp()
                        },
                    )
                    .graphicsLayer { alpha = shortTitleAlpha.value },
                color = contentColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = labelStyle,
            )
            if (showBadge) {
                // Added only when showBadge is true, which also requires enabled. A disabled item
                // therefore shows no badge, and the policy's getOrNull(3) finds nothing.
                Badge(count = badge)
            }
        },
        modifier = Modifier
            .layoutId(handle)
            .then(modifier)
            .navigationItemStateMask(
                interactionSource,
                enabled && !largeIcon,
                FloatingNavigationBarDefaults.itemHeight / 2,
                -FloatingNavigationBarDefaults.itemMaskHorizontalOutset,
            )
            .hoverable(interactionSource, enabled)
            .focusable(enabled, interactionSource)
            .onKeyEvent { event ->
                val activate = event.key == Key.Enter ||
                    event.key == Key.NumPadEnter ||
                    event.key == Key.Spacebar
                // Activation happens on key up of Enter, NumPadEnter or Space, and only those
                // events are consumed. Key down and all other keys return false and pass on to
                // other handlers.
                if (enabled && activate && event.type == KeyEventType.KeyUp) {
                    currentOnClick()
                    true
                } else {
                    false
                }
            }
            .semantics(mergeDescendants = true) {
                // The merged node is exposed as a tab whose selected state follows the shown
                // selection, so it matches the sliding indicator.
                role = Role.Tab
                this.selected = shownSelected
                // An item already shown as selected offers no click action. Otherwise, the action
                // returns enabled, so a disabled item reports the click as not handled.
                if (!shownSelected) {
                    this.onClick {
                        if (enabled) {
                            currentOnClick()
                        }
                        enabled
                    }
                }
                // Marks the node so accessibility services report the item as unavailable.
                if (!enabled) {
                    disabled()
                }
            },
        measurePolicy = measurePolicy,
    )
}
