/*
 * Builds a popup list: a measured column of rows, a selection mask driven by gestures,
 * window-aware placement and the animated panel that holds them. Rows marked with popupListItem
 * put handles on a PopupListGestureHost, which reaches them through a composition local. The
 * column's measure policy writes each row's vertical span, the list width and a snapped height
 * back into that host, and the pointer handler and mask drawing read the same host. When a
 * PopupGestureRelay is provided, a Main and a Sub list publish their hosts into it, so
 * relaySubMenuMove can carry a press from one list into the other. rememberListPopupLayoutInfo
 * derives the usable window rectangle, margins and transform origins, falling back to predictions
 * until ListPopupContent has reported a non-zero size.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider.Align
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.CoroutineScope
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * popupMaskColor raises each channel to this power to reach linear space, scales it, then takes
 * the inverse power.
 */
private const val MASK_COLOR_GAMMA = 2.2f
/**
 * Last MaskGeometry argument for the capsule masks of single-line rows; multi-line rows and
 * horizontal cells use POPUP_MASK_CORNER_WEIGHT.
 */
private const val POPUP_MASK_CAPSULE_WEIGHT = 1.0f
private const val POPUP_MASK_CORNER_WEIGHT = 3.0f
private const val POPUP_MASK_MIN_VISIBLE_PROGRESS = 0.7f
const val POPUP_SUBMENU_LONG_PRESS_TIMEOUT_MILLIS = 650L
/**
 * The measure policy adds this above the first row and below the last, and counts it twice in the
 * snapped and intrinsic heights.
 */
internal val popupListVerticalPadding = 8.dp
private val PopupScrollBarVerticalPadding = 18.dp
/**
 * Converted to pixels and written to the host on every measure, together with
 * PopupMaskCornerRadius.
 */
private val PopupMaskHorizontalMargin = 8.dp
private val PopupMaskCornerRadius = 28.dp

/** Critically damped springs for the selection mask, settling at a 0.001 visibility threshold. */
internal val PopupMaskPressSpring = spring<Float>(
    dampingRatio = 1.0f,
    stiffness = 438.65f,
    visibilityThreshold = 0.001f,
)
internal val PopupMaskTravelSpring = spring<Float>(
    dampingRatio = 1.0f,
    stiffness = 1754.6f,
    visibilityThreshold = 0.001f,
)
internal val PopupMaskTravelSpringMixed = spring<Float>(
    dampingRatio = 1.0f,
    stiffness = 986.96f,
    visibilityThreshold = 0.001f,
)

/** The row-selection controller of the enclosing list, if any. */
internal val LocalPopupListGestureHost = staticCompositionLocalOf<PopupListGestureHost?> { null }

/** The role of the enclosing list within a cascading popup. */
internal val LocalPopupListRole = staticCompositionLocalOf { PopupListRole.Standalone }

/** The cascading-list relay. Absence leaves ordinary list and gesture behavior intact. */
internal val LocalPopupGestureRelay = staticCompositionLocalOf<PopupGestureRelay?> { null }

/**
 * Returns the receiver unchanged for left-to-right. For right-to-left it swaps start and end and
 * keeps the top or bottom part, so TopStart becomes TopEnd and BottomEnd becomes BottomStart.
 */
internal fun Align.resolve(layoutDirection: LayoutDirection): Align {
    if (layoutDirection == LayoutDirection.Ltr) return this
    return when (this) {
        // Mirror start/end for right-to-left layouts.
        Align.Start -> Align.End
        Align.End -> Align.Start
        Align.TopStart -> Align.TopEnd
        Align.TopEnd -> Align.TopStart
        Align.BottomStart -> Align.BottomEnd
        Align.BottomEnd -> Align.BottomStart
    }
}

/**
 * Geometry of the selection mask for [row]. A horizontal cell uses its own bounds, optionally
 * capped to [PopupListItemHandle.maskHeightCap]; ordinary rows span the list width minus
 * [horizontalMargin].
 */
internal fun popupMaskGeometry(
    row: PopupListItemHandle,
    width: Float,
    horizontalMargin: Float,
    cornerRadius: Float,
): MaskGeometry =
    if (row.horizontal) {
        // A cap of 0 or less means no cap. A cell spanning 10..90 with a cap of 48 gets a mask
        // from 10 to 58, and a cell spanning 10..40 keeps 40, because min picks the smaller
        // bottom.
        MaskGeometry(
            row.left,
            row.top,
            row.right,
            if (row.maskHeightCap > 0f) min(row.bottom, row.top + row.maskHeightCap) else row.bottom,
            row.maskRadius,
            POPUP_MASK_CORNER_WEIGHT,
        )
    } else {
        // Ordinary rows ignore their own horizontal bounds. With width 300 and margin 24 the mask
        // runs from 24 to 276, whatever the row's content.
        val height = row.bottom - row.top
        // The radius is half the row height, so a 48-pixel row gets a 24-pixel radius and the ends
        // are fully round.
        if (row.singleLine) {
            // Single-line rows get a full-height capsule.
            MaskGeometry(
                horizontalMargin,
                row.top,
                width - horizontalMargin,
                row.bottom,
                height / 2f,
                POPUP_MASK_CAPSULE_WEIGHT,
            )
        } else MaskGeometry(
            horizontalMargin,
            row.top,
            width - horizontalMargin,
            row.bottom,
            cornerRadius,
            POPUP_MASK_CORNER_WEIGHT,
        )
    }

