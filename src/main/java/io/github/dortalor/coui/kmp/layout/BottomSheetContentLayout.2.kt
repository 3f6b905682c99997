package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 按内容自适应高度的可拖拽底部 Sheet。
 */
@Composable
fun BottomSheetContentLayout(
    show: Boolean,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    dragHandleColor: Color,
    popupHost: @Composable (popupVisible: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    startAction: (@Composable () -> Unit)? = null,
    endAction: (@Composable () -> Unit)? = null,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    defaultWindowInsetsPadding: Boolean = true,
    showDragHandle: Boolean = false,
    handlePanel: Boolean = false,
    showInMaxHeight: Boolean = false,
    allowDismiss: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    draggable: Boolean = true,
    enablePullUp: Boolean = true,
    enableNestedScroll: Boolean = true,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
    showHeader: Boolean = true,
    content: @Composable () -> Unit,
) {
    val panel = remember { BottomSheetPanelState() }
    val currentOnDismissFinished = rememberUpdatedState(onDismissFinished)
    val currentShow = rememberUpdatedState(show)
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerDpSize
    val activeTopInset = topInset ?: systemTopInset()
    val largeScreenMode =
        !handlePanel && windowSize.width >= BottomSheetDefaults.largeScreenWidthThreshold
    val geometry = SheetGeometry(
        largeScreenMode = largeScreenMode,
        handleMode = handlePanel,
        compactHeightMode = windowSize.width > windowSize.height,
        containerHeightPx = with(density) { windowSize.height.toPx() },
        topInsetPx = with(density) { activeTopInset.toPx() },
        largeScreenMarginPx = if (largeScreenMode) with(density) { BottomSheetDefaults.largeScreenMarginBottom.toPx() } else 0f,
        peekHeightPx = with(density) { PanelPeekHeight.toPx() },
        pullUpMaxOffsetPx = with(density) { PullUpMaxOffset.toPx() },
    )
    // Effects read the latest geometry through this state without being restarted on every
    // recomposition.
    val currentGeometry = rememberUpdatedState(geometry)

    LaunchedEffect(show) {
        if (show) {
            panel.animateShow(currentGeometry.value)
        } else {
            // A hide request for a sheet that was never shown does nothing and does not fire
            // onDismissFinished.
            if (!panel.visible.value) return@LaunchedEffect
            panel.animateHide(currentGeometry.value)
            // Reset the state only after the hide animation finishes, then notify, so the callback
            // sees a fully closed panel.
            panel.visible.value = false
            panel.heightPx.intValue = 0
            currentOnDismissFinished.value?.invoke()
        }
    }

    // Return only after the effect above is registered: while `show` is false but the panel is
    // still visible, the popup must stay composed so the hide animation can play out.
    if (!show && !panel.visible.value) return

    val scope = rememberCoroutineScope()
    // Conflated, so a fast drag keeps only its latest target and the consumer below never falls
    // behind.
    val dragSnapChannel = remember { Channel<Float>(Channel.CONFLATED) }
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val requestDismiss: () -> Unit = remember { { currentOnDismissRequest.value?.invoke() } }
    val resetGesture = remember(panel, currentGeometry) {
        suspend {
            coroutineScope {
                // NaN marks that no drag snap is pending.
                panel.pendingOffset = Float.NaN
                launch { panel.dragOffset.animateTo(0f) }
            }
        }
    }
    val requestDismissFromGesture = remember(scope, currentShow, resetGesture) {
        {
            scope.launch {
                requestDismiss()
                // The sheet stayed open, so bring it back to its resting position.
                if (currentShow.value) {
                    resetGesture()
                }
            }
            // Return Unit so the lambda is a `() -> Unit` and not the launched Job.
            Unit
        }
    }

    LaunchedEffect(panel) {
        for (target in dragSnapChannel) {
            panel.dragOffset.snapTo(target)
            // Clear the pending marker only if no newer offset has been queued meanwhile. NaN
            // never equals a target, so an empty marker is left alone.
            if (panel.pendingOffset == target) {
                panel.pendingOffset = Float.NaN
            }
        }
    }

    // Passes the panel's visibility rather than `show`, so the popup stays up during the hide
    // animation.
    popupHost(panel.visible.value) {
        BottomSheetPopupContent(
            show = show,
            scope = scope,
            resetGesture = resetGesture,
            allowDismiss = allowDismiss,
            requestDismissFromGesture = requestDismissFromGesture,
            panel = panel,
            dragSnapChannel = dragSnapChannel,
            currentGeometry = currentGeometry,
            enableWindowDim = enableWindowDim,
            largeScreenMode = largeScreenMode,
            dismissOnClickOutside = dismissOnClickOutside,
            activeTopInset = activeTopInset,
            requestDismiss = requestDismiss,
            modifier = modifier,
            title = title,
            backgroundColor = backgroundColor,
            cornerRadius = cornerRadius,
            sheetMaxWidth = sheetMaxWidth,
            outsideMargin = outsideMargin,
            insideMargin = insideMargin,
            defaultWindowInsetsPadding = defaultWindowInsetsPadding,
            dragHandleColor = dragHandleColor,
            geometry = geometry,
            showDragHandle = showDragHandle,
            handlePanel = handlePanel,
            showInMaxHeight = showInMaxHeight,
            showHeader = showHeader,
            draggable = draggable,
            enablePullUp = enablePullUp,
            enableNestedScroll = enableNestedScroll,
            currentShow = currentShow,
            backgroundModifier = backgroundModifier,
            materialStroke = materialStroke,
            startAction = startAction,
            endAction = endAction,
            content = content,
        )
    }
}

private val PanelPeekHeight: Dp = BottomSheetPeekHeight

private val PullUpMaxOffset: Dp = BottomSheetPullUpMaxOffset
