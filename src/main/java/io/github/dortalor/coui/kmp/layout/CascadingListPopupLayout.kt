/*
 * Lays out and animates a two-level dropdown: a main list and, when a row with children is
 * expanded, a submenu drawn beside it or, on compact screens, stacked over the shrunken main list.
 * CascadingListPopupLayout owns the animation state and runs two sequences: open/close, keyed on
 * show, and submenu in/out, keyed on the expanded item. It then hands everything to
 * CascadingListPopupLayoutBody inside popupHost. computeSubmenuGeometry turns measured rectangles
 * into a submenu rectangle, pivots and scale values. CascadeGeometryHolder shares band geometry
 * between the layout and clip modifiers, and recordAnchorRow fills the row map that anchors the
 * submenu.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.PopupCornerRadius
import kotlin.math.max
import kotlin.math.min
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupGestureRelay
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.rememberListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.rememberPopupSurface
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import io.github.dortalor.coui.kmp.basic.LocalPopupListRole
import io.github.dortalor.coui.kmp.basic.PopupCornerWeight
import io.github.dortalor.coui.kmp.basic.PopupListRole
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import kotlinx.coroutines.coroutineScope
import androidx.compose.runtime.key
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.PopupDropdownRow

private const val COMPACT_MAIN_CONTENT_ALPHA = 0.3f
private const val DEFAULT_MAIN_CONTENT_ALPHA = 0.7f
private const val GROUP_MIN_ITEMS = 3
private const val MAIN_AREA_DISMISS_DELAY_MILLIS = 500L
/**
 * Scale of the main menu while a submenu is open, used by both geometry branches: a 200 px wide
 * menu becomes 180 px.
 */
private const val MAIN_MENU_SHRINK_RATIO = 0.9f
private const val SLOT_MAIN = "main"
private const val SLOT_SUB = "sub"
private const val SUB_MENU_BLUR_VISIBILITY_MIN_ALPHA = 0.1f

val CascadingPopupCornerRadius = PopupCornerRadius
val mainSubMenuVerticalOverlap = 14.dp
val mainSubMenuHorizontalOverlap = 14.dp
val subMenuMinGapToTop = 12.dp

/** Critically damped spring used by the submenu transitions. */
internal val SubMenuSpring: SpringSpec<Float> =
    17.95196f.let { spring(dampingRatio = 1f, stiffness = it * it, visibilityThreshold = 0.0005f) }

/**
 * Computes the submenu placement and the main menu's transform from rectangles in one coordinate
 * space. Each placement tries a preferred spot first and falls back only when the submenu would
 * reach available.bottom or cross a horizontal edge of available. The result is built
 * positionally, so the argument order must match SubmenuGeometry's constructor.
 */
