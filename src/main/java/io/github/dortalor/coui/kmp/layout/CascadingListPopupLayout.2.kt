package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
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
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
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

/**
 * A damping ratio just below 1 allows only a slight overshoot. This spring drives both the submenu
 * enter and exit.
 */
internal val SubMenuSpring = SpringSpec<Float>(
    dampingRatio = 0.9f,
    stiffness = Spring.StiffnessMediumLow,
)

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
    val pathProgress = remember { Animatable(0f) }
    val scaleProgress = remember { Animatable(0f) }
    val alphaProgress = remember { Animatable(0f) }
    val dimProgress = remember { Animatable(0f) }
    val backEnterProgress = remember { Animatable(0f) }
    val backExpandProgress = remember { Animatable(0f) }

    var expandedItem by remember { mutableStateOf<DropdownItem?>(null) }
    var displayedItem by remember { mutableStateOf<DropdownItem?>(null) }
    val subProgress = remember { Animatable(0f) }

    val currentOnDismiss by rememberUpdatedState(onDismissRequest)
    val currentOnDismissFinished by rememberUpdatedState(onDismissFinished)
    val coroutineScope = rememberCoroutineScope()

    var mainPopupSize by remember { mutableStateOf(IntSize.Zero) }
    var hostPositionInWindow by remember { mutableStateOf(IntOffset.Zero) }
    var popupHostMeasured by remember { mutableStateOf(false) }

    // Reacts only to show changing. A hide while nothing is visible does nothing.
    LaunchedEffect(show) {
        if (show) {
            internalVisible = true
            backEnterProgress.snapTo(0f)
            backExpandProgress.snapTo(0f)
            // A submenu left over from a close is cleared at once, so reopening shows only the
            // main list.
            if (displayedItem != null) {
                subProgress.snapTo(0f)
                expandedItem = null
                displayedItem = null
            }
            if (enableWindowDim) launch { dimProgress.animateTo(1f) }

            // Wait until the host has measured the main popup before animating in.
            snapshotFlow { mainPopupSize to popupHostMeasured }
                .first { (size, measured) -> measured && size != IntSize.Zero }

            launch { pathProgress.animateTo(1f) }
            launch { scaleProgress.animateTo(1f) }
            launch { alphaProgress.animateTo(1f) }
        } else if (internalVisible) {
            // Stopping subProgress makes a pending submenu animateTo in the expandedItem effect
            // end with cancellation, so the exit below starts without it.
            subProgress.stop()
            if (enableWindowDim) launch { dimProgress.animateTo(0f) }

            // Waits for all three exit animations before the reset below, so the host stays
            // composed until the popup has fully faded and shrunk. The dim animation is not joined
            // here.
            listOf(
                launch { pathProgress.animateTo(0f) },
                launch { scaleProgress.animateTo(0f) },
                launch { alphaProgress.animateTo(0f) },
            ).joinAll()

            // snapTo also stops any animation still running, such as the dim fade. Every progress
            // value ends at 0, so the next show always starts collapsed.
            pathProgress.snapTo(0f)
            scaleProgress.snapTo(0f)
            alphaProgress.snapTo(0f)
            dimProgress.snapTo(0f)
            backEnterProgress.snapTo(0f)
            backExpandProgress.snapTo(0f)
            subProgress.snapTo(0f)
            expandedItem = null
            displayedItem = null
            internalVisible = false
            // Runs only after internalVisible is false. Through rememberUpdatedState it calls the
            // latest callback passed in.
            currentOnDismissFinished?.invoke()
        }
    }

    val gestureRelay = remember { PopupGestureRelay() }

    LaunchedEffect(expandedItem) {
        val item = expandedItem
        if (item != null) {
            // Switching straight to a different item, compared by identity, restarts the submenu
            // from 0 instead of animating on from the old one's progress.
            if (displayedItem != null && displayedItem !== item) {
                subProgress.snapTo(0f)
            }
            displayedItem = item
            backExpandProgress.snapTo(0f)
            // subEntered is false while the submenu animates in and becomes true only after the
            // spring settles.
            gestureRelay.subEntered = false
            gestureRelay.subInteractive = true
            subProgress.animateTo(1f, SubMenuSpring)
            gestureRelay.subEntered = true
        } else if (displayedItem != null) {
            gestureRelay.subEntered = false
            gestureRelay.subInteractive = false
            gestureRelay.subHost?.let { host -> host.scope?.let { host.cancel(it) } }
            gestureRelay.subPanel?.cancel()
            subProgress.animateTo(0f, SubMenuSpring)
            displayedItem = null
            gestureRelay.subInteractive = true
            backExpandProgress.snapTo(0f)
        }
    }

    // Once hidden and the exit has finished, nothing else is composed.
    if (!show && !internalVisible) return

    var parentBounds by remember { mutableStateOf(IntRect.Zero) }

    // Records the parent's bounds in window coordinates to use as the anchor for positioning.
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

    // Bounds stay Zero until the first positioning pass. Writing parentBounds recomposes, and the
    // rest then runs with a real anchor.
    if (parentBounds == IntRect.Zero) return

    val layoutInfo = rememberListPopupLayoutInfo(
        alignment = alignment,
        popupPositionProvider = popupPositionProvider,
        anchorBounds = parentBounds,
        popupSize = mainPopupSize,
    )
    val direction = LocalLayoutDirection.current
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current

    // containerSize is in pixels, so it is converted to dp before the tier is chosen.
    val isSmallScreen = with(density) {
        COUILayoutGrid.screenTier(
            widthDp = windowInfo.containerSize.width.toDp(),
            heightDp = windowInfo.containerSize.height.toDp(),
        ) == COUILayoutGrid.ScreenTier.Small
    }
    val itemBounds = remember { mutableStateMapOf<Any, ItemBounds>() }
    val geometryState = remember { CascadeGeometryHolder() }
    // Remembered so the collapse lambda keeps one identity across recompositions.
    val requestCollapse = remember { { expandedItem = null } }

    popupHost(internalVisible) {
        Spacer(modifier = Modifier)
    }
}
