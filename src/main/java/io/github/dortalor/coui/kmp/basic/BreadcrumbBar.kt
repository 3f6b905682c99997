/*
 * Renders a horizontally scrolling row of clickable path segments separated by arrow icons, and
 * scrolls the row so the highlighted segment sits centred. BreadcrumbBar walks the items, placing
 * a BreadcrumbSeparator before every segment except the first and a BreadcrumbSegment for each
 * item. Only the highlighted segment reports its laid-out position and width through onPositioned.
 * Those values go into three pieces of state that the two LaunchedEffects read to compute a
 * centred scroll offset. joinToPath flattens the same items into a single string built from their
 * paths.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Image
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.arrowRight
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * A horizontal path breadcrumb bar.
 *
 * @param items Current path items.
 * @param onItemClick Called with the selected item index.
 * @param highlightIndex Current location. Defaults to the last item.
 * @param enabled Whether the whole bar is enabled.
 */
@Composable
fun BreadcrumbBar(
    items: List<BreadcrumbItem>,
    onItemClick: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    highlightIndex: Int = items.lastIndex,
    enabled: Boolean = true,
    colors: BreadcrumbBarColors = BreadcrumbBarDefaults.breadcrumbBarColors(),
    insideMargin: PaddingValues = BreadcrumbBarDefaults.insideMargin,
    itemMaxWidth: Dp = BreadcrumbBarDefaults.itemMaxWidth,
    scrollState: ScrollState? = null,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication = LocalIndication.current
) {
    // Each click lambda reads this state when it fires, so a new onItemClick passed on
    // recomposition is used even by lambdas created earlier.
    val onItemClickState = rememberUpdatedState(onItemClick)
    // With no caller state, a locally remembered one is used; passing your own lets the caller
    // read or drive the scroll position.
    val currentScrollState = scrollState ?: rememberScrollState()
    // A negative index, such as the default items.lastIndex of -1 for an empty list, means nothing
    // is highlighted, and both effects return early.
    val hasValidHighlight = highlightIndex >= 0
    // These three values are filled in only by the highlighted segment's onPositioned callback; x
    // and width are in pixels, measured from the start of the scrollable content.
    var activeItemX by remember { mutableFloatStateOf(0f) }
    var activeItemWidth by remember { mutableFloatStateOf(0f) }
    // Flips from false to true once, at the first layout of a highlighted segment, and is never
    // reset; this makes it a one-shot key for the second effect.
    var hasActiveItem by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // Center the highlighted item in the viewport when the highlight changes.
    LaunchedEffect(highlightIndex) {
        // Without a measured width there is nothing to centre yet; the second effect handles the
        // first layout.
        if (!hasValidHighlight || !hasActiveItem || activeItemWidth <= 0) return@LaunchedEffect
        val viewportWidth = currentScrollState.viewportSize.toFloat()
        if (viewportWidth > 0) {
            // Centring offset: for an item at x = 500 px with width 100 px in a 300 px viewport,
            // the target is 500 - (300 - 100) / 2 = 400, and it is then clamped to [0, maxValue],
            // so with maxValue 350 it becomes 350.
            val target = (activeItemX - (viewportWidth - activeItemWidth) / 2f)
                .coerceIn(0f, currentScrollState.maxValue.toFloat())
            currentScrollState.animateScrollTo(target.toInt())
        }
    }

    // Jump to the highlighted item once it has been laid out for the first time.
    LaunchedEffect(hasActiveItem) {
        // Keyed on hasActiveItem, so this runs when the highlighted item is first measured and
        // jumps there without animation; later highlight changes are animated by the effect above.
        if (!hasValidHighlight || !hasActiveItem || activeItemWidth <= 0) return@LaunchedEffect
        val viewportWidth = currentScrollState.viewportSize.toFloat()
        if (viewportWidth > 0) {
            val target = (activeItemX - (viewportWidth - activeItemWidth) / 2f)
                .coerceIn(0f, currentScrollState.maxValue.toFloat())
            currentScrollState.scrollTo(target.toInt())
        }
    }

    // horizontalScroll comes before padding, so insideMargin scrolls with the content; this is why
    // the left padding is added to activeItemX below.
    Row(
        modifier = modifier
            .horizontalScroll(currentScrollState)
            .padding(insideMargin),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEachIndexed { index, item ->
            if (index > 0) {
                BreadcrumbSeparator(
                    color = if (enabled) colors.separatorColor else colors.disabledColor
                )
            }

            // A null text falls back to the item's path.
            val displayText = item.text ?: item.path

            BreadcrumbSegment(
                text = displayText,
                highlighted = hasValidHighlight && index == highlightIndex,
                enabled = enabled,
                colors = colors,
                itemMaxWidth = itemMaxWidth,
                interactionSource = interactionSource,
                indication = indication,
                onPositioned = if (hasValidHighlight && index == highlightIndex) {
                    { x, width ->
                        // Scroll offsets count from before the row's start margin.
                        activeItemX = x + with(density) { insideMargin.calculateLeftPadding(layoutDirection).toPx() }
                        activeItemWidth = width
                        // Set only once; later layout passes update just the position and width.
                        if (!hasActiveItem) hasActiveItem = true
                    }
                } else {
                    // Segments that are not highlighted attach no positioning modifier and report
                    // nothing.
                    null
                },
                onClick = { onItemClickState.value.invoke(index) }
            )
        }
    }
}