fun computeSubmenuGeometry(
    main: IntRect,
    anchorRow: IntRect,
    popupAnchor: IntRect,
    subSize: IntSize,
    available: IntRect,
    compact: Boolean,
    layoutDirection: LayoutDirection,
    verticalOverlap: Int,
    horizontalOverlap: Int,
    minGap: Int,
    listInset: Int,
): SubmenuGeometry {
    // toInt truncates: a 205 px menu gives 184.5, stored as 184.
    val scaledWidth = (main.width * MAIN_MENU_SHRINK_RATIO).toInt()
    val scaledHeight = (main.height * MAIN_MENU_SHRINK_RATIO).toInt()

    if (compact) {
        // Bottom sheet: the main menu shrinks in place and the submenu is stacked over it,
        // starting just above the clicked row.
        val scaledLeft =
            when {
                // Pins the shrunk menu toward the anchor's side, with a 1 px dead zone for
                // centring. With main.width 200 and scaledWidth 180 the offset is 0, 20 or 10 for
                // an anchor that is left, right or centred.
                popupAnchor.center.x < main.center.x - 1 -> 0
                popupAnchor.center.x > main.center.x + 1 -> main.width - scaledWidth
                else -> (main.width - scaledWidth) / 2
            }
        // Lifts the menu when a submenu placed minGap below main.top would reach available.bottom.
        // Example: main.top 500, minGap 12, height 400, bottom 800 gives 912, so the lift is
        // 800-400-12-500 = -112.
        val scaledLiftedTop =
            if (main.top + minGap + subSize.height < available.bottom) {
                0
            } else {
                available.bottom - subSize.height - minGap - main.top
            }
        val scaledLeftPx = main.left + scaledLeft
        val scaledTopPx = main.top + scaledLiftedTop
        // Falls back to 1 for a zero-height main so the division never divides by zero.
        val rowRatioY =
            if (main.height > 0) {
                scaledHeight.toFloat() / main.height.toFloat()
            } else {
                1f
            }
        // Maps the row's offset inside main onto the shrunk, lifted menu: scaledTopPx 388, row
        // offset 100 and ratio 0.9 give 478.
        val rowTopInScaled = (scaledTopPx + (anchorRow.top - main.top) * rowRatioY).toInt()
        // Starts the submenu verticalOverlap above the mapped row; if its bottom would reach
        // available.bottom, it is pinned with its bottom edge on available.bottom.
        val subTop =
            if (rowTopInScaled - verticalOverlap + subSize.height < available.bottom) {
                rowTopInScaled - verticalOverlap
            } else {
                available.bottom - subSize.height
            }
        val subRect = IntRect(main.left, subTop, main.left + subSize.width, subTop + subSize.height)
        // Pivot that matches the pinning above: 0 for left, 1 for right, 0.5 when centred. If
        // scaledWidth equals main.width, both edges match and 0 wins.
        val contentHorizontalOrigin =
            when {
                main.left == scaledLeftPx -> 0f
                main.right == scaledLeftPx + scaledWidth -> 1f
                else -> 0.5f
            }
        // Compact result, in order: flag, submenu rectangle, a main pivot on the top edge, width
        // scale with main.width clamped to at least 1, a vertical offset for main, the dimmed
        // alpha, row top relative to the submenu minus listInset, listInset, row height clipped to
        // main's bottom, a centred submenu pivot and the row's offset within main.
        return SubmenuGeometry(
            true,
            subRect,
            TransformOrigin(contentHorizontalOrigin, 0f),
            scaledWidth.toFloat() / main.width.coerceAtLeast(1),
            max(
                (available.top - main.top).toFloat(),
                if (main.top + minGap <= subTop) {
                    // Zero when the submenu top is at least minGap below main.top, otherwise the
                    // shortfall. The max keeps the value at or above available.top - main.top.
                    // Example: main.top 500, subTop 450, minGap 12 gives -62; with available.top
                    // 40 the floor is -460, so -62 is used.
                    0f
                } else {
                    (subTop - minGap - main.top).toFloat()
                },
            ),
            COMPACT_MAIN_CONTENT_ALPHA,
            (anchorRow.top - subTop - listInset).toFloat(),
            listInset.toFloat(),
            min(anchorRow.height, main.bottom - anchorRow.top).toFloat(),
            TransformOrigin.Center,
            (anchorRow.top - main.top).toFloat(),
        )
    }

    // Side popup overlapping the main menu, anchored beside the row.
    val scaledLeft = main.center.x - scaledWidth / 2
    val scaledRight = scaledLeft + scaledWidth
    // RTL prefers the right of the centred, shrunk menu and LTR the left, each overlapping by
    // horizontalOverlap and switching sides when the submenu would cross available. LTR example:
    // scaledLeft 210, width 250, overlap 14 gives -26, which is not past available.left 0, so
    // startX is scaledRight 390 - 14 = 376.
    val startX =
        if (layoutDirection == LayoutDirection.Rtl) {
            if (scaledRight - horizontalOverlap + subSize.width < available.right) {
                scaledRight - horizontalOverlap
            } else {
                scaledLeft + horizontalOverlap - subSize.width
            }
        } else {
            if (scaledLeft + horizontalOverlap - subSize.width > available.left) {
                scaledLeft + horizontalOverlap - subSize.width
            } else {
                scaledRight - horizontalOverlap
            }
        }
    // Aligns with the row top unless the bottom would reach available.bottom, in which case the
    // bottom is pinned there.
    val startY =
        if (anchorRow.top + subSize.height < available.bottom) {
            anchorRow.top
        } else {
            available.bottom - subSize.height
        }
    val subRect = IntRect(startX, startY, startX + subSize.width, startY + subSize.height)
    // The submenu pivots on the edge facing main and at the row centre's height: row centre 300,
    // sub top 260 and height 200 give pivotY 0.2. The value is clamped to 0..1 for pinned
    // placements.
    val subTransformOrigin =
        TransformOrigin(
            pivotFractionX = if (subRect.left > main.left) 0f else 1f,
            pivotFractionY = ((anchorRow.center.y - subRect.top).toFloat() / subSize.height.coerceAtLeast(1))
                .coerceIn(0f, 1f),
        )
    // Side result: main scales about its centre by the full ratio, has no vertical offset and
    // keeps the default alpha. The row-relative values are zero and the visible height is the
    // whole submenu.
    return SubmenuGeometry(
        false,
        subRect,
        TransformOrigin.Center,
        MAIN_MENU_SHRINK_RATIO,
        0f,
        DEFAULT_MAIN_CONTENT_ALPHA,
        0f,
        0f,
        subSize.height.toFloat(),
        subTransformOrigin,
    )
}