/**
 * Progress is clamped to 0..1. At 0 the result is transparent black, at 1 it equals end. A channel
 * of 0.5 at progress 0.5 becomes 0.5^2.2 ≈ 0.218, scaled to ≈ 0.109, re-encoded to ≈ 0.365,
 * brighter than a plain 0.25. Alpha scales linearly.
 */
internal fun popupMaskColor(end: Color, progress: Float): Color {
    val fraction = progress.coerceIn(0f, 1f)
    // Scales each channel in linear space (gamma 2.2) and re-encodes it.
    fun channel(value: Float): Float =
        (value.pow(MASK_COLOR_GAMMA) * fraction).pow(1f / MASK_COLOR_GAMMA)
    return Color(
        red = channel(end.red),
        green = channel(end.green),
        blue = channel(end.blue),
        alpha = fraction * end.alpha,
    )
}

/**
 * Creates a [PreciseClickState]. Pass it to [Modifier.preciseClickAnchor] on the clickable
 * element so that the popup can be positioned at the touch point.
 */
@Composable
fun rememberPreciseClickState(): PreciseClickState = remember { PreciseClickState() }

/**
 * Records the anchor's coordinates and the touch position into [state] for the next list
 * popup that anchors on this element.
 */
fun Modifier.preciseClickAnchor(state: PreciseClickState): Modifier =
    onGloballyPositioned { state.anchorCoordinates = it }
        .pointerInput(state) {
            // Keyed on state, so a different state object restarts this loop.
            awaitPointerEventScope {
                preciseClickAnchorHandler(state)
            }
        }

// Records each press position on the anchor in window coordinates, without consuming it, so the
// popup can open at the touch point.
private suspend fun AwaitPointerEventScope.preciseClickAnchorHandler(state: PreciseClickState) {
    // The loop never exits on its own and ends only when the pointer input coroutine is cancelled.
    while (true) {
        // The Initial pass sees the event before any Main-pass handler.
        // changedToDownIgnoreConsumed still reports a press that another handler has already
        // consumed.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first new down in an event is recorded. Moves and releases are skipped.
        val down = event.changes.firstOrNull { it.changedToDownIgnoreConsumed() } ?: continue
        // A missing or detached anchor leaves the position in the anchor's local coordinates, not
        // window coordinates.
        val anchor = state.anchorCoordinates?.takeIf { it.isAttached }
        state.touchPoint = anchor?.localToWindow(down.position) ?: down.position
    }
}

/**
 * Non-null only for children that carry the parent data attached by popupListItem. The measure
 * policy records other children as neutral segments.
 */
private val IntrinsicMeasurable.popupListItemHandle: PopupListItemHandle?
    get() = (parentData as? PopupListItemParentData)?.handle

/**
 * Registers the row with the nearest [PopupListGestureHost] and stores its handle as parent
 * data. Rows used outside such a host fall back to [selectable].
 *
 * [onLongClick] is invoked by the host's long-press timer. [pressHandoff] hands the press
 * over from the parent list to this row when it is composed.
 */
