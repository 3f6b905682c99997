package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection

/**
 * Horizontal dropdown item row: picks how many items to show, sizes and places their cells in a
 * custom layout, and wires their click and two-line state.
 */
@Composable
fun DropdownHorizontalItems(
    items: List<DropdownItem>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors()
) {
    // Rows with any text label show at most 3 items, icon-only rows up to 5.
    val hasText = items.any { it.text.isNotBlank() }
    val visibleLimit = if (hasText) 3 else 5
    val visibleItems = items.take(visibleLimit)
    // An empty list composes nothing and registers no handles.
    if (visibleItems.isEmpty()) return

    // Icon rows are laid out for at least 3 columns, so 2 icons are sized as if there were 3 and
    // leave the last slot empty; the upper bound of 5 matches the take above.
    val targetColumns = if (hasText) 3 else visibleItems.size.coerceIn(3, 5)
    val rowEdgeMargin = if (hasText) {
        DropdownDefaults.horizontalTextEdgeMargin
    } else {
        DropdownDefaults.horizontalIconEdgeMargin
    }
    val rowSpacing = if (hasText) {
        DropdownDefaults.horizontalTextSpacing
    } else {
        DropdownDefaults.horizontalIconSpacing
    }
    val currentOnItemClick = rememberUpdatedState(onItemClick)

    val gestureHost = LocalPopupListGestureHost.current
    // A change in the visible count makes new handles, and the effect below then registers the new
    // set in place of the old one.
    val maskItemHandles = remember(visibleItems.size) { List(visibleItems.size) { PopupListItemHandle() } }
    visibleItems.forEachIndexed { index, _ ->
        maskItemHandles[index].setHorizontal(true)
        maskItemHandles[index].setEnabled(enabled && visibleItems[index].enabled)
        // The remembered lambda keeps the same instance across recompositions, and it reads the
        // latest onItemClick through the updated state.
        val onClick = remember(currentOnItemClick, index) { { currentOnItemClick.value(index) } }
        maskItemHandles[index].setOnClick(onClick)
    }
    if (gestureHost != null) {
        DisposableEffect(gestureHost, maskItemHandles) {
            maskItemHandles.forEach { gestureHost.register(it) }
            onDispose {
                gestureHost.clearHorizontalRow(maskItemHandles)
                maskItemHandles.forEach { gestureHost.unregister(it) }
            }
        }
    }
    val rowParentData = remember(maskItemHandles) {
        PopupHorizontalRowParentData { maskItemHandles }
    }

    val labels = visibleItems.map { it.text }
    // The flag is only ever set to true, which puts every cell on two lines. It resets when the
    // labels change.
    var forceTwoLines by remember(labels) { mutableStateOf(false) }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .then(if (gestureHost != null) rowParentData else Modifier),
        content = {
            visibleItems.forEachIndexed { index, item ->
                DropdownHorizontalCell(
                    item = item,
                    hasText = hasText,
                    enabled = enabled && item.enabled,
                    colors = dropdownColors,
                    hasHost = gestureHost != null,
                    forceTwoLines = forceTwoLines,
                    onForceTwoLines = { forceTwoLines = true },
                    onClick = { currentOnItemClick.value(index) }
                )
            }
        },
        measurePolicy = remember(rowEdgeMargin, rowSpacing, hasText, targetColumns, maskItemHandles) {
            MeasurePolicy { measurables, constraints ->
                val edgeMarginPx = rowEdgeMargin.roundToPx()
                val minSpacingPx = DropdownDefaults.horizontalMinSpacing.roundToPx()
                val preferredSpacingPx = rowSpacing.roundToPx()
                val cellMinWidthPx = if (hasText) {
                    DropdownDefaults.horizontalTextMinWidth.roundToPx()
                } else {
                    DropdownDefaults.horizontalIconCellSize.roundToPx()
                }
                val naturalWidth = edgeMarginPx * 2 + targetColumns * cellMinWidthPx + (targetColumns - 1) * preferredSpacingPx
                // With unbounded width the row falls back to the width it needs at the preferred
                // spacing.
                val rowWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else naturalWidth
                // Spacing gets what is left after the minimum cell widths, clamped between the
                // minimum and preferred spacing. For example, a 300px row with 16px margins and
                // three 80px cells gives (300 - 32 - 240) / 2 = 14px.
                val spacingPx = if (targetColumns > 1) {
                    ((rowWidth - edgeMarginPx * 2 - targetColumns * cellMinWidthPx) / (targetColumns - 1))
                        .coerceIn(minSpacingPx, preferredSpacingPx)
                } else {
                    0
                }
                // Cells take the width left after the clamped spacing, so they grow on wide rows.
                // On a row too narrow for the minimum spacing this can go negative, hence the
                // floor at 0.
                val cellWidthPx = ((rowWidth - edgeMarginPx * 2 - (targetColumns - 1) * spacingPx) / targetColumns)
                    .coerceAtLeast(0)
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixedWidth(cellWidthPx))
                }
                val maxHeight = placeables.maxOfOrNull { it.height } ?: 0
                val totalWidth = rowWidth.coerceAtLeast(constraints.minWidth)
                val maskRadius = if (hasText) {
                    DropdownDefaults.horizontalTextMaskRadius.toPx()
                } else {
                    DropdownDefaults.horizontalIconMaskRadius.toPx()
                }
                val maskHeightCap = if (hasText) {
                    0f
                } else {
                    DropdownDefaults.horizontalIconCellSize.toPx()
                }

                // Record each cell's bounds (mirrored in RTL) on its handle for the gesture host.
                placeables.forEachIndexed { index, placeable ->
                    val naturalLeft = edgeMarginPx + index * (cellWidthPx + spacingPx)
                    // placeRelative mirrors placement by itself, but handle bounds are stored as
                    // absolute x, so they are mirrored by hand. For example, totalWidth 300,
                    // naturalLeft 16 and cell 80 give left 204.
                    val left = if (layoutDirection == LayoutDirection.Rtl) {
                        totalWidth - naturalLeft - cellWidthPx
                    } else {
                        naturalLeft
                    }
                    maskItemHandles.getOrNull(index)?.let { handle ->
                        handle.setLeft(left)
                        handle.setRight(left + cellWidthPx)
                        handle.setLocalTop(0f)
                        handle.setLocalBottom(placeable.height)
                        handle.setMaskRadius(maskRadius)
                        handle.setMaskHeightCap(maskHeightCap)
                    }
                }

                layout(totalWidth, maxHeight) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(
                            x = edgeMarginPx + index * (cellWidthPx + spacingPx),
                            y = 0
                        )
                    }
                }
            }
        }
    )
}