@Composable
private fun BreadcrumbSegment(
    text: String,
    highlighted: Boolean,
    enabled: Boolean,
    colors: BreadcrumbBarColors,
    itemMaxWidth: Dp,
    interactionSource: MutableInteractionSource?,
    indication: Indication,
    onPositioned: ((Float, Float) -> Unit)?,
    onClick: () -> Unit
) {
    // If the caller supplies one interactionSource, every segment emits its press and hover
    // interactions into that same source.
    val segmentInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Disabled takes precedence over highlighted, for both background and text colour.
    val backgroundColor =
        if (!enabled) {
            colors.disabledBackgroundColor
        } else if (highlighted) {
            colors.highlightBackgroundColor
        } else {
            colors.backgroundColor
        }
    val textColor =
        when {
            !enabled -> colors.disabledColor
            highlighted -> colors.highlightColor
            else -> colors.color
        }

    // onGloballyPositioned is placed before the horizontal padding, so the reported width includes
    // that padding. Clip comes before background and clickable, so both the fill and the
    // indication are pill-shaped.
    Box(
        modifier = Modifier
            .height(BreadcrumbBarDefaults.itemHeight)
            .widthIn(max = itemMaxWidth)
            .then(
                if (onPositioned != null) Modifier.onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInParent()
                    // The x value is relative to the Row's padded content area, not to the
                    // viewport, so it does not change as the row scrolls.
                    onPositioned(position.x, coordinates.size.width.toFloat())
                } else Modifier
            )
            .clip(CircleShape)
            .background(color = backgroundColor)
            .clickable(
                interactionSource = segmentInteractionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = BreadcrumbBarDefaults.itemHorizontalPadding, vertical = 0.dp),
        contentAlignment = Alignment.Center
    ) {
        // Text longer than itemMaxWidth minus the horizontal padding is cut to one line with an
        // ellipsis.
        Text(
            text = text,
            color = textColor,
            fontSize = COUITheme.textStyles.bodyM.fontSize,
            fontWeight = if (highlighted) FontWeight.Medium else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun RowScope.BreadcrumbSeparator(
    color: Color
) {
    val layoutDirection = LocalLayoutDirection.current

    // Each separator occupies 18 dp of width: 4 dp of padding on each side plus the 10 dp icon.
    Image(
        COUIIcons.Basic.arrowRight,
        contentDescription = null,
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 0.dp)
            .size(width = 10.dp, height = 16.dp)
            .graphicsLayer {
                // Mirrors the arrow horizontally so it points in the reading direction for
                // right-to-left layouts.
                scaleX = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
            }
            .align(Alignment.CenterVertically),
        colorFilter = ColorFilter.tint(color)
    )
}

/**
 * Joins breadcrumb item paths into a single path string.
 */
fun List<BreadcrumbItem>.joinToPath(separator: String = "/"): String =
    joinToString(separator) { it.path }