@Composable
fun Modifier.popupListItem(
    selected: Boolean,
    enabled: Boolean,
    role: Role,
    hasIcon: Boolean,
    singleLine: Boolean = true,
    hasSubmenu: Boolean = false,
    held: Boolean = false,
    pressHandoff: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier {
    // Outside a host the row is a plain selectable, and hasIcon, singleLine, hasSubmenu, held,
    // pressHandoff and onLongClick have no effect.
    val host = LocalPopupListGestureHost.current
        ?: return selectable(selected, enabled, role, onClick = onClick)
    // The handle is created once per row, so the effects keyed on it do not re-register on
    // recomposition.
    val handle = remember { PopupListItemHandle() }
    // Update the latest callback instead of re-keying and unregistering the row.
    val currentOnClick by rememberUpdatedState(onClick)
    // These plain writes happen on every recomposition, so the handle always holds the latest
    // flags when the host next reads it.
    handle.enabled = enabled
    handle.hasIcon = hasIcon
    handle.singleLine = singleLine
    handle.hasSubmenu = hasSubmenu
    // The lambda is remembered once and forwards to the newest onClick, so the handle's callback
    // keeps its identity while its target updates.
    handle.onClick = remember { { currentOnClick() } }
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    // The handle's onLongClick is null exactly when no long-click callback is passed. Otherwise it
    // is one remembered lambda that forwards to the latest callback.
    handle.onLongClick = if (onLongClick != null) {
        remember<() -> Unit> { { currentOnLongClick?.invoke() } }
    } else null
    // Registers once per host and handle pair. The result from HandleUnregisterEffect runs when
    // the row leaves composition or the host changes.
    DisposableEffect(host, handle) {
        host.register(handle)
        HandleUnregisterEffect(host, handle)
    }
    // Keyed on held as well, so toggling held disposes the previous effect before the new one
    // runs. hold is called only while held is true.
    DisposableEffect(host, handle, held) {
        if (held) host.hold(handle)
        HandleHoldReleaseEffect(held, host, handle)
    }
    val relay = LocalPopupGestureRelay.current
    // Runs again only when host, handle or pressHandoff change. The relay's transferred press is
    // passed along, and 1f is used when there is no relay or it reports no value.
    LaunchedEffect(host, handle, pressHandoff) {
        if (pressHandoff) host.handoff(handle, relay?.transferredPress ?: 1f)
    }
    // Remembered so that the same parent data, and through it the same handle, reaches the measure
    // policy on every pass.
    val parentData = remember { PopupListItemParentData(handle) }
    return this
        .then(parentData)
        .semantics(mergeDescendants = true) {
            this.role = role
            this.selected = selected
            if (enabled) onClick { currentOnClick(); true } else disabled()
        }
}

/**
 * Clamps the widest item to [minWidth]..[maxWidth], both bounded by the parent's
 * [parentMin]..[parentMax].
 */
internal fun resolvePopupListWidth(
    widest: Int,
    minWidth: Int,
    maxWidth: Int,
    parentMin: Int,
    parentMax: Int,
): Int {
    // The parent's minimum can lift the ceiling above maxWidth, but parentMax always caps it. With
    // maxWidth 280 and parent 320..360 the ceiling is 320.
    val parentCeiling = maxOf(maxWidth, parentMin).coerceAtMost(parentMax)
    // Keeping the minimum at or below the ceiling gives coerceIn a non-empty range, which it
    // requires. With minWidth 112 and parent 320..360 the minimum becomes 320.
    val effectiveMinimum = maxOf(minWidth, parentMin).coerceAtMost(parentCeiling)
    // With widest 500, minWidth 112, maxWidth 280 and parent 0..360 the result is 280. With parent
    // 320..360 the result is 320 whatever the widest child.
    return widest.coerceIn(effectiveMinimum, parentCeiling)
}

/**
 * Height of the list when only whole children that fit within [maxHeight] are shown.
 */
internal fun snapPopupListHeight(
    childHeights: List<Int>,
    verticalInsets: Int,
    maxHeight: Int,
): Int {
    // An item is admitted only if it fits wholly.
    var height = verticalInsets
    // Stops at the first row that overflows, and later smaller rows are not tried. With insets 16,
    // rows [48, 48, 48] and max 130, the sums are 64, 112 and then 160, which fails, so 112 is
    // returned. An empty list, or insets larger than the max, returns the insets alone.
    childHeights.forEach { itemHeight ->
        if (height + itemHeight > maxHeight) return height
        height += itemHeight
    }
    return height
}

/**
 * The vertical list used as a popup's content.
 */
@Composable
fun ListPopupColumn(content: @Composable () -> Unit) {
    // The host is remembered at this call site. The internal overload lets a caller share a host
    // it already holds.
    ListPopupColumn(remember { PopupListGestureHost() }, content)
}

@Composable
internal fun ListPopupColumn(
    host: PopupListGestureHost,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    val overscrollEffect = rememberOverscrollEffect()
    val scope = rememberCoroutineScope()
    val hapticEffect = rememberCouiHaptic()
    val android = LocalHapticFeedback.current
    val longPressFeedback = remember(android) {
        { android.performHapticFeedback(HapticFeedbackType.LongPress) }
    }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val maskColor = COUITheme.colorScheme.hover
    val squircleEnabled = isSquircleEnabled()
    // Recomputed on every recomposition. Dynamic selection is on only while the content fits and
    // the list can scroll neither way.
    host.isDynamicSelection = !scrollState.canScrollForward && !scrollState.canScrollBackward
    // The host keeps this composition's scope. relaySubMenuMove falls back to a caller's scope
    // when a host has none.
    host.scope = scope
    val relay = LocalPopupGestureRelay.current
    val role = LocalPopupListRole.current
    // A Sub list publishes its host into relay.subHost. On dispose it clears the slot only if it
    // still holds this host, so a newer sub list that has replaced it stays published.
    if (relay != null && role == PopupListRole.Sub) {
        DisposableEffect(relay, host) {
            relay.subHost = host
            onDispose { if (relay.subHost === host) relay.subHost = null }
        }
    }
    // Mirrors the Sub case for the main slot of the relay.
    if (relay != null && role == PopupListRole.Main) {
        DisposableEffect(relay, host) {
            relay.mainHost = host
            onDispose { if (relay.mainHost === host) relay.mainHost = null }
        }
    }
    // The measurement publishes the list width and row intervals to the host.
    val popupMeasurePolicy = remember(host) {
        // Remembered per host. It reads host.hasSubmenu and host.viewportMax during each measure
        // instead of taking them as keys.
        object : MeasurePolicy {
            /**
             * The wider submenu minimum applies whenever host.hasSubmenu is set.
             */
            private fun Density.minWidthPx(): Int =
                if (host.hasSubmenu) ListPopupDefaults.minWidthWithSubmenu.roundToPx()
                else ListPopupDefaults.minWidth.roundToPx()

            /**
             * Returns the largest maximum intrinsic width, or 0 when there are no children, in
             * which case the minimum width decides.
             */
            private fun widest(measurables: List<IntrinsicMeasurable>, height: Int): Int {
                var widest = 0
                for (measurable in measurables) {
                    val w = measurable.maxIntrinsicWidth(height)
                    if (w > widest) widest = w
                }
                return widest
            }

            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // Children are asked for their width with unbounded height. Then every row is
                // measured at exactly the resolved width, so all rows share the list's width.
                val width = resolvePopupListWidth(
                    widest = widest(measurables, Int.MAX_VALUE),
                    minWidth = minWidthPx(),
                    maxWidth = ListPopupDefaults.maxWidth.roundToPx(),
                    parentMin = constraints.minWidth,
                    parentMax = constraints.maxWidth,
                )
                val verticalPadding = popupListVerticalPadding.roundToPx()
                // Only the width is fixed. Height is unbounded, so each row takes its own height
                // and the list grows to hold them all.
                val rowConstraints = Constraints(minWidth = width, maxWidth = width)
                val placeables = ArrayList<Placeable>(measurables.size)
                val childTops = ArrayList<Int>(measurables.size)
                val rowHandles = ArrayList<PopupListItemHandle>(measurables.size)
                // Vertical spans that are not selectable rows.
                val neutralSegments = ArrayList<Pair<Float, Float>>()
                // Row positions start below the top padding, so handle coordinates are in the
                // list's content space.
                var y = verticalPadding
                for (measurable in measurables) {
                    val placeable = measurable.measure(rowConstraints)
                    val handle = measurable.popupListItemHandle
                    // A horizontal row contributes its cells as separate handles.
                    val rowData = measurable.parentData as? PopupHorizontalRowParentData
                    // Cells are produced during measure. Each cell's local span is shifted by the
                    // row's y, so a cell with localTop 4 in a row at y 56 gets top 60.
                    val cells = rowData?.cells?.invoke()
                    if (cells != null) {
                        cells.forEach { cell ->
                            cell.top = y + cell.localTop
                            cell.bottom = y + cell.localBottom
                            rowHandles.add(cell)
                        }
                        // The whole horizontal row is also recorded as neutral, next to its
                        // individual cells.
                        neutralSegments.add(y.toFloat() to (y + placeable.height).toFloat())
                    } else if (handle != null) {
                        // Plain rows store their span as floats in the same content space used for
                        // placement and mask drawing.
                        handle.top = y.toFloat()
                        handle.bottom = (y + placeable.height).toFloat()
                        rowHandles.add(handle)
                    } else {
                        neutralSegments.add(y.toFloat() to (y + placeable.height).toFloat())
                    }
                    childTops.add(y)
                    placeables.add(placeable)
                    y += placeable.height
                }
                // The full content height. The viewport is limited separately by the layout
                // modifier on the Layout.
                val totalHeight = y + verticalPadding
                // Width and mask metrics are written before onPlaced, so they are current when the
                // host receives the new rows and segments.
                host.width = width.toFloat()
                host.maskHorizontalMargin = PopupMaskHorizontalMargin.toPx()
                host.maskCornerRadius = PopupMaskCornerRadius.toPx()
                host.onPlaced(rowHandles, neutralSegments)
                // Publish the snapped height together with the measured rows.
                val snappedHeight = snapPopupListHeight(
                    placeables.map { it.height },
                    verticalPadding * 2,
                    host.viewportMax,
                )
                // The value is written only when it changes. The outer layout modifier reads it on
                // its next pass to size the viewport.
                if (host.snappedHeight != snappedHeight) host.snappedHeight = snappedHeight
                // placeRelative mirrors x in right-to-left layouts, but every row sits at x 0 and
                // spans the full width.
                return layout(width, totalHeight) {
                    placeables.forEachIndexed { index, placeable ->
                        placeable.placeRelative(0, childTops[index])
                    }
                }
            }

            /**
             * Uses the same width clamp with open parent bounds, so a parent asking for intrinsic
             * width gets a value within the default minimum and maximum.
             */
            override fun IntrinsicMeasureScope.maxIntrinsicWidth(
                measurables: List<IntrinsicMeasurable>,
                height: Int,
            ): Int = resolvePopupListWidth(
                widest = widest(measurables, height),
                minWidth = minWidthPx(),
                maxWidth = ListPopupDefaults.maxWidth.roundToPx(),
                parentMin = 0,
                parentMax = Int.MAX_VALUE,
            )

            /**
             * Sums the children's minimum heights at the list's own resolved width, not at the
             * width argument, plus padding on both sides.
             */
            override fun IntrinsicMeasureScope.minIntrinsicHeight(
                measurables: List<IntrinsicMeasurable>,
                width: Int,
            ): Int {
                val intrinsicWidth = resolvePopupListWidth(
                    widest = widest(measurables, Int.MAX_VALUE),
                    minWidth = minWidthPx(),
                    maxWidth = ListPopupDefaults.maxWidth.roundToPx(),
                    parentMin = 0,
                    parentMax = Int.MAX_VALUE,
                )
                return popupListVerticalPadding.roundToPx() * 2 +
                    measurables.fold(0) { height, item -> height + item.minIntrinsicHeight(intrinsicWidth) }
            }
        }
    }
    // A Sub list gets the relay as subRelay and a Main list as relay. A Standalone list gets
    // neither, so its gestures stay local.
    val subHost = if (role == PopupListRole.Sub) relay else null
    val mainHost = if (role == PopupListRole.Main) relay else null
    Box(
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true,
    ) {
        Layout(
            content = {
                CompositionLocalProvider(LocalPopupListGestureHost provides host) {
                    content()
                }
            },
            modifier = Modifier
                .focusGroup()
                .layout { measurable, constraints ->
                    // Limit the viewport to the snapped height so only whole rows are shown.
                    host.viewportMax = constraints.maxHeight
                    val packedHeight = host.snappedHeight
                    val measuredConstraints =
                        if (packedHeight < constraints.maxHeight) {
                            constraints.copy(maxHeight = packedHeight.coerceAtLeast(constraints.minHeight))
                        } else constraints
                    val placeable = measurable.measure(measuredConstraints)
                    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                }
                .verticalScroll(
                    scrollState,
                    overscrollEffect = overscrollEffect.takeIf { scrollState.maxValue > 0 },
                )
                .onGloballyPositioned { host.coordinates = it }
                .popupListGestures(
                    host = host,
                    relay = mainHost,
                    subRelay = subHost,
                    scope = scope,
                    touchSlop = touchSlop,
                    performHaptic = hapticEffect,
                    performLongPressHaptic = longPressFeedback,
                )
                .drawWithContent {
                    // The mask is drawn after the content, so it lies over the rows.
                    drawContent()

                    // buildPath fills host.maskPath and returns a progress. Nothing is drawn at 0,
                    // and the color's strength follows the progress.
                    val progress = host.mask.buildPath(host.maskPath, squircleEnabled)
                    if (progress > 0f) drawPath(host.maskPath, popupMaskColor(maskColor, progress))
                },
            measurePolicy = popupMeasurePolicy,
        )
        // The scrollbar exists only while the content is taller than the viewport.
        if (scrollState.maxValue > 0) {
            VerticalScrollBar(
                adapter = rememberScrollBarAdapter(scrollState),
                modifier = Modifier.matchParentSize(),
                trackPadding = PaddingValues(vertical = PopupScrollBarVerticalPadding),
            )
        }
    }
}

