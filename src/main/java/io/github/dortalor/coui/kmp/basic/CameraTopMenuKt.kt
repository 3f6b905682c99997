/*
 * Builds the single-row content of a camera top menu and helpers that measure and place a sliding
 * menu panel. The measure helper asks the geometry for a window from the item group, the current
 * progress and the final height. It then measures the panel at a fixed size and shifts it left by
 * that window's x. The composable shows the first option row: an icon when the row has no title,
 * otherwise a faded title, followed by equally weighted options that report clicks through the
 * given callbacks.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Places the panel at the window's x offset, top-aligned; placeRelative mirrors the x in
 * right-to-left layouts.
 */
private fun topMenuPanelPlaceAtX(
    placeable: Placeable,
    window: TopMenuWindow,
    scope: Placeable.PlacementScope,
) {
    with(scope) {
        placeable.placeRelative(x = window.x, y = 0)
    }
}

/**
 * Places the panel at the negated window offset, so the panel point at window.x lands on the
 * layout's origin.
 */
private fun topMenuPanelPlaceNegativeX(
    placeable: Placeable,
    window: TopMenuWindow,
    scope: Placeable.PlacementScope,
) {
    with(scope) {
        placeable.placeRelative(x = -window.x, y = 0)
    }
}

// Measures the panel at its full width and final height, then shifts it back by the window offset.
private fun topMenuPanelMeasure(
    geometry: TopMenuGeometry,
    location: TopMenuLocation,
    progress: () -> Float,
    finalHeight: MeasureScope.() -> Int,
    measureScope: MeasureScope,
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Progress and final height are read during measurement, so changes to them re-run measure and
    // placement without recomposing.
    val window = geometry.window(location.group, progress(), measureScope.finalHeight())
    val placeable = measurable.measure(
        Constraints.fixed(geometry.panelWidth, measureScope.finalHeight()),
    )

    // The layout takes the parent's maximum size whatever the panel width, so these constraints
    // need bounded maximums; with window.x = 120 the panel is drawn starting at x = -120.
    return measureScope.layout(constraints.maxWidth, constraints.maxHeight) {
        topMenuPanelPlaceNegativeX(placeable, window, this)
    }
}

@Composable
internal fun TopMenuSingleContent(
    item: CameraTopMenuItem,
    iconStartX: () -> Float,
    contentAlpha: () -> Float,
    iconProgress: () -> Float,
    onItemClick: (String) -> Unit,
    onOptionSelected: (String, String, Int) -> Unit,
    colors: CameraTopMenuColors,
) {
    // Only the first row is shown, and first() throws if the item has no option rows.
    val row = item.options.first()
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An untitled row shows a tappable icon in the title's place; a titled row shows fading
        // text instead.
        if (row.title == null) {
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .offset {
                        // The icon slides from iconStartX to zero as progress rises; with
                        // iconStartX = 40 and progress 0.25 it sits at 30 px. This is read at
                        // placement, so no recomposition happens.
                        IntOffset(
                            x = (iconStartX() * (1f - iconProgress())).roundToInt(),
                            y = 0,
                        )
                    }
                    .size(CameraTopMenuDefaults.ItemSize)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = { topMenuSingleContentItemClick(onItemClick, item) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // An unspecified tint draws the painter with its own colors.
                Icon(
                    painter = item.Icon,
                    contentDescription = item.contentDescription,
                    modifier = Modifier.size(CameraTopMenuDefaults.IconSize),
                    tint = Color.Unspecified,
                )
            }
        } else {
            TopMenuTitle(
                text = row.title,
                textAlign = TextAlign.Center,
                colors = colors,
                modifier = Modifier
                    .width(CameraTopMenuDefaults.TitleWidth)
                    .graphicsLayer { alpha = contentAlpha() },
            )
        }

        // End padding applies only beside a title; the icon layout lets the options run to the
        // edge.
        val endPadding = if (row.title == null) 0.dp else CameraTopMenuDefaults.PanelPaddingEnd
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(end = endPadding)
                .graphicsLayer { alpha = contentAlpha() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every option gets equal width, and the option whose index equals selectedIndex is
            // shown as selected. If selectedIndex matches no index, none is selected.
            row.options.forEachIndexed { optionIndex, option ->
                TopMenuOption(
                    text = option,
                    selected = optionIndex == row.selectedIndex,
                    onClick = {
                        topMenuSingleContentOptionClick(
                            onOptionSelected = onOptionSelected,
                            item = item,
                            row = row,
                            index = optionIndex,
                        )
                    },
                    colors = colors,
                    modifier = Modifier
                        .weight(1f)
                        .height(CameraTopMenuDefaults.ItemSize),
                )
            }
        }
    }
}