/**
 * Renders a list popup inside a popup host.
 *
 * @param show Whether the popup is visible.
 * @param popupHost Hosts the popup content; receives the current visibility and the content.
 * @param entries The items to display in the popup.
 * @param onDismissRequest Callback to be invoked when the popup requests to be dismissed.
 * @param dropdownColors The colors used for the dropdown items.
 * @param popupModifier Modifier for the popup content area.
 * @param backgroundModifier Modifier for the popup's background surface.
 * @param onDismissFinished Callback to be invoked when the dismiss animation finishes.
 * @param popupPositionProvider The position provider for the popup.
 * @param alignment The alignment of the popup relative to its anchor.
 * @param enableWindowDim Whether to enable the window dimming effect.
 * @param maxHeight The maximum height of the popup.
 * @param minWidth The minimum width of the popup.
 * @param collapseOnSelection Whether to collapse the popup when an item is selected.
 * @param backgroundColor The background color of the popup surface.
 * @param materialBlur Whether the popup surface uses material blur.
 * @param materialEffect Whether the popup surface uses the material effect.
 */
@Composable
fun CascadingListPopupLayout(
    show: Boolean,
    popupHost: @Composable (Boolean, @Composable () -> Unit) -> Unit,
    entries: List<DropdownEntry>,
    onDismissRequest: () -> Unit,
    dropdownColors: DropdownColors,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    onDismissFinished: (() -> Unit)? = null,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: PopupPositionProvider.Align = PopupPositionProvider.Align.End,
    enableWindowDim: Boolean = false,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    collapseOnSelection: Boolean = true,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
) {
    val popupSurface = rememberPopupSurface(
        materialBlur = materialBlur,
        backgroundColor = backgroundColor,
        materialEffect = materialEffect,
        backgroundModifier = backgroundModifier,
    )
    // Keeps the host composed after close until its exit animation finishes.
    var internalVisible by remember { mutableStateOf(false) }
    // Progress values run from 0 to 1. Path, scale and alpha rise and fall together; dim moves
    // only with enableWindowDim; the two back values are only reset here.
    val pathProgress = remember { Animatable(0f) }
    val scaleProgress = remember { Animatable(0f) }
    val alphaProgress = remember { Animatable(0f) }
    val dimProgress = remember { Animatable(0f) }
    val backEnterProgress = remember { Animatable(0f) }
    val backExpandProgress = remember { Animatable(0f) }

    // expandedItem is the requested submenu parent and displayedItem the one drawn. displayedItem
    // is cleared only after the close animation, so the sub list stays composed while subProgress
    // falls.
    val expandedItemState = remember { mutableStateOf<DropdownItem?>(null) }
    var expandedItem by expandedItemState
    val displayedItemState = remember { mutableStateOf<DropdownItem?>(null) }
    var displayedItem by displayedItemState
    val subProgress = remember { Animatable(0f) }

    val currentOnDismiss = rememberUpdatedState(onDismissRequest)
    val currentOnDismissFinished by rememberUpdatedState(onDismissFinished)
    val coroutineScope = rememberCoroutineScope()

    // Written by the body through these state objects. Size and the measured flag gate the entry
    // animation, and the size also feeds layoutInfo.
    val mainPopupSizeState = remember { mutableStateOf(IntSize.Zero) }
    val mainPopupSize by mainPopupSizeState
    val hostPositionInWindowState = remember { mutableStateOf(IntOffset.Zero) }
    val popupHostMeasuredState = remember { mutableStateOf(false) }
    val popupHostMeasured by popupHostMeasuredState

    // Restarts on every change of show and cancels the previous run. Closing hides the host and
    // calls onDismissFinished only after the exit animations and all resets.
    LaunchedEffect(show) {
        if (show) {
            internalVisible = true
            backEnterProgress.snapTo(0f)
            backExpandProgress.snapTo(0f)
            // A close cancelled by reopening never reached its reset, so a leftover submenu is
            // cleared here.
            if (displayedItem != null) {
                subProgress.snapTo(0f)
                expandedItem = null
                displayedItem = null
            }
            // Dim and the three entry animations each run in their own child coroutine. Dim starts
            // before the measurement wait, and none of them is awaited.
            if (enableWindowDim) launch { dimProgress.animateTo(1f) }

            // Wait until the host has measured the main popup before animating in.
            snapshotFlow { mainPopupSize to popupHostMeasured }
                .first { (size, measured) -> measured && size != IntSize.Zero }

            launch { pathProgress.animateTo(1f) }
            launch { scaleProgress.animateTo(1f) }
            launch { alphaProgress.animateTo(1f) }
        } else if (internalVisible) {
            // Halts any submenu animation from the expandedItem effect before the menu animates
            // out.
            subProgress.stop()
            if (enableWindowDim) launch { dimProgress.animateTo(0f) }

            // Waits only for these three; dim may still be moving when it is snapped to 0 below.
            listOf(
                launch { pathProgress.animateTo(0f) },
                launch { scaleProgress.animateTo(0f) },
                launch { alphaProgress.animateTo(0f) },
            ).joinAll()

            // Snapping makes the end state exact and also resets values the exit did not animate,
            // so the next open starts from zero.
            pathProgress.snapTo(0f)
            scaleProgress.snapTo(0f)
            alphaProgress.snapTo(0f)
            dimProgress.snapTo(0f)
            backEnterProgress.snapTo(0f)
            backExpandProgress.snapTo(0f)
            subProgress.snapTo(0f)
            expandedItem = null
            displayedItem = null
            // Clearing this last keeps the host composed through the whole exit; the early return
            // below then drops the content.
            internalVisible = false
            currentOnDismissFinished?.invoke()
        }
    }

    // Shared with the body: subEntered, subInteractive, subHost and subPanel are read and written
    // here and in popupRelayEffect.
    val gestureRelay = remember { PopupGestureRelay() }

    // A change of expandedItem in mid-animation cancels this run, so the lines after animateTo run
    // only when a spring completes.
    LaunchedEffect(expandedItem) {
        val item = expandedItem
        if (item != null) {
            // Switching straight to another parent restarts the submenu from closed.
            if (displayedItem != null && displayedItem !== item) {
                subProgress.snapTo(0f)
            }
            displayedItem = item
            backExpandProgress.snapTo(0f)
            gestureRelay.subEntered = false
            // The submenu is interactive at once but marked entered only when the spring reaches
            // 1.
            gestureRelay.subInteractive = true
            subProgress.animateTo(1f, SubMenuSpring)
            gestureRelay.subEntered = true
        } else if (displayedItem != null) {
            // Closing disables the submenu and cancels pending gestures in the sub host and panel
            // before springing back. host.cancel runs only when both the host and its scope exist.
            gestureRelay.subEntered = false
            gestureRelay.subInteractive = false
            gestureRelay.subHost?.let { host -> host.scope?.let { host.cancel(it) } }
            gestureRelay.subPanel?.cancel()
            subProgress.animateTo(0f, SubMenuSpring)
            displayedItem = null
            // Interaction is re-enabled only after the close spring ends and displayedItem is
            // cleared.
            gestureRelay.subInteractive = true
            backExpandProgress.snapTo(0f)
        }
    }

    // The effects sit above this return, so they keep running while nothing else is composed.
    if (!show && !internalVisible) return

    val parentBoundsState = remember { mutableStateOf(IntRect.Zero) }
    var parentBounds by parentBoundsState

    // Zero-size probe that reports the parent layout's window position and size; offsets are
    // truncated to whole pixels.
    Spacer(
        Modifier.onGloballyPositioned { coordinates ->
            coordinates.parentLayoutCoordinates?.let { parent ->
                val offset = parent.positionInWindow()
                parentBounds = IntRect(
                    offset = IntOffset(offset.x.toInt(), offset.y.toInt()),
                    size = parent.size
                )
            }
        }
    )

    // Nothing is built until the probe stores a non-zero rectangle; that write recomposes this
    // function.
    if (parentBounds == IntRect.Zero) return

    val layoutInfo = rememberListPopupLayoutInfo(
        alignment = alignment,
        popupPositionProvider = popupPositionProvider,
        parentBounds = parentBounds,
        popupContentSize = mainPopupSize,
    )
    val direction = LocalLayoutDirection.current
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current

    // Compact mode holds only for the Small screen tier, computed from the window size in dp.
    val isSmallScreen = with(density) {
        COUILayoutGrid.screenTier(
            windowWidth = windowInfo.containerSize.width.toDp(),
            windowHeight = windowInfo.containerSize.height.toDp(),
        ) == COUILayoutGrid.ScreenTier.Small
    }
    // Row rectangles in main-list coordinates, filled through recordAnchorRow.
    val itemBounds = remember { mutableStateMapOf<DropdownItem, IntRect>() }
    val geometryState = remember { CascadeGeometryHolder() }
    // Remembered so its identity is stable; nulling expandedItem starts the close branch of the
    // submenu effect.
    val requestCollapse = remember { { expandedItem = null } }

    // internalVisible rather than show keeps the host up during the exit animation.
    popupHost(internalVisible) {
        CascadingListPopupLayoutBody(
            show = show,
            coroutineScope = coroutineScope,
            backExpandProgress = backExpandProgress,
            backEnterProgress = backEnterProgress,
            currentOnDismissState = currentOnDismiss,
            gestureRelay = gestureRelay,
            expandedItemState = expandedItemState,
            surface = popupSurface,
            density = density,
            scaleProgress = scaleProgress,
            alphaProgress = alphaProgress,
            subProgress = subProgress,
            geometryHolder = geometryState,
            enableWindowDim = enableWindowDim,
            dimProgress = dimProgress,
            popupModifier = popupModifier,
            requestCollapse = requestCollapse,
            pathProgress = pathProgress,
            layoutInfo = layoutInfo,
            minWidth = minWidth,
            maxHeight = maxHeight,
            popupPositionProvider = popupPositionProvider,
            layoutDirection = direction,
            alignment = alignment,
            compact = isSmallScreen,
            hostPositionInWindowState = hostPositionInWindowState,
            hostMeasuredState = popupHostMeasuredState,
            mainSizeState = mainPopupSizeState,
            parentBoundsState = parentBoundsState,
            displayedItemState = displayedItemState,
            anchorRows = itemBounds,
            entries = entries,
            dropdownColors = dropdownColors,
            collapseOnSelection = collapseOnSelection,
        )
    }
}