/**
 * The handler restarts only when host, relay or subRelay changes. New scope, touchSlop or haptic
 * values take effect only on such a restart.
 */
private fun Modifier.popupListGestures(
    host: PopupListGestureHost,
    relay: PopupGestureRelay?,
    subRelay: PopupGestureRelay?,
    scope: CoroutineScope,
    touchSlop: Float,
    performHaptic: (CouiHapticEffect) -> Unit,
    performLongPressHaptic: () -> Unit,
): Modifier = pointerInput(host, relay, subRelay) {
    with(
        PopupListGestureHandler(
            host = host,
            relay = relay,
            subRelay = subRelay,
            scope = scope,
            touchSlop = touchSlop,
            performHaptic = performHaptic,
            performLongPressHaptic = performLongPressHaptic,
        )
    ) { run() }
}

// Moves a cascading touch to the submenu row under its window position. Leaving the submenu
// cancels the relayed press.
internal fun relaySubMenuMove(
    relay: PopupGestureRelay?,
    host: PopupListGestureHost,
    relayed: PopupListGestureHost?,
    position: Offset,
    uptimeMillis: Long,
    scope: CoroutineScope,
    performHaptic: (CouiHapticEffect) -> Unit,
): PopupListGestureHost? {
    // Non-null only when a relay exists, the submenu has been entered and is interactive, and a
    // sub host is registered.
    val sub = relay?.takeIf { it.subEntered && it.subInteractive }?.subHost
    val source = host.coordinates
    val subCoords = sub?.coordinates
    // When the target or either coordinate system is missing or detached, a press already relayed
    // is cancelled on its own scope, or the given one, along with the sub panel. null tells the
    // caller that nothing is relayed.
    if (sub == null || source == null || subCoords == null || !source.isAttached || !subCoords.isAttached) {
        relayed?.let {
            it.cancel(it.scope ?: scope)
            relay?.subPanel?.cancel()
        }
        return null
    }
    val subScope = sub.scope ?: scope
    // The lists have separate layouts, so the point goes from this list's space to window space
    // and then into the sub list's space.
    val windowPosition = source.localToWindow(position)
    val subPosition = subCoords.windowToLocal(windowPosition)
    // Leaving the sub list's area cancels the relayed press the same way as losing the target.
    if (!sub.isInsideList(subPosition.x, subPosition.y)) {
        relayed?.let {
            it.cancel(subScope)
            relay?.subPanel?.cancel()
        }
        return null
    }
    // The first entry, or a switch from another host, starts a new press. sub is kept as the
    // relayed host only if onDown returns non-null.
    if (relayed !== sub) {
        relay?.subPanel?.down(windowPosition, uptimeMillis)
        return sub.onDown(subPosition.x, subPosition.y, subScope)?.let { sub }
    }
    // Later moves follow the existing press, and a switch haptic fires only when onMoveTo reports
    // a change of row.
    relay?.subPanel?.move(windowPosition, uptimeMillis)
    val moved = sub.onMoveTo(subPosition.x, subPosition.y, subScope)
    if (moved) performHaptic(CouiHapticEffect.Switch)
    return sub
}

