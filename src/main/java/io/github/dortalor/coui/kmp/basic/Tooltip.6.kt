package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalGroup
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import kotlin.math.max
import kotlin.math.min

@Composable
private fun TooltipBubbleSurface(
    shadow: Modifier,
    containerColor: Color,
    shape: TooltipBubbleShape,
    insetLeft: Dp,
    insetTop: Dp,
    cornerRadius: Dp,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = shadow
            .background(containerColor, shape)
            .padding(horizontal = insetLeft, vertical = insetTop),
        propagateMinConstraints = true,
    ) {
        // Clip the content to the bubble's rounded body and keep it as one traversal group.
        Box(
            modifier = Modifier
                .clip(SquircleShape(cornerRadius, TooltipDefaults.cornerWeight))
                .semantics { traversalGroup = true },
        ) {
            content()
        }
    }
}

private fun placedSlotValue(placedSlot: MutableState<TooltipBubbleSlot>): TooltipBubbleSlot = placedSlot.value

private fun setPlacedSlot(placedSlot: MutableState<TooltipBubbleSlot>, slot: TooltipBubbleSlot) {
    placedSlot.value = slot
}

@Composable
private fun TooltipBubbleSlotMain(bubble: @Composable () -> Unit) {
    TooltipBubbleSlotContent(probe = false, bubble = bubble)
}

@Composable
private fun TooltipBubbleSlotProbe(bubble: @Composable () -> Unit) {
    TooltipBubbleSlotContent(probe = true, bubble = bubble)
}

private fun measureBubble(
    layoutState: TooltipLayoutState?,
    maxWidthPx: Int,
    metrics: TooltipMetrics,
    fixedWidth: Boolean,
    minWidthPx: Int,
    placedContent: @Composable () -> Unit,
    probeContent: @Composable () -> Unit,
    placedSlot: MutableState<TooltipBubbleSlot>,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    var finalSlot: TooltipBubbleSlot = TooltipBubbleSlot.Main

    fun measure(slot: TooltipBubbleSlot, maxWidth: Int, maxHeight: Int): Placeable {
        // Clamped to the incoming constraints and never negative, so a small or negative window
        // width yields a zero-width bound instead of invalid constraints.
        val boundedMaxWidth = max(min(maxWidth, constraints.maxWidth), 0)
        // A fixed-width bubble fills the whole bound; otherwise the requested minimum is capped so
        // it never exceeds the maximum.
        val boundedMinWidth = if (fixedWidth) {
            boundedMaxWidth
        } else {
            min(minWidthPx, boundedMaxWidth)
        }
        // The last slot measured is the one whose placeable is laid out, so it becomes the placed
        // slot below.
        finalSlot = slot
        // The slot already on screen uses the placed content; any other slot is only probed.
        val content = if (slot == placedSlotValue(placedSlot)) placedContent else probeContent
        // Each pass subcomposes a slot at most once: Main for the side probe, then Fallback or
        // Shrunk for any remeasure. Only the first root emitted by the slot is measured.
        return scope.subcompose(slot, content).first().measure(
            Constraints(
                minWidth = max(boundedMinWidth, 0),
                maxWidth = boundedMaxWidth,
                minHeight = 0,
                maxHeight = maxHeight,
            )
        )
    }

    val maxHeight = constraints.maxHeight
    val anchor = layoutState?.anchorBounds
    val viewport = layoutState?.viewport ?: IntSize.Zero
    // Without an anchor or a measured viewport there is nothing to place against, so the bubble
    // only gets the content width plus both horizontal insets, e.g. 200 + 12 + 12 = 224 px.
    val placeable = if (
        layoutState == null ||
        anchor == null ||
        viewport == IntSize.Zero
    ) {
        measure(
            slot = TooltipBubbleSlot.Main,
            maxWidth = maxWidthPx + metrics.insetLeft + metrics.insetRight,
            maxHeight = maxHeight,
        )
    } else {
        var measured: Placeable? = null
        val spacing = layoutState.anchorSpacing(anchor)
        var initialSide = toTooltipSide(layoutState.position, scope.layoutDirection)
        var fallbackSide: TooltipSide? = null

        // A side placement that does not fit falls back to above the anchor.
        if (initialSide == TooltipSide.Left || initialSide == TooltipSide.Right) {
            val horizontalMaxWidth = tooltipMaxWindowWidth(
                side = initialSide,
                anchor = anchor,
                viewport = viewport,
                metrics = metrics,
                maxWidth = maxWidthPx,
                anchorSpacing = spacing,
            )
            // The side probe uses Main; if the side is kept, this placeable is reused without a
            // second measure.
            val probe = measure(TooltipBubbleSlot.Main, horizontalMaxWidth, maxHeight)
            if (tooltipSideFallsBackToVertical(anchor, viewport, metrics, probe.height)) {
                initialSide = TooltipSide.Above
                fallbackSide = TooltipSide.Above
            } else {
                measured = probe
            }
        }

        // Written on every pass, so a cleared fallback resets to null.
        layoutState.fallbackSide = fallbackSide
        if (measured == null) {
            val maxWidth = tooltipMaxWindowWidth(
                side = initialSide,
                anchor = anchor,
                viewport = viewport,
                metrics = metrics,
                maxWidth = maxWidthPx,
                anchorSpacing = spacing,
            )
            val slot = if (fallbackSide != null) {
                TooltipBubbleSlot.Fallback
            } else {
                TooltipBubbleSlot.Main
            }
            measured = measure(slot, maxWidth, maxHeight)
            val shrunkHeight = tooltipVerticalSide(
                side = initialSide,
                anchor = anchor,
                viewport = viewport,
                bubbleHeight = measured.height,
                anchorSpacing = spacing,
            ).second
            // Remeasure only when the space left on the vertical side is smaller than the bubble,
            // with the height bound never below 0.
            if (shrunkHeight != null && shrunkHeight < measured.height) {
                measured = measure(
                    slot = TooltipBubbleSlot.Shrunk,
                    maxWidth = maxWidth,
                    maxHeight = max(shrunkHeight, 0),
                )
            }
        }
        // Set by either the kept side probe or the measure above.
        measured!!
    }
    // Written only on change, which keeps redundant state writes out of the measure pass.
    if (placedSlotValue(placedSlot) != finalSlot) {
        setPlacedSlot(placedSlot, finalSlot)
    }
    return scope.layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}
