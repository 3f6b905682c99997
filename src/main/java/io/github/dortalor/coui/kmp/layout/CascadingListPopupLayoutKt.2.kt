package io.github.dortalor.coui.kmp.layout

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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wires back-gesture handling and popup-wide composition locals around the cascading list content.
 * The animation and layout state is owned by the caller and passed straight through.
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
    anchorRows: SnapshotStateMap<*, *>,
    entries: List<*>,
    dropdownColors: DropdownColors,
    collapseOnSelection: Boolean,
) {
    // Writes through this delegate go to the caller's state. The content below receives the same
    // state object, so both sides see the same expanded item.
    var expandedItem by expandedItemState
    val currentOnDismiss by currentOnDismissState

    val backEventState = rememberNavigationEventState(NavigationEventInfo.None)
    // Back gestures are handled only while the popup is shown.
    val isBackInteractive = show
    // A completed back gesture first collapses an open submenu, otherwise it dismisses the popup.
    NavigationBackHandler(
        state = backEventState,
        isBackEnabled = isBackInteractive,
        onBackCancelled = {
            coroutineScope.launch {
                // Both progress values snap to 0 before the expanded item is cleared. They run in
                // one coroutine, so that order always holds.
                backExpandProgress.snapTo(0f)
                backEnterProgress.snapTo(0f)
                expandedItemState.value = null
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

    // Keyed on Unit, this collector lives as long as the composition. Only an in-progress gesture
    // drives the two values; any other state leaves them where they are.
    LaunchedEffect(Unit) {
        snapshotFlow { backEventState.transitionState }
            .collect { transitionState ->
                when (transitionState) {
                    is NavigationEventTransitionState.InProgress -> {
                        val progress = transitionState.latestEvent.progress.coerceIn(0f, 1f)
                        // Gesture progress runs from 0 to 1 while both values run the other way,
                        // so 0.25 into the gesture gives 0.75. The clamp keeps an out-of-range
                        // progress from pushing them below 0 or above 1.
                        backExpandProgress.snapTo(1f - progress)
                        backEnterProgress.snapTo(1f - progress)
                    }

                    else -> Unit
                }
            }
    }
    // Keyed on the state object, so the lambda stays the same across recompositions. It reads the
    // dismiss callback when it is called, so the latest callback runs.
    val resolvedDismissState = remember(currentOnDismissState) { { currentOnDismiss() } }
    // Backdrop and blur are set to null, and card list position to None. Content inside the popup
    // therefore doesn't inherit the values provided around the host.
    CompositionLocalProvider(
        LocalDismissState provides resolvedDismissState,
        LocalMaterialBackdrop provides null,
        LocalPopupMaterialBlur provides null,
        LocalCardListPosition provides CardListPosition.None,
        LocalPopupGestureRelay provides gestureRelay,
    ) {
        CascadingListPopupLayoutContent(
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