// Converts a host-local position to window coordinates when the host is attached.
internal fun relayWindowPoint(host: PopupListGestureHost, position: Offset): Offset {
    // Without coordinates, or when detached, the position is returned unchanged in local space.
    val source = host.coordinates ?: return position
    return if (source.isAttached) source.localToWindow(position) else position
}

/**
 * Keyed on Unit, so the handler is never restarted by recomposition.
 */
fun Modifier.consumePopupTouches(): Modifier = pointerInput(Unit) {
    awaitPointerEventScope {
        consumePopupTouchesHandler()
    }
}

// Consumes every pointer change inside the popup, so gestures behind it (such as an outside-tap
// dismiss) never see them. Runs until the pointer input is cancelled.
private suspend fun AwaitPointerEventScope.consumePopupTouchesHandler() {
    while (true) {
        // Uses the default Main pass, which reaches descendants first, so the popup's content
        // handles each event before it is consumed here.
        awaitPointerEvent().changes.forEach { it.consume() }
    }
}

/**
 * stiffness = (2π / response)², damping = 1 − bounce with a floor of 0.01. Response 0.5 and bounce
 * 0.2 give stiffness ≈ 157.9 and damping 0.8. A negative bounce gives damping above 1.
 */
internal fun popupSpring(
    response: Float,
    bounce: Float,
): SpringSpec<Float> = spring(
    dampingRatio = (1f - bounce).coerceAtLeast(0.01f),
    stiffness = (2f * PI.toFloat() / response).let { it * it },
    visibilityThreshold = 0.001f,
)

