package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// Body of the bottom sheet layout: keyboard and navigation back handling, the dim mask, the
// outside-click dismiss modifier, the sheet graphics layer and the final BottomSheetContent call.
@Composable
internal fun BottomSheetContentLayoutBody(
    show: Boolean,
    scope: CoroutineScope,
    resetGesture: (Float) -> Unit,
    allowDismiss: Boolean,
    requestDismissFromGesture: () -> Unit,
    panel: BottomSheetPanelState,
    dragSnapChannel: Channel<Float>,
    currentGeometry: State<SheetGeometry>,
    enableWindowDim: Boolean,
    centered: Boolean,
    dismissOnClickOutside: Boolean,
    resolvedTopInset: Dp,
    requestDismiss: () -> Unit,
    modifier: Modifier,
    title: String,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    geometry: SheetGeometry,
    showDragHandle: Boolean,
    handlePanel: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    currentShow: State<Boolean>,
    backgroundModifier: Modifier,
    materialStroke: Boolean,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    content: @Composable () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val imeInsets = WindowInsets.ime
    val hostDensity = LocalDensity.current

    // This effect runs again each time show changes.
    LaunchedEffect(show) {
        imeVisibilityEffect(show, imeInsets, hostDensity, keyboardController)
    }

    val navigationEventState = rememberNavigationEventState(NavigationEventInfo.None)
    // Back handling is enabled only while the sheet is shown.
    NavigationBackHandler(
        state = navigationEventState,
        isBackEnabled = show,
        onBackCancelled = { launchResetGesture(scope, resetGesture) },
        onBackCompleted = {
            dismissFromGesture(allowDismiss, requestDismissFromGesture, scope, resetGesture)
        }
    )
    // This effect is keyed on allowDismiss, so it restarts with the current value. It shares
    // navigationEventState with the back handler above.
    LaunchedEffect(allowDismiss) {
        navigationBackEffect(
            navigationEventState = navigationEventState,
            panel = panel,
            allowDismiss = allowDismiss,
            dragSnapChannel = dragSnapChannel,
            currentGeometry = currentGeometry
        )
    }
    if (enableWindowDim) {
        val baseColor = COUITheme.colorScheme.mask
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // The mask is held at full strength while it fades out, so only dimAlpha
                    // drives it then. Otherwise a centered sheet follows its fade and a bottom
                    // sheet follows its slide progress. The state is read inside drawBehind, so
                    // changes only redraw the mask.
                    val progress = if (panel.maskFadingOut.value) 1f else {
                        if (centered) panel.fade.value else panel.progress.value
                    }
                    drawRect(
                        color = baseColor.copy(alpha = baseColor.alpha * panel.dimAlpha.floatValue * progress)
                    )
                }
        )
    }

    val outsideDismissible = allowDismiss && dismissOnClickOutside
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(outsideDismissible) {
                if (outsideDismissible) {
                    detectTapGestures(onTap = { requestDismiss() })
                }
            }
            .semantics {
                // The click action is exposed to accessibility only when a tap outside would
                // actually dismiss.
                if (outsideDismissible) {
                    onClick(label = "Dismiss") {
                        requestDismiss()
                        true
                    }
                }
            }
            .then(
                if (centered) {
                    // Centered sheets are laid out between the top inset and the large-screen
                    // bottom margin, so centering uses the remaining area.
                    Modifier.padding(
                        top = resolvedTopInset,
                        bottom = BottomSheetDefaults.largeScreenMarginBottom
                    )
                } else {
                    Modifier
                }
            ),
        contentAlignment = if (centered) Alignment.Center else Alignment.BottomCenter
    ) {
        // Panel state is read inside the graphicsLayer block, so animation frames update only the
        // layer and don't recompose the sheet.
        val sheetModifier = modifier.graphicsLayer {
            val offset = panel.dragOffset.value
            if (centered) {
                // The scale grows linearly from CenterScaleStart at progress 0 to 1 at progress 1,
                // so a centered sheet zooms in rather than sliding.
                val scale = CenterScaleStart + (1f - CenterScaleStart) * panel.progress.value
                scaleX = scale
                scaleY = scale
                alpha = panel.fade.value
                translationY = offset
            } else {
                // At progress 0 the sheet is pushed down by the whole slideTravel; at progress 1
                // it rests in place. For example, slideTravel 800 and progress 0.25 give 600 plus
                // the drag offset.
                translationY = panel.slideTravel.floatValue * (1f - panel.progress.value) + offset
            }
        }
        // handlePanel forces both the drag handle and the height indicator on.
        BottomSheetContent(
            title = title,
            backgroundColor = backgroundColor,
            cornerRadius = cornerRadius,
            sheetMaxWidth = sheetMaxWidth,
            outsideMargin = outsideMargin,
            insideMargin = insideMargin,
            defaultWindowInsetsPadding = defaultWindowInsetsPadding,
            dragHandleColor = dragHandleColor,
            geometry = geometry,
            resolvedTopInset = resolvedTopInset,
            showDragHandle = showDragHandle || handlePanel,
            showHeightIndicator = showInMaxHeight || handlePanel,
            showHeader = showHeader,
            allowDismiss = allowDismiss,
            draggable = draggable,
            enablePullUp = enablePullUp,
            enableNestedScroll = enableNestedScroll,
            panel = panel,
            dragSnapChannel = dragSnapChannel,
            currentShow = { currentShow.value },
            onDismissRequest = { if (allowDismiss) requestDismiss() },
            sheetModifier = sheetModifier,
            backgroundModifier = backgroundModifier,
            materialStroke = materialStroke,
            startAction = startAction?.let { action ->
                {
                    // Each slot gets requestDismiss and clears the backdrop, blur and card
                    // position, so sheet content doesn't inherit the values from outside the
                    // sheet.
                    CompositionLocalProvider(
                        LocalDismissState provides requestDismiss,
                        LocalMaterialBackdrop provides null,
                        LocalPopupMaterialBlur provides null,
                        LocalCardListPosition provides CardListPosition.None
                    ) {
                        action()
                    }
                }
            },
            endAction = endAction?.let { action ->
                {
                    CompositionLocalProvider(
                        LocalDismissState provides requestDismiss,
                        LocalMaterialBackdrop provides null,
                        LocalPopupMaterialBlur provides null,
                        LocalCardListPosition provides CardListPosition.None
                    ) {
                        action()
                    }
                }
            },
            content = {
                CompositionLocalProvider(
                    LocalDismissState provides requestDismiss,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    content()
                }
            }
        )
    }
}

/**
 * The back-cancel callback is not suspending, so the reset sequence runs in the given scope.
 */
private fun launchResetGesture(scope: CoroutineScope, resetGesture: (Float) -> Unit) {
    scope.launch {
        resetGestureSequence(resetGesture)
    }
}

private fun dismissFromGesture(
    allowDismiss: Boolean,
    requestDismissFromGesture: () -> Unit,
    scope: CoroutineScope,
    resetGesture: (Float) -> Unit
) {
    // When dismissal isn't allowed, a completed back gesture runs the gesture sequence through
    // resetGesture instead of dismissing.
    if (allowDismiss) {
        requestDismissFromGesture()
    } else {
        scope.launch {
            dismissGestureSequence(resetGesture)
        }
    }
}
