/*
 * Renders a two-level cascading dropdown popup and handles its gestures.
 * CascadingListPopupLayoutBody sets up back-gesture handling and composition locals, then passes
 * its state to CascadingListPopupContent. That function composes an optional dim, the main panel
 * and, while displayedItem is set, a submenu panel, computing their transforms in graphicsLayer
 * blocks from Animatable progress values and the shared CascadeGeometryHolder.
 * mainAreaDismissGesture watches raw presses to collapse an open submenu from the main area, and
 * CascadingMainColumn emits the main list's headers, dividers, horizontal groups and rows.
 * expandedItem holds the requested submenu, while displayedItem decides whether the sub panel is
 * composed.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.LocalPopupGestureRelay
import io.github.dortalor.coui.kmp.basic.PopupGestureRelay
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PopupSurface
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.basic.PopupCornerRadius
import io.github.dortalor.coui.kmp.basic.PopupCornerWeight
import io.github.dortalor.coui.kmp.basic.consumePopupTouches
import io.github.dortalor.coui.kmp.basic.popupDropShadow
import io.github.dortalor.coui.kmp.basic.popupMaterialEffect
import io.github.dortalor.coui.kmp.basic.popupPanelLightInput
import io.github.dortalor.coui.kmp.basic.popupTouchMotion
import io.github.dortalor.coui.kmp.basic.rememberPopupPanelLight
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.max
import androidx.compose.ui.layout.LayoutCoordinates
import io.github.dortalor.coui.kmp.basic.DropdownGroupDivider
import io.github.dortalor.coui.kmp.basic.DropdownHeaderItem
import io.github.dortalor.coui.kmp.basic.DropdownHorizontalItems
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.PopupDropdownRow

/**
 * Loops over presses forever and reads every event in the Initial pass. When active() is false, it
 * only waits for all pointers to lift. For an active press it follows only the first pointer. A
 * release collapses the submenu when the press started in the main-only region, never left the
 * main region, and active() still holds. While entered() holds, being inside the main-only region
 * schedules a collapse after 500 ms. Leaving that region, releasing, or losing the pointer cancels
 * it.
 */
internal suspend fun CoroutineScope.mainAreaDismissGesture(
    pointerInput: PointerInputScope,
    active: () -> Boolean,
    geometryHolder: CascadeGeometryHolder,
    entered: () -> Boolean,
    onCollapse: () -> Unit,
    touchSlop: Float,
) = pointerInput.awaitPointerEventScope {
    // At most one delayed collapse is outstanding, because post() launches only while this is
    // null. Every path that ends the press or leaves the region cancels the job and clears it.
    var pending: Job? = null
    // Schedules a delayed collapse once; it only fires if the popup is still entered after 500 ms.
    fun post() {
        if (pending == null) {
            // launch resolves to the receiver CoroutineScope, so the delay runs beside event
            // reading instead of blocking it. entered() is checked again after the wait.
            pending = launch {
                delay(500)
                if (entered()) onCollapse()
            }
        }
    }

    while (true) {
        // Downs already consumed by children are still accepted, so a press on a row inside the
        // popup starts tracking too.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Presses that start while no submenu is active are drained without any action, and only
        // then does the loop look for a new down.
        if (!active()) {
            // Wait until every pointer is released before looking for the next down.
            var pressed = true
            while (pressed) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                pressed = event.changes.any { it.pressed }
            }
            continue
        }

        val holder = geometryHolder
        // If the press does not start where isInMainOnly reports true, the release collapse below
        // can never fire for this press.
        var originInMain = holder.isInMainOnly(down.position.x, down.position.y)
        // A press that starts in that region while entered() already holds counts as latched, so
        // it must move farther than touchSlop before a collapse is posted.
        var outsideLatched = originInMain && entered()
        var outsideOrigin = down.position

        loop@ while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the first pointer's change is missing from an event, tracking for this press ends
            // and any pending collapse is cancelled after the loop.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break@loop
            val position = change.position
            // On release, the collapse runs at once and replaces any delayed one, but only for a
            // press that kept its main-area origin.
            if (!change.pressed) {
                pending?.cancel()
                pending = null
                if (originInMain && active() && holder.isInMain(position.x, position.y)) {
                    onCollapse()
                }
                break@loop
            }

            // Once the press leaves the region isInMain reports, it loses its origin for good, so
            // a release back inside does not collapse.
            if (originInMain && !holder.isInMain(position.x, position.y)) {
                originInMain = false
            }
            // Until entered() is true, only release and origin tracking run and no delayed
            // collapse is scheduled.
            if (!entered()) continue@loop

            val insideMainOnly = holder.isInMainOnly(position.x, position.y)
            if (outsideLatched) {
                if (!insideMainOnly) {
                    pending?.cancel()
                    pending = null
                    outsideLatched = false
                } else if ((position - outsideOrigin).getDistance() > touchSlop) {
                    post()
                }
            } else if (insideMainOnly) {
                outsideLatched = true
                outsideOrigin = position
                post()
            }
        }

        // However the press ended, a collapse still pending is dropped before the next down.
        pending?.cancel()
        pending = null
    }
}