/**
 * Registers the sub panel on the relay. Disposal clears the slot only if it still holds this
 * panel, so an older effect cannot remove a newer panel.
 */
internal fun DisposableEffectScope.popupRelayEffect(
    gestureRelay: PopupGestureRelay,
    subPanel: CascadeSubPanel?,
): DisposableEffectResult {
    gestureRelay.subPanel = subPanel
    return onDispose {
        if (gestureRelay.subPanel === subPanel) gestureRelay.subPanel = null
    }
}

/**
 * Stores a row's bounds relative to the main list, only while both coordinates are attached and no
 * submenu is displayed, so rectangles keep their last values during a cascade. Offsets truncate: a
 * row at (0, 96.7) sized 240x48 becomes IntRect(0, 96, 240, 144).
 */
internal fun recordAnchorRow(
    geometryHolder: CascadeGeometryHolder,
    anchorRows: SnapshotStateMap<DropdownItem, IntRect>,
    displayedItemDelegate: MutableState<DropdownItem?>,
    item: DropdownItem,
    coordinates: LayoutCoordinates,
) {
    val main = geometryHolder.mainCoordinates
    if (main != null && main.isAttached && coordinates.isAttached && displayedItemDelegate.value == null) {
        val offset = main.localPositionOf(coordinates, Offset.Zero)
        anchorRows[item] = IntRect(
            left = offset.x.toInt(),
            top = offset.y.toInt(),
            right = offset.x.toInt() + coordinates.size.width,
            bottom = offset.y.toInt() + coordinates.size.height,
        )
    }
}

