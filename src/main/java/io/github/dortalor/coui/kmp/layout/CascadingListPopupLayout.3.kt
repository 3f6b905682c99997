package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntRect
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.LocalPopupListRole
import io.github.dortalor.coui.kmp.basic.PopupCornerRadius
import io.github.dortalor.coui.kmp.basic.PopupCornerWeight
import io.github.dortalor.coui.kmp.basic.PopupGestureRelay
import io.github.dortalor.coui.kmp.basic.PopupListRole
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import kotlinx.coroutines.coroutineScope

private val CascadingPopupCornerRadius = PopupCornerRadius

private fun DisposableEffectScope.popupRelayEffect(
    gestureRelay: PopupGestureRelay,
    subPanel: CascadeSubPanel?,
): DisposableEffectResult {
    gestureRelay.setSubPanel(subPanel)
    // Passes the same panel that was set, so the relay can match it when clearing.
    return onDispose {
        gestureRelay.clearSubPanel(subPanel)
    }
}

private fun recordAnchorRow(
    geometryHolder: CascadeGeometryHolder,
    anchorRows: SnapshotStateMap<DropdownItem, IntRect>,
    displayedItemDelegate: MutableState<DropdownItem?>,
    item: DropdownItem,
    coordinates: LayoutCoordinates,
) {
    val main = geometryHolder.mainCoordinates
    // Rows are recorded only while no sub list is displayed, so the anchor rectangle stays fixed
    // once a sub list opens. Both layouts must be attached.
    if (main != null && main.isAttached && coordinates.isAttached && displayedItemDelegate.value == null) {
        val offset = main.localPositionOf(coordinates, Offset.Zero)
        // Position is truncated and the size is added, e.g. offset (0, 48.7) with size 200x40
        // gives IntRect(0, 48, 200, 88).
        anchorRows[item] = IntRect(
            left = offset.x.toInt(),
            top = offset.y.toInt(),
            right = offset.x.toInt() + coordinates.size.width,
            bottom = offset.y.toInt() + coordinates.size.height,
        )
    }
}

/**
 * The band is measured at its animated height but the layout always reports the full incoming
 * size, so the parent's size stays fixed while the band moves and grows inside it.
 */
private fun Modifier.cascadeBand(
    geometryHolder: CascadeGeometryHolder,
    progress: () -> Float,
): Modifier = layout { measurable, constraints ->
    val t = progress()
    val top = geometryHolder.bandTop(t)
    val height = geometryHolder.bandHeight(t, constraints.maxHeight.toFloat())
    val placeable = measurable.measure(
        Constraints.fixed(constraints.maxWidth, height.toInt()),
    )
    layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(0, top.toInt())
    }
}

private fun Modifier.cascadeContentClip(
    geometryHolder: CascadeGeometryHolder,
    progress: () -> Float,
    squircleEnabled: Boolean,
): Modifier = drawWithCache {
    // One Path is reused across frames and rewound before each rebuild.
    val path = Path()
    val cornerRadiusPx = CascadingPopupCornerRadius.toPx()
    onDrawWithContent {
        val t = progress()
        val top = geometryHolder.bandTop(t)
        val height = geometryHolder.bandHeight(t, size.height)
        // A zero or negative band height skips drawing, so the content is not drawn at all.
        if (height <= 0f) return@onDrawWithContent

        path.rewind()
        addSquircleRect(
            path = path,
            width = size.width,
            height = height,
            radius = cornerRadiusPx,
            weight = PopupCornerWeight,
            enableSquircle = squircleEnabled,
        )
        // The shape is built at the origin, then shifted to the band top so it matches the
        // cascadeBand placement.
        path.translate(Offset(0f, top))
        clipPath(path, ClipOp.Intersect) { this@onDrawWithContent.drawContent() }
    }
}

// Consumes every pointer event so touches don't reach the content below.
private fun Modifier.blockPopupTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

private fun Modifier.mainAreaDismiss(
    geometryHolder: CascadeGeometryHolder,
    touchSlop: Float,
    active: () -> Boolean,
    entered: () -> Boolean,
    onCollapse: () -> Unit,
): Modifier = pointerInput(Unit) { coroutineScope {
    // A tap on the main area that doesn't move past the touch slop collapses the sub list.
    awaitEachGesture {
        // requireUnconsumed is false so taps that rows already consumed still reach this handler.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Nothing happens while inactive or once the pointer has entered the sub panel.
        if (!active() || entered()) return@awaitEachGesture
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        if ((up.position - down.position).getDistance() <= touchSlop &&
            geometryHolder.mainCoordinates?.isAttached == true
        ) {
            // The up event is consumed so handlers that check consumption skip this tap.
            up.consume()
            onCollapse()
        }
    }
}}

@Composable
private fun CascadingMainList(
    entries: List<DropdownEntry>,
    expandedItem: DropdownItem?,
    holdExpandedRow: Boolean,
    dropdownColors: DropdownColors,
    onExpand: (DropdownItem) -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
    onAnchorRow: (DropdownItem, LayoutCoordinates) -> Unit,
) {
    CompositionLocalProvider(LocalPopupListRole provides PopupListRole.Main) {
        CascadingMainColumn(
            entries = entries,
            expandedItem = expandedItem,
            holdExpandedRow = holdExpandedRow,
            dropdownColors = dropdownColors,
            onExpand = onExpand,
            onLeafSelected = onLeafSelected,
            onAnchorRow = onAnchorRow,
        )
    }
}