/**
 * Wraps CascadingListPopupContent. It adds a back handler that is enabled only while show is true
 * and mirrors back-gesture progress into backExpandProgress or backEnterProgress. It also provides
 * composition locals for everything inside. Every parameter except coroutineScope is passed
 * through unchanged.
 */
@Composable
@Suppress("CompositionLocalAllowlist", "LongParameterList")
internal fun CascadingListPopupLayoutBody(
    show: Boolean,
    coroutineScope: CoroutineScope,
    backExpandProgress: Animatable<Float, AnimationVector1D>,
    backEnterProgress: Animatable<Float, AnimationVector1D>,
    currentOnDismissState: State<() -> Unit>,
    gestureRelay: PopupGestureRelay,
    expandedItemState: MutableState<DropdownItem?>,
    surface: PopupSurface,
    density: Density,
    scaleProgress: Animatable<Float, AnimationVector1D>,
    alphaProgress: Animatable<Float, AnimationVector1D>,
    subProgress: Animatable<Float, AnimationVector1D>,
    geometryHolder: CascadeGeometryHolder,
    enableWindowDim: Boolean,
    dimProgress: Animatable<Float, AnimationVector1D>,
    popupModifier: Modifier,
    requestCollapse: () -> Unit,
    pathProgress: Animatable<Float, AnimationVector1D>,
    layoutInfo: ListPopupLayoutInfo,
    minWidth: Dp,
    maxHeight: Dp?,
    popupPositionProvider: PopupPositionProvider,
    layoutDirection: LayoutDirection,
    alignment: PopupPositionProvider.Align,
    compact: Boolean,
    hostPositionInWindowState: MutableState<IntOffset>,
    hostMeasuredState: MutableState<Boolean>,
    mainSizeState: MutableState<IntSize>,
    parentBoundsState: MutableState<IntRect>,
    displayedItemState: MutableState<DropdownItem?>,
    anchorRows: SnapshotStateMap<DropdownItem, IntRect>,
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    collapseOnSelection: Boolean,
) {
    // The delegates read the state objects when they are accessed, so the back callbacks see the
    // expanded item and dismiss lambda current at the time they run.
    var expandedItem by expandedItemState
    val currentOnDismiss by currentOnDismissState

    // The transitionState of this event state is what the collector below observes.
    val backEventState = rememberNavigationEventState(NavigationEventInfo.None)
    val isBackInteractive = show
    // A completed back gesture first collapses an open submenu, otherwise it dismisses the popup.
    NavigationBackHandler(
        state = backEventState,
        isBackEnabled = isBackInteractive,
        onBackCancelled = {
            coroutineScope.launch {
                // Both progress values snap back to 0; the expanded item is left as it was.
                backExpandProgress.snapTo(0f)
                backEnterProgress.snapTo(0f)
            }
        },
        onBackCompleted = {
            if (expandedItem != null) {
                expandedItem = null
            } else {
                currentOnDismiss()
            }
        },
    )

    // Keyed on Unit, so one collector lives as long as this composable. Idle and other states are
    // ignored here; resetting the progress is left to onBackCancelled.
    LaunchedEffect(Unit) {
        snapshotFlow { backEventState.transitionState }
            .collect { transitionState ->
                when (transitionState) {
                    is NavigationEventTransitionState.InProgress -> {
                        val progress = transitionState.latestEvent.progress.coerceIn(0f, 1f)
                        // The value follows the gesture progress from 0 to 1, so 0.25 into the
                        // gesture gives 0.25: the open submenu's while one is open, else the
                        // popup's. The clamp keeps an out-of-range progress from pushing it below
                        // 0 or above 1.
                        if (expandedItem != null) backExpandProgress.snapTo(progress) else backEnterProgress.snapTo(progress)
                    }

                    else -> Unit
                }
            }
    }
    // Keyed on the state object, not its value, so the same wrapper instance stays provided while
    // each call still reaches the newest dismiss lambda.
    val resolvedDismissState = remember(currentOnDismissState) { { currentOnDismiss() } }
    // These values override any that an enclosing scope provides, for everything composed inside
    // the popup: the dismiss wrapper, a null material backdrop and blur, CardListPosition.None and
    // this popup's gesture relay.
    CompositionLocalProvider(
        LocalDismissState provides resolvedDismissState,
        LocalMaterialBackdrop provides null,
        LocalPopupMaterialBlur provides null,
        LocalCardListPosition provides CardListPosition.None,
        LocalPopupGestureRelay provides gestureRelay,
    ) {
        CascadingListPopupContent(
            surface = surface,
            density = density,
            gestureRelay = gestureRelay,
            scaleProgress = scaleProgress,
            backEnterProgress = backEnterProgress,
            alphaProgress = alphaProgress,
            subProgress = subProgress,
            backExpandProgress = backExpandProgress,
            expandedItem = expandedItemState,
            geometryHolder = geometryHolder,
            enableWindowDim = enableWindowDim,
            dimProgress = dimProgress,
            popupModifier = popupModifier,
            show = show,
            requestCollapse = requestCollapse,
            currentOnDismiss = currentOnDismissState,
            pathProgress = pathProgress,
            layoutInfo = layoutInfo,
            minWidth = minWidth,
            maxHeight = maxHeight,
            popupPositionProvider = popupPositionProvider,
            layoutDirection = layoutDirection,
            alignment = alignment,
            compact = compact,
            hostPositionInWindow = hostPositionInWindowState,
            hostMeasured = hostMeasuredState,
            mainSize = mainSizeState,
            parentBounds = parentBoundsState,
            displayedItem = displayedItemState,
            anchorRows = anchorRows,
            entries = entries,
            dropdownColors = dropdownColors,
            collapseOnSelection = collapseOnSelection,
        )
    }
}