/**
 * Centers the popup horizontally on [anchor] and places it below the anchor if it fits,
 * otherwise above, otherwise at the top of [available]; the result is clamped to [available].
 */
internal fun locateDropdownPopup(
    anchor: IntRect,
    available: IntRect,
    size: IntSize,
    gapAbove: Int,
    gapBelow: Int,
): IntOffset {
    // Starts centred on the anchor. An anchor at 100..180 and width 200 gives x = 140 − 100 = 40,
    // which is then pushed inside the left and right edges.
    var x = anchor.left + anchor.width / 2 - size.width / 2
    if (x < available.left) x = available.left
    if (x + size.width > available.right) x = available.right - size.width
    if (x < available.left) x = available.left + (available.width - size.width) / 2

    val realTop = anchor.top - gapAbove
    val realBottom = anchor.bottom + gapBelow
    // Both candidate edges are bounded by available, so an anchor partly outside the area still
    // measures space from the area's edge.
    val below = max(realBottom, available.top)
    val above = min(realTop, available.bottom)

    // With available 50..800, a 300-high popup, gaps of 8 and an anchor at 300..348, below is 356
    // and 800 − 356 = 444 fits. With an anchor at 552..600, below fails and y = 544 − 300 = 244.
    val y = when {
        available.bottom - below >= size.height -> below
        above - available.top >= size.height -> above - size.height
        else -> available.top
    }
    // max() keeps each range non-empty. A popup larger than available is pinned to the left or top
    // edge.
    return IntOffset(
        x = x.coerceIn(available.left, max(available.left, available.right - size.width)),
        y = y.coerceIn(available.top, max(available.top, available.bottom - size.height)),
    )
}

internal fun popupGravityPxScale(density: Float): Float = numberPickerVelocityScale(density)

val PopupCornerRadius = 28.dp
val PopupCornerWeight = COUIRoundCorner.Normal.weight

/**
 * Popup body color on the current theme, [ColorScheme.backgroundTop].
 */
@Composable
fun popupSurfaceColor(): Color = COUITheme.colorScheme.backgroundTop

/**
 * Two drop shadow layers (ambient and spot) from the theme's [PopupShadowSpec], faded by [alpha].
 * The spot offset depends on the popup's vertical center in the window.
 */
@Composable
fun Modifier.popupDropShadow(shape: Shape, alpha: () -> Float = { 1f }): Modifier {
    // Picks the dark or light shadow spec from the theme each time this is composed.
    val spec = if (COUITheme.colorScheme.isDark) PopupShadowSpec.Dark else PopupShadowSpec.Light
    val anchorCenterY = remember { mutableFloatStateOf(Float.NaN) }
    // Records the element's vertical center in window space for the spot layer's offset.
    return onGloballyPositioned {
        // Until the first layout the center is NaN, which yields a zero offset basis.
        anchorCenterY.floatValue = it.positionInWindow().y + it.size.height / 2f
    }
        .dropShadow(shape) {
            radius = spec.ambientRadius.toPx()
            // Alpha is clamped to 0..1 before scaling, so overshooting progress never deepens the
            // shadow. This layer has no offset.
            color = Color.Black.copy(alpha = alpha().coerceIn(0f, 1f) * spec.ambientAlpha)
        }
        .dropShadow(shape) {
            // The pixel center is divided by density to get dp, so a center at 1200 pixels with
            // density 3 is passed as 400.dp.
            val centerY = anchorCenterY.floatValue.takeIf { !it.isNaN() } ?: 0f
            radius = spec.spotRadius.toPx()
            offset = Offset(0f, spec.spotOffsetY((centerY / density).dp).toPx())
            color = Color.Black.copy(alpha = spec.spotAlpha * alpha().coerceIn(0f, 1f))
        }
}