/**
 * Measures content at full width and the band height for the current progress, places it at the
 * band top, and reports the full incoming size so the parent is unaffected by progress. Because
 * progress() is read during layout, state it reads triggers re-layout, not recomposition.
 */
internal fun Modifier.cascadeBand(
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

/**
 * Clips drawing to the same band as cascadeBand, a squircle or rounded rectangle moved to the band
 * top. The Path is cached and rewound each frame rather than reallocated.
 */
internal fun Modifier.cascadeContentClip(
    geometryHolder: CascadeGeometryHolder,
    progress: () -> Float,
    squircleEnabled: Boolean,
): Modifier = drawWithCache {
    val path = Path()
    val cornerRadiusPx = CascadingPopupCornerRadius.toPx()
    onDrawWithContent {
        val t = progress()
        val top = geometryHolder.bandTop(t)
        val height = geometryHolder.bandHeight(t, size.height)
        // An empty band draws nothing, not even unclipped content.
        if (height <= 0f) return@onDrawWithContent

        path.rewind()
        path.addSquircleRect(
            width = size.width,
            height = height,
            radius = cornerRadiusPx,
            weight = PopupCornerWeight,
            squircleEnabled = squircleEnabled,
        )
        path.translate(Offset(0f, top))
        clipPath(path, ClipOp.Intersect) { this@onDrawWithContent.drawContent() }
    }
}

// Consumes every pointer event so touches don't reach the content below.
internal fun Modifier.blockPopupTouches(): Modifier = pointerInput(Unit) {
    // Loops until the pointerInput coroutine is cancelled, consuming every change of every event.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

/**
 * Collapses the submenu on a short tap on the main area. The down is accepted even if a child
 * consumed it, and the gesture is skipped if active() is false or entered() is true at the down.
 */
internal fun Modifier.mainAreaDismiss(
    geometryHolder: CascadeGeometryHolder,
    touchSlop: Float,
    active: () -> Boolean,
    entered: () -> Boolean,
    onCollapse: () -> Unit,
): Modifier = pointerInput(Unit) { coroutineScope {
    // A tap on the main area that doesn't move past the touch slop collapses the sub list.
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        if (!active() || entered()) return@awaitEachGesture
        val up = waitForUpOrCancellation() ?: return@awaitEachGesture
        // Example: down at (10, 10) and up at (13, 14) are 5 px apart, which collapses with a slop
        // of 8. A cancelled gesture yields no up and does nothing.
        if ((up.position - down.position).getDistance() <= touchSlop &&
            geometryHolder.mainCoordinates?.isAttached == true
        ) {
            // Consumed before collapsing, so later handlers that check consumption see the up as
            // used.
            up.consume()
            onCollapse()
        }
    }
}}

@Composable
internal fun CascadingMainList(
    entries: List<DropdownEntry>,
    expandedItem: DropdownItem?,
    holdExpandedRow: Boolean,
    dropdownColors: DropdownColors,
    onExpand: (DropdownItem) -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
    onAnchorRow: (DropdownItem, LayoutCoordinates) -> Unit,
) {
    // Provides the Main role; rows, expansion and anchor reporting are left to
    // CascadingMainColumn.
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

// Sub-menu parts of the cascading list popup: the sub-list provider and
// the column that draws a parent's children as rows.

@Composable
internal fun CascadingSubList(
    parent: DropdownItem,
    showHeader: Boolean,
    headerActive: Boolean,
    dropdownColors: DropdownColors,
    onHeaderClick: () -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
) {
    CompositionLocalProvider(LocalPopupListRole provides PopupListRole.Sub) {
        CascadingSubColumn(
            parent,
            showHeader,
            headerActive,
            dropdownColors,
            onHeaderClick,
            onLeafSelected,
        )
    }
}

@Composable
private fun CascadingSubColumn(
    parent: DropdownItem,
    showHeader: Boolean,
    headerActive: Boolean,
    dropdownColors: DropdownColors,
    onHeaderClick: () -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
) {
    // Null children give an empty list, leaving only the header if it is shown.
    val children = parent.children.orEmpty()
    // True when any row drawn here has an icon; every row receives the same flag. It is recomputed
    // only when parent or showHeader changes.
    val reserveIconSlot = remember(parent, showHeader) {
        (showHeader && parent.icon != null) || children.any { item -> item.icon != null }
    }

    ListPopupColumn {
        if (showHeader) {
            // The header doubles as the back row: a click on it goes to onHeaderClick.
            PopupDropdownRow(
                item = parent,
                isSelected = parent.selected,
                dropdownColors = dropdownColors,
                enabled = parent.enabled,
                hasSubmenu = true,
                submenuExpanded = headerActive,
                onClick = onHeaderClick,
                submenuHeader = true,
                reserveIconSlot = reserveIconSlot,
            )
        }

        // Rows are keyed by position, so remembered row state follows the index, not the item, if
        // children reorder.
        children.forEachIndexed { index, child ->
            key(index) {
                // The click lambda is remembered per callback and child, keeping its identity
                // across recompositions.
                PopupDropdownRow(
                    item = child,
                    isSelected = child.selected,
                    dropdownColors = dropdownColors,
                    enabled = child.enabled,
                    hasSubmenu = false,
                    submenuExpanded = false,
                    submenuHeader = false,
                    reserveIconSlot = reserveIconSlot,
                    onClick = remember(onLeafSelected, child) { { onLeafSelected(child) } },
                )
            }
        }
    }
}