// Content of the cascading popup: the optional window dim, the main list panel and the submenu panel.
@Composable
internal fun CascadingListPopupContent(
    surface: PopupSurface,
    density: Density,
    gestureRelay: PopupGestureRelay,
    scaleProgress: Animatable<Float, AnimationVector1D>,
    backEnterProgress: Animatable<Float, AnimationVector1D>,
    alphaProgress: Animatable<Float, AnimationVector1D>,
    subProgress: Animatable<Float, AnimationVector1D>,
    backExpandProgress: Animatable<Float, AnimationVector1D>,
    expandedItem: MutableState<DropdownItem?>,
    geometryHolder: CascadeGeometryHolder,
    enableWindowDim: Boolean,
    dimProgress: Animatable<Float, AnimationVector1D>,
    popupModifier: Modifier,
    show: Boolean,
    requestCollapse: () -> Unit,
    currentOnDismiss: State<() -> Unit>,
    pathProgress: Animatable<Float, AnimationVector1D>,
    layoutInfo: ListPopupLayoutInfo,
    minWidth: Dp,
    maxHeight: Dp?,
    popupPositionProvider: PopupPositionProvider,
    layoutDirection: LayoutDirection,
    alignment: PopupPositionProvider.Align,
    compact: Boolean,
    hostPositionInWindow: MutableState<IntOffset>,
    hostMeasured: MutableState<Boolean>,
    mainSize: MutableState<IntSize>,
    parentBounds: MutableState<IntRect>,
    displayedItem: MutableState<DropdownItem?>,
    anchorRows: SnapshotStateMap<DropdownItem, IntRect>,
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    collapseOnSelection: Boolean
) {
    val dimColor = COUITheme.colorScheme.mask
    val popupBackgroundColor = surface.color
    // Remembered without keys. This shape serves only the two drop shadows, while the surfaces
    // themselves are drawn by squircleSurface with the same radius constant.
    val popupShape = remember {
        RoundedCornerShape(
            CascadingPopupCornerRadius
        )
    }
    val mainMenuSquircleEnabled = isSquircleEnabled()
    val viewConfiguration = LocalViewConfiguration.current
    val mainTouchMotion = remember { TouchMotionState() }
    val subTouchMotion = remember { TouchMotionState() }
    val mainSpotLight = rememberPopupPanelLight()
    val subSpotLight = rememberPopupPanelLight()
    // This follows the requested item only. The sub panel's presence depends on displayedItem,
    // which this function reads but never writes.
    val subRequested = expandedItem.value != null
    // Relaunched whenever subRequested flips, passing the new value and both panel lights to
    // extinguishSpotLight.
    LaunchedEffect(subRequested) {
        extinguishSpotLight(subRequested, mainSpotLight, subSpotLight)
    }
    val popupScope = rememberCoroutineScope()
    // Rebuilt when the sub light, scope or density changes. The material effect is supplied as a
    // lambda, so surface.materialEffect is read on each call instead of once here.
    val subPanel = remember(subSpotLight, popupScope, density) {
        CascadeSubPanel(geometryHolder, subSpotLight, subTouchMotion, popupScope, density) {
            surface.materialEffect
        }
    }
    // The effect is disposed and run again whenever the relay or the sub panel instance changes.
    DisposableEffect(gestureRelay, subPanel) { popupRelayEffect(gestureRelay, subPanel) }
    // These lambdas fold the back gesture into each animation. For example, scaleProgress 1 with
    // backEnterProgress 0.25 gives a scale of 0.75, and full back progress gives 0. They are read
    // inside graphicsLayer blocks, so frames update layers without recomposition.
    val enterScale = { scaleProgress.value * (1f - backEnterProgress.value) }

    val enterAlpha = { alphaProgress.value * (1f - backEnterProgress.value) }

    // The same folding applies to the submenu, with backExpandProgress scaling down the opening
    // progress.
    val subProgressValue = { subProgress.value * (1f - backExpandProgress.value) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (enableWindowDim) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The dim fades in with dimProgress and fades out again with the popup's
                        // back gesture.
                        alpha = dimProgress.value * (1f - backEnterProgress.value)
                    }
                    .background(dimColor)
            )
        }
        // The children are tagged "main" and "sub" by layoutId, and
        // CascadingListPopupMeasurePolicy receives the state objects it needs to size and place
        // them.
        Layout(
            content = {
                Box(
                    modifier = Modifier
                        .layoutId("main")
                        .graphicsLayer {
                            // The main panel moves toward the submenu's scale and offset as the
                            // opening progresses. For example, mainScale 0.9 at progress 0.5 gives
                            // 0.95. Without submenu geometry the progress is forced to 0, which
                            // means scale 1 and no shift.
                            val openingProgress = subProgressValue().coerceIn(0f, 1f)
                            val submenu = geometryHolder.submenu
                            val effectiveProgress = if (submenu != null) openingProgress else 0f
                            val scale = lerp(1f, submenu?.mainScale ?: 1f, effectiveProgress)
                            scaleX = scale
                            scaleY = scale
                            translationY = lerp(
                                0f,
                                submenu?.mainTranslationY ?: 0f,
                                effectiveProgress
                            )
                            transformOrigin = submenu?.mainPivot ?: TransformOrigin.Center
                        }
                        .popupTouchMotion(
                            mainTouchMotion,
                            displayedItem.value == null
                        ) {
                            // The touch-motion pivot is the submenu's main pivot while a submenu
                            // is displayed and geometry exists, and the enter pivot otherwise.
                            val submenu = geometryHolder.submenu
                            if (displayedItem.value != null && submenu != null) {
                                submenu.mainPivot
                            } else {
                                geometryHolder.enterPivot
                            }
                        }
                        .popupDropShadow(popupShape)
                        .squircleSurface(
                            popupBackgroundColor,
                            CascadingPopupCornerRadius,
                            PopupCornerWeight
                        )
                        .then(surface.backgroundModifier)
                        .popupMaterialEffect(
                            surface.materialEffect,
                            mainSpotLight,
                            spotLightSuppressed = { expandedItem.value != null || displayedItem.value != null }
                        )
                        .consumePopupTouches()
                        .onGloballyPositioned { coordinates ->
                            geometryHolder.mainCoordinates = coordinates
                        }
                ) {
                    Box(
                        modifier = Modifier.graphicsLayer {
                            val openingProgress = subProgressValue().coerceIn(0f, 1f)
                            val submenu = geometryHolder.submenu
                            val effectiveProgress = if (submenu != null) openingProgress else 0f
                            // Content fades toward mainContentAlpha with the same forced-to-zero
                            // rule as the panel transform above, while the panel background keeps
                            // its own alpha.
                            alpha = lerp(1f, submenu?.mainContentAlpha ?: 1f, effectiveProgress)
                        }
                    ) {
                        // This Box has no matchParentSize, so the list decides the main panel's
                        // size. The overlay below only fills that size.
                        CascadingMainList(
                            entries,
                            expandedItem.value,
                            !compact,
                            dropdownColors,
                            { item ->
                                // Hand the current press highlight over to the submenu.
                                gestureRelay.transferredPress = gestureRelay.mainHost?.mask?.press ?: 0f
                                // Only the requested item changes here, and displayedItem is left
                                // untouched by this callback.
                                expandedItem.value = item
                            },
                            { item ->
                                item.onClick?.invoke()
                                // A leaf runs its own onClick first, if it has one, and then
                                // dismisses the whole popup only when collapseOnSelection is set.
                                if (collapseOnSelection) {
                                    currentOnDismiss.value()
                                }
                            },
                            { item, coordinates ->
                                recordAnchorRow(geometryHolder, anchorRows, displayedItem, item, coordinates)
                            }
                        )
                    }
                    if (expandedItem.value != null) {
                        // While a submenu is requested, this overlay, made with blockPopupTouches,
                        // is stacked over the whole main list.
                        Box(modifier = Modifier.matchParentSize().blockPopupTouches())
                    }
                }
                val shown = displayedItem.value
                if (shown != null) {
                    // Keyed on the displayed item, so switching items composes a fresh sub panel
                    // and drops the state remembered for the previous one.
                    key(shown) {
                        Box(
                            modifier = Modifier
                                .layoutId("sub")
                                .graphicsLayer {
                                    val p = subProgressValue().coerceIn(0f, 1f)
                                    // Without submenu geometry this layer keeps its default
                                    // transforms for the frame. The panel always follows the main
                                    // panel's horizontal touch motion.
                                    val submenu = geometryHolder.submenu ?: return@graphicsLayer
                                    val parentTranslationX = mainTouchMotion.translationX.value
                                    val parentTranslationY = mainTouchMotion.translationY.value
                                    val parentScaleX = mainTouchMotion.scaleX.value
                                    val parentScaleY = mainTouchMotion.scaleY.value
                                    translationX = parentTranslationX
                                    if (submenu.compact) {
                                        // While closing, with nothing requested, the start offset
                                        // comes from collapseStartTranslationY(p). While opening,
                                        // it is the fixed subStartTranslationY.
                                        val start = if (expandedItem.value == null) {
                                            submenu.collapseStartTranslationY(p)
                                        } else {
                                            submenu.subStartTranslationY
                                        }
                                        val travel = lerp(start, 0f, p) + parentTranslationY
                                        // For example, start -120, p 0.5 and no touch offset give
                                        // -60. With availableTopOffset -40, the clamp raises this
                                        // to -40.
                                        translationY = max(geometryHolder.availableTopOffset, travel)
                                        scaleX = parentScaleX
                                        scaleY = parentScaleY
                                    } else {
                                        translationY = parentTranslationY
                                        // The non-compact panel grows about subPivot, offset by
                                        // the main touch scale. With a main scale of 1, p 0.5
                                        // gives 0.5. With a main scale of 0.98, p 1 gives 0.98. At
                                        // p 0 the result is clamped to 0 instead of going
                                        // negative.
                                        scaleX = (p + parentScaleX - 1f).coerceAtLeast(0f)
                                        scaleY = (p + parentScaleY - 1f).coerceAtLeast(0f)
                                        transformOrigin = submenu.subPivot
                                    }
                                }
                                .onGloballyPositioned { coordinates ->
                                    geometryHolder.subMotionCoordinates = coordinates
                                }
                                .popupTouchMotion(
                                    subTouchMotion,
                                    expandedItem.value != null
                                ) {
                                    val submenu = geometryHolder.submenu
                                    if (submenu != null && !submenu.compact) {
                                        submenu.subPivot
                                    } else {
                                        TransformOrigin.Center
                                    }
                                }
                                .onGloballyPositioned { coordinates ->
                                    geometryHolder.subPanelCoordinates = coordinates
                                }
                                .popupPanelLightInput(subSpotLight, surface.materialEffect) {
                                    // Sub light input uses a lambda that is true only once no
                                    // submenu is requested.
                                    expandedItem.value == null
                                }
                                .consumePopupTouches()
                        ) {
                            // Compact panels and panels without geometry stay fully opaque.
                            // Otherwise alpha equals progress, so 0.4 gives 0.4.
                            val subAlpha = {
                                val submenu = geometryHolder.submenu
                                val p = subProgressValue().coerceIn(0f, 1f)
                                when {
                                    submenu == null -> 1f
                                    submenu.compact -> 1f
                                    // A blurred surface stays hidden at the very start of the opening.
                                    surface.blurred && p <= 0.1f -> 0f
                                    else -> p
                                }
                            }
                            // The shadow sits outside the alpha layer below, so it fades on its
                            // own: raw progress for compact panels, subAlpha otherwise, and 1
                            // without geometry.
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .cascadeBand(geometryHolder, subProgressValue)
                                    .popupDropShadow(popupShape) {
                                        val submenu = geometryHolder.submenu
                                        if (submenu != null) {
                                            if (submenu.compact) {
                                                subProgressValue().coerceIn(0f, 1f)
                                            } else {
                                                subAlpha()
                                            }
                                        } else {
                                            1f
                                        }
                                    }
                            )
                            Box(
                                modifier = Modifier.graphicsLayer {
                                    alpha = subAlpha()
                                }
                            ) {
                                // Background, material effect and list are stacked under one alpha
                                // layer. The first two use matchParentSize and do not add to the
                                // size.
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .cascadeBand(geometryHolder, subProgressValue)
                                        .squircleSurface(
                                            popupBackgroundColor,
                                            CascadingPopupCornerRadius,
                                            PopupCornerWeight
                                        )
                                        .then(surface.backgroundModifier)
                                )
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .cascadeContentClip(geometryHolder, subProgressValue, mainMenuSquircleEnabled)
                                        .popupMaterialEffect(surface.materialEffect, subSpotLight, false)
                                )
                                // As the only child without matchParentSize, this box sizes the
                                // sub panel from CascadingSubList's content.
                                Box(
                                    modifier = Modifier.cascadeContentClip(
                                        geometryHolder,
                                        subProgressValue,
                                        mainMenuSquircleEnabled
                                    )
                                ) {
                                    CascadingSubList(
                                        shown,
                                        compact,
                                        expandedItem.value != null,
                                        dropdownColors,
                                        requestCollapse,
                                        { item ->
                                            item.onClick?.invoke()
                                            // The leaf rule here matches the one in the main list.
                                            if (collapseOnSelection) {
                                                currentOnDismiss.value()
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            },
            modifier = popupModifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    // The window position is truncated to whole pixels, so 12.7 becomes 12 and
                    // -3.7 becomes -3.
                    hostPositionInWindow.value = IntOffset(
                        x = position.x.toInt(),
                        y = position.y.toInt()
                    )
                    // Set on the first placement; this function never clears it.
                    hostMeasured.value = true
                }
                .then(
                    if (show) {
                        Modifier
                            .mainAreaDismiss(
                                geometryHolder,
                                viewConfiguration.touchSlop,
                                { expandedItem.value != null },
                                { gestureRelay.subEntered },
                                requestCollapse
                            )
                            .pointerInput(Unit, TapDismissHandler(expandedItem, currentOnDismiss))
                    } else {
                        Modifier
                    }
                )
                .graphicsLayer {
                    val mainLocal = geometryHolder.mainRectLocal
                    if (mainLocal == null) {
                        alpha = 0f
                    } else {
                        val wS = size.width
                        val hS = size.height
                        if (wS <= 0f || hS <= 0f) {
                            alpha = 0f
                        } else {
                            val scale = enterScale().coerceAtLeast(0f)
                            scaleX = scale
                            scaleY = scale
                            alpha = enterAlpha().coerceIn(0f, 1f)
                            // The path sample also backs off with the gesture: pathProgress 1 with
                            // backEnterProgress 0.5 samples the path at 0.5.
                            val gravityOffset =
                                geometryHolder.gravityPath.pointAt(
                                    pathProgress.value * (1f - backEnterProgress.value)
                                )
                            translationX = gravityOffset.x
                            translationY = gravityOffset.y
                            // The pivot is the main panel's center as a fraction of the layer
                            // size. A center at (300, 200) in a 1080 × 1920 layer gives roughly
                            // (0.278, 0.104).
                            transformOrigin = TransformOrigin(
                                mainLocal.center.x / size.width,
                                mainLocal.center.y / size.height
                            )
                        }
                    }
                },
            measurePolicy = CascadingListPopupMeasurePolicy(
                layoutInfo,
                minWidth,
                maxHeight,
                popupPositionProvider,
                layoutDirection,
                alignment,
                geometryHolder,
                density,
                compact,
                hostPositionInWindow,
                mainSize,
                parentBounds,
                displayedItem,
                anchorRows
            )
        )
    }
}

/**
 * Top-level and never reset, so the depth warning below prints at most once in the program's
 * lifetime.
 */
private var deeperChildrenWarned = false

/**
 * 主列：支持 [DropdownHeaderItem] 分组标题、
 * [DropdownGroupDivider] 多分组分隔、[DropdownHorizontalItems] 横向小按钮组。
 * 有子级的条目带展开箭头；命中时整行高亮。
 */
@Composable
internal fun CascadingMainColumn(
    entries: List<DropdownEntry>,
    expandedItem: DropdownItem?,
    holdExpandedRow: Boolean,
    dropdownColors: DropdownColors,
    onExpand: (DropdownItem) -> Unit,
    onLeafSelected: (DropdownItem) -> Unit,
    onAnchorRow: (DropdownItem, LayoutCoordinates) -> Unit,
) {
    // Vertical groups are separated only when all entries hold at least 3 items together. For
    // example, two single-item groups get no divider.
    val totalItems = entries.sumOf { it.items.size }
    val showGroupDividers = totalItems >= 3
    // If any item in any entry has an icon, every row reserves the icon slot.
    val reserveIconSlot = remember(entries) { entries.any { e -> e.items.any { it.icon != null } } }
    // This is -1 for an empty list, and then the column emits nothing.
    val lastEntryIndex = entries.lastIndex
    ListPopupColumn {
        entries.forEachIndexed { entryIndex, entry ->
            if (entry.horizontal) {
                // Composite keys keep headers, dividers, horizontal groups and rows distinct. Rows
                // use (entryIndex, itemIndex), so identity follows position, not the item.
                key("horizontal", entryIndex) {
                    // A tapped index is mapped back to its item, and an index outside entry.items
                    // is ignored. Horizontal items are always treated as leaves, and their
                    // children are never read.
                    val onSelect = remember(entry, onLeafSelected) {
                        { i: Int ->
                            val picked = entry.items.getOrNull(i)
                            if (picked != null) onLeafSelected(picked)
                        }
                    }
                    DropdownHorizontalItems(
                        items = entry.items,
                        onItemClick = onSelect,
                        enabled = entry.enabled,
                        dropdownColors = dropdownColors,
                    )
                }
                if (entryIndex != lastEntryIndex) {
                    // A horizontal group gets a divider before any following entry, whatever the
                    // total item count.
                    key("divider", entryIndex) { DropdownGroupDivider() }
                }
            } else {
                entry.title?.let { t ->
                    key("header", entryIndex) {
                        DropdownHeaderItem(
                            text = t,
                            color = dropdownColors.headerColor,
                        )
                    }
                }
                entry.items.forEachIndexed { itemIndex, item ->
                    key(entryIndex, itemIndex) {
                        // An empty children list counts as no children, so such an item behaves as
                        // a leaf.
                        val children = item.children?.takeIf { it.isNotEmpty() }
                        // Checked once per parent row until the first hit. The grandchildren found
                        // here are not used by this column.
                        if (children != null && !deeperChildrenWarned && children.any { !it.children.isNullOrEmpty() }) {
                            deeperChildrenWarned = true
                            println("[CascadingListPopup] Cascading depth is limited to 2; deeper children are ignored.")
                        }
                        val hasChildren = children != null
                        val rowEnabled = entry.enabled && item.enabled
                        // Compared by identity, so an equal but distinct item instance is not
                        // treated as the expanded one.
                        val isChevronExpanded = expandedItem === item
                        val isHeldActive = holdExpandedRow && expandedItem === item
                        // A long press on a parent row expands it as well, and leaf rows get no
                        // long-press handler.
                        val onChevronClick = if (hasChildren) remember(onExpand, item) { { onExpand(item) } } else null
                        val rowModifier = Modifier.onGloballyPositioned { onAnchorRow(item, it) }
                        // A tap expands parents and selects leaves. The handler is remembered on
                        // its inputs, so the lambda instance stays stable across recompositions.
                        val itemOnClick = remember(children, onExpand, item, onLeafSelected) {
                            {
                                if (children != null) onExpand(item) else onLeafSelected(item)
                            }
                        }
                        PopupDropdownRow(
                            item = item,
                            isSelected = item.selected,
                            dropdownColors = dropdownColors,
                            enabled = rowEnabled,
                            hasSubmenu = hasChildren,
                            submenuExpanded = isChevronExpanded,
                            onLongClick = onChevronClick,
                            modifier = rowModifier,
                            onClick = itemOnClick,
                            reserveIconSlot = reserveIconSlot,
                            submenuHeader = false,
                            held = isHeldActive,
                        )
                    }
                }
                // Dividers never follow the last entry.
                if (entryIndex != lastEntryIndex && showGroupDividers) {
                    key("divider", entryIndex) { DropdownGroupDivider() }
                }
            }
        }
    }
}