/**
 * Replaces NaN or negative fractions with 0 so the origin is always valid.
 */
fun safeTransformOrigin(x: Float, y: Float): TransformOrigin = TransformOrigin(
    x.takeIf { !it.isNaN() && it >= 0f } ?: 0f,
    y.takeIf { !it.isNaN() && it >= 0f } ?: 0f,
)

/**
 * Computes the window bounds, margins, position and transform origin of a list popup.
 */
@Composable
fun rememberListPopupLayoutInfo(
    alignment: Align,
    popupPositionProvider: PopupPositionProvider,
    parentBounds: IntRect,
    popupContentSize: IntSize,
): ListPopupLayoutInfo {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    val layoutDirection = LocalLayoutDirection.current
    val displayCutout = WindowInsets.displayCutout
    val statusBars = WindowInsets.statusBars
    val navigationBars = WindowInsets.navigationBars
    val captionBar = WindowInsets.captionBar
    val ime = WindowInsets.ime
    val margins = popupPositionProvider.margins
    // Margins become pixels with left and right resolved for the layout direction.
    val popupMargin = remember(layoutDirection, density, margins) {
        with(density) {
            IntRect(
                left = margins.calculateLeftPadding(layoutDirection).roundToPx(),
                top = margins.calculateTopPadding().roundToPx(),
                right = margins.calculateRightPadding(layoutDirection).roundToPx(),
                bottom = margins.calculateBottomPadding().roundToPx(),
            )
        }
    }
    // Window bounds available to the popup: the container minus system insets and barriers.
    val containerSize = windowInfo.containerSize
    // The IME bottom is read as a number and used as a key, so keyboard changes recompute the
    // bounds.
    val imeBottom = ime.getBottom(density)
    val windowBounds = remember(
        layoutDirection,
        density,
        displayCutout,
        statusBars,
        navigationBars,
        captionBar,
        imeBottom,
        containerSize,
    ) {
        with(density) {
            // The barrier is derived from the container size in dp and rounded to pixels.
            val horizontalBarrier = ListPopupDefaults.horizontalBarrier(
                containerSize.width / density.density,
                containerSize.height / density.density,
            ).roundToPx()
            // The bottom edge clears whichever is larger: navigation plus caption bar, or the
            // keyboard.
            val bottomVisibleInset = maxOf(
                navigationBars.getBottom(this) + captionBar.getBottom(this),
                imeBottom,
            )
            // Each side keeps the larger of the cutout and the barrier horizontally. The top adds
            // the status bar to the top barrier, and the bottom subtracts the visible inset and
            // the bottom barrier.
            IntRect(
                left = maxOf(
                    displayCutout.getLeft(this, layoutDirection),
                    horizontalBarrier,
                ),
                top = statusBars.getTop(this) + ListPopupDefaults.topBarrier.roundToPx(),
                right = containerSize.width - maxOf(
                    displayCutout.getRight(this, layoutDirection),
                    horizontalBarrier,
                ),
                bottom = containerSize.height - bottomVisibleInset -
                    ListPopupDefaults.bottomBarrier.roundToPx(),
            )
        }
    }
    // Origin guess used before the popup has been measured.
    val predictedTransformOrigin = remember(
        alignment,
        popupMargin,
        parentBounds,
        layoutDirection,
        containerSize,
    ) {
        // End alignments predict the origin at the parent's right edge minus the right margin, and
        // all others at the left edge plus the left margin.
        val x = when (alignment.resolve(layoutDirection)) {
            Align.TopEnd, Align.BottomEnd, Align.End -> parentBounds.right - popupMargin.right
            else -> parentBounds.left + popupMargin.left
        }
        // Bottom-aligned popups predict the origin above the parent and all others below it. Both
        // cases use the bottom margin.
        val y = when (alignment.resolve(layoutDirection)) {
            Align.BottomStart, Align.BottomEnd -> parentBounds.top - popupMargin.bottom
            else -> parentBounds.bottom + popupMargin.bottom
        }
        // Pixel positions become fractions of the container, so x = 540 in a 1080-wide container
        // gives 0.5.
        safeTransformOrigin((x.toFloat() / containerSize.width), y.toFloat() / containerSize.height)
    }
    val calculatedOffset = remember(
        popupPositionProvider,
        parentBounds,
        windowBounds,
        layoutDirection,
        popupContentSize,
        popupMargin,
        alignment,
    ) {
        // Until the popup has a size no position is computed and the offset stays zero.
        if (popupContentSize == IntSize.Zero) IntOffset.Zero
        else popupPositionProvider.calculatePosition(
            parentBounds,
            windowBounds,
            layoutDirection,
            popupContentSize,
            popupMargin,
            alignment,
        )
    }
    val popupLayoutPosition = remember(
        popupContentSize,
        windowBounds,
        parentBounds,
        alignment,
        calculatedOffset,
        layoutDirection,
    ) {
        // Before measurement the popup is assumed below, and on the right only for end alignments.
        if (popupContentSize == IntSize.Zero) {
            return@remember PopupLayoutPosition(
                true,
                false,
                when (alignment.resolve(layoutDirection)) {
                    Align.TopEnd, Align.BottomEnd, Align.End -> true
                    else -> false
                },
            )
        }

        // The popup counts as below when its center is lower than the anchor's. A popup at 356
        // that is 300 high has center 506, and an anchor at 300..348 has center 324, so it is
        // below.
        val popupCenterY = calculatedOffset.y + (popupContentSize.height / 2)
        val anchorCenterY = parentBounds.top + (parentBounds.height / 2)
        val showBelow = popupCenterY > anchorCenterY
        val showAbove = !showBelow

        // isRight holds when the popup's right edge is closer to the anchor's right than its left
        // edge is to the anchor's left. Ties go to the left.
        val distanceToLeft = abs(calculatedOffset.x - parentBounds.left)
        val distanceToRight = abs((calculatedOffset.x + popupContentSize.width) - parentBounds.right)
        val isRight = distanceToRight < distanceToLeft

        PopupLayoutPosition(
            showBelow,
            showAbove,
            isRight,
        )
    }

    // Once measured, the origin is the popup's own center as a fraction of the container. Before
    // that, the predicted origin is used.
    val effectiveTransformOrigin = remember(
        popupContentSize,
        calculatedOffset,
        containerSize,
        predictedTransformOrigin,
    ) {
        if (popupContentSize == IntSize.Zero) {
            predictedTransformOrigin
        } else {
            safeTransformOrigin(
                (calculatedOffset.x + popupContentSize.width / 2f) / containerSize.width,
                (calculatedOffset.y + popupContentSize.height / 2f) / containerSize.height,
            )
        }
    }

    // The fourth value is always TransformOrigin.Center, whatever the alignment.
    return ListPopupLayoutInfo(
        windowBounds,
        popupMargin,
        effectiveTransformOrigin,
        TransformOrigin.Center,
        popupLayoutPosition,
    )
}

/**
 * Path from the popup's center toward the anchor edge it opens from, scaled by
 * [popupGravityPxScale].
 */
internal fun popupGravityPathFor(
    anchor: IntRect,
    menuOffset: IntOffset,
    menuSize: IntSize,
    density: Float,
): PopupGravityPath {
    // An unmeasured popup has no path.
    if (menuSize == IntSize.Zero) return PopupGravityPath.None
    val centerX = menuOffset.x + menuSize.width / 2f
    val centerY = menuOffset.y + menuSize.height / 2f
    // The side is chosen the same way as showBelow, by comparing centers.
    val below = centerY > anchor.top + anchor.height / 2f
    val anchorX = anchor.left + anchor.width / 2f
    // The target is the anchor's bottom-center when the popup is below and its top-center
    // otherwise. A popup centred at (200, 500) under an anchor at 100..300 × 300..348 gives the
    // vector (0, −152).
    val anchorY = if (below) anchor.bottom.toFloat() else anchor.top.toFloat()
    return PopupGravityPath.from(
        anchorX - centerX,
        anchorY - centerY,
        popupGravityPxScale(density),
    )
}

/**
 * The popup panel: scales, translates and fades with the given progress, draws the drop shadow
 * and surface, and reports its measured size through [onPopupContentSizeChange].
 */
@Composable
fun ListPopupContent(
    popupContentSize: IntSize,
    onPopupContentSizeChange: (IntSize) -> Unit,
    fractionProgress: () -> Float,
    alphaProgress: () -> Float,
    popupLayoutPosition: PopupLayoutPosition,
    localTransformOrigin: TransformOrigin,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    translation: () -> Offset = { Offset.Zero },
    backgroundColor: Color = popupSurfaceColor(),
    materialEffect: Boolean = false,
    // By default the touch motion pivots on the edge facing the anchor.
    touchMotionOrigin: () -> TransformOrigin = {
        TransformOrigin(0.5f, if (popupLayoutPosition.showBelow) 0f else 1f)
    },
    content: @Composable () -> Unit
) {
    // A single shape instance serves both shadow layers.
    val shape = remember { RoundedCornerShape(PopupCornerRadius) }
    val touchMotion = remember { TouchMotionState() }
    val sizedModifier = modifier
        .onGloballyPositioned {
            val size = it.size
            if (popupContentSize != size) onPopupContentSizeChange(size)
        }
        .graphicsLayer {
            // Negative progress is clamped to 0. There is no upper clamp, so overshoot above 1
            // enlarges the panel.
            val progress = fractionProgress().coerceAtLeast(0f)
            scaleX = progress
            scaleY = progress

            val offset = translation()
            translationX = offset.x
            translationY = offset.y

            transformOrigin = localTransformOrigin
        }
        .popupTouchMotion(touchMotion, transformOrigin = touchMotionOrigin)
        .popupDropShadow(shape, alphaProgress)
        .graphicsLayer { alpha = alphaProgress().coerceIn(0f, 1f) }
        .squircleSurface(backgroundColor, PopupCornerRadius, PopupCornerWeight)
        .then(backgroundModifier)
        .popupMaterialEffect(enabled = materialEffect, spotLight = rememberPopupPanelLight())
        .consumePopupTouches()

    Box(modifier = sizedModifier) {
        content()
    }
}
