/*
 * Shows an animated list popup anchored to its caller's layout or to a precise touch point.
 * ListPopupLayout finds the anchor bounds. It waits for the popup content to report a nonzero
 * size, then computes a gravity path and an enter pivot and starts the enter animations. It hands
 * a content layer to popupHost while innerShow is true. ListPopupContentLayer dims the window,
 * turns back gestures and outside taps into dismiss requests, and measures and places the popup in
 * window coordinates. Both functions share the Animatables, popupContentSizeState (filled through
 * the callback given to ListPopupContent) and hostRootPosition (window offset of the host root
 * box, used to turn window positions into local ones).
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.ListPopupContent
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.ListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.PopupGravityPath
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider.Align
import io.github.dortalor.coui.kmp.basic.PopupSurface
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.basic.popupEnterPivot
import io.github.dortalor.coui.kmp.basic.popupGravityPathFor
import io.github.dortalor.coui.kmp.basic.rememberListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.rememberPopupSurface
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * show is the caller's intent, while the popup stays composed until its exit animation ends;
 * onDismissFinished runs only after that, and onDismissRequest is only invoked, so the caller must
 * set show to false itself.
 */
@Composable
fun ListPopupLayout(
    show: Boolean,
    popupHost: @Composable (visible: Boolean, content: @Composable () -> Unit) -> Unit,
    popupModifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    popupPositionProvider: PopupPositionProvider = ListPopupDefaults.dropdownPositionProvider,
    alignment: Align = Align.Start,
    enableWindowDim: Boolean = false,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    maxHeight: Dp? = null,
    minWidth: Dp = ListPopupDefaults.minWidth,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    content: @Composable () -> Unit,
) {
    // The surface's color, backgroundModifier and materialEffect are passed unchanged to
    // ListPopupContent.
    val popupSurface = rememberPopupSurface(
        materialBlur = materialBlur,
        backgroundColor = backgroundColor,
        materialEffect = materialEffect,
        backgroundModifier = backgroundModifier
    )

    // All progress values start at 0 so a newly composed popup is collapsed and transparent until
    // the enter animations run.
    val gravityState = remember { Animatable(0f) }
    val scale = remember { Animatable(0f) }
    val alpha = remember { Animatable(0f) }
    val dimAlpha = remember { Animatable(0f) }
    // Back-gesture progress from 0 to 1; every visual progress below is multiplied by (1 -
    // navAlpha), so a fully open scale of 1 with progress 0.3 renders as 0.7.
    val navAlpha = remember { Animatable(0f) }

    // Wrapping the callbacks lets the unkeyed requestDismiss lambda and the long-running effect
    // always call the latest ones.
    val dismissState by rememberUpdatedState(onDismissRequest)
    val onDismissFinishedState by rememberUpdatedState(onDismissFinished)
    val coroutineScope = rememberCoroutineScope()

    // Stays true after show turns false until the exit animations finish, which keeps the popup
    // composed during exit.
    var innerShow by remember { mutableStateOf(false) }
    // IntSize.Zero means the content has not reported its size yet; the enter animation and path
    // calculation both wait on it.
    val popupContentSizeState = remember { mutableStateOf(IntSize.Zero) }
    val popupContentSize by popupContentSizeState
    val hostRootPosition = remember { mutableStateOf(Offset.Zero) }

    // --- 动画状态机 ---
    LaunchedEffect(show) {
        if (show) {
            innerShow = true
            // Resets back-gesture progress so a popup reopened after a completed back gesture is
            // not drawn faded out.
            navAlpha.snapTo(0f)
            if (enableWindowDim) launch { dimAlpha.animateTo(1f, ListPopupDefaults.dimEnterAnimationSpec) }
            // 严格等待可测量实例状态翻转
            snapshotFlow { popupContentSize }.first { it != IntSize.Zero }
            // The three enter animations run concurrently; they start only once a real size exists
            // because the path and pivot depend on it.
            launch { gravityState.animateTo(1f, ListPopupDefaults.pathEnterAnimationSpec) }
            launch { scale.animateTo(1f, ListPopupDefaults.scaleEnterAnimationSpec) }
            launch { alpha.animateTo(1f, ListPopupDefaults.alphaEnterAnimationSpec) }
        } else {
            // Skips the exit when the popup was never shown, such as on first composition with
            // show false, so onDismissFinished is not called spuriously.
            if (!innerShow) return@LaunchedEffect
            // The dim fade is not added to jobs, so it is not awaited; the snapTo below stops it
            // if it is still running.
            if (enableWindowDim) launch { dimAlpha.animateTo(0f, ListPopupDefaults.dimExitAnimationSpec) }
            // Only the path, scale and alpha exits are awaited before teardown.
            val jobs = mutableListOf<Job>()
            jobs += launch { gravityState.animateTo(0f) }
            jobs += launch { scale.animateScaleExit() }
            jobs += launch { alpha.animateTo(0f, ListPopupDefaults.alphaEnterAnimationSpec) }
            jobs.joinAll()

            // Snapping everything to 0 gives the next show a clean start regardless of how the
            // exit or a back gesture left the values.
            gravityState.snapTo(0f)
            scale.snapTo(0f)
            alpha.snapTo(0f)
            dimAlpha.snapTo(0f)
            navAlpha.snapTo(0f)

            // Clearing innerShow makes the next composition hit the early return below, removing
            // the popup before the finished callback fires.
            innerShow = false
            onDismissFinishedState?.invoke()
        }
    }

    // Nothing is composed while the popup is both requested hidden and done animating out.
    if (!show && !innerShow) return

    // A zero-size Spacer reports its parent's window bounds, which serve as the anchor when no
    // touch point is given.
    var parentBounds by remember { mutableStateOf(IntRect.Zero) }
    Spacer(modifier = Modifier.onGloballyPositioned { coordinates ->
        coordinates.parentLayoutCoordinates?.let { parentCoordinates ->
            val position = parentCoordinates.positionInWindow()
            parentBounds = IntRect(
                position.x.toInt(),
                position.y.toInt(),
                position.x.toInt() + parentCoordinates.size.width,
                position.y.toInt() + parentCoordinates.size.height
            )
        }
    })
    // Before the first positioning pass the bounds are still Zero, so composition stops here; the
    // state write in the callback triggers the recomposition that continues.
    if (parentBounds == IntRect.Zero) {
        return
    }

    // With a known touch point, the anchor shrinks to a zero-size rect at it; a touch at (120.7,
    // 300.2) gives IntRect(120, 300, 120, 300).
    val clickPos = preciseClickState?.touchPoint ?: Offset.Unspecified
    val anchorBounds = if (clickPos.isSpecified) IntRect(
        clickPos.x.toInt(),
        clickPos.y.toInt(),
        clickPos.x.toInt(),
        clickPos.y.toInt()
    ) else parentBounds

    // Recomputed from the current anchor and content size, so it updates once the content reports
    // its size.
    val listPopupLayoutInfo = rememberListPopupLayoutInfo(
        alignment = alignment,
        popupPositionProvider = popupPositionProvider,
        parentBounds = anchorBounds,
        popupContentSize = popupContentSize
    )

    val layoutDirection = LocalLayoutDirection.current
    val localDensity = LocalDensity.current

    // --- 参数下发与物理路径计算 ---
    val (gravityPath, enterPivot) = remember(
        anchorBounds,
        popupContentSize,
        listPopupLayoutInfo,
        popupPositionProvider,
        alignment,
        layoutDirection,
        localDensity
    ) {
        // Without a measured size there is no meaningful path, so it falls back to no path and a
        // centered pivot; the enter animation is still waiting at this point.
        if (popupContentSize == IntSize.Zero) {
            PopupGravityPath.None to TransformOrigin.Center
        } else {
            // Same position calculation as the layout pass below, but from the reported content
            // size, so the path ends where the popup will actually be placed.
            val calculatedPosition = popupPositionProvider.calculatePosition(
                anchorBounds = anchorBounds,
                windowBounds = listPopupLayoutInfo.windowBounds,
                layoutDirection = layoutDirection,
                popupContentSize = popupContentSize,
                popupMargin = listPopupLayoutInfo.popupMargin,
                alignment = alignment
            )

            val path = popupGravityPathFor(
                anchor = anchorBounds,
                menuOffset = calculatedPosition,
                menuSize = popupContentSize,
                density = localDensity.density
            )
            path to popupEnterPivot(anchorBounds, calculatedPosition, popupContentSize)
        }
    }

    // Remembered without keys so ListPopupContentLayer and LocalDismissState get a stable lambda;
    // it reads dismissState at call time, so it still calls the newest onDismissRequest.
    val requestDismiss: () -> Unit = remember {
        { dismissState?.invoke() }
    }

    // The host's visibility follows innerShow, while the layer receives show so back and tap
    // handling turn off as soon as exit begins.
    popupHost(innerShow) {
        ListPopupContentLayer(
            show = show,
            coroutineScope = coroutineScope,
            navAlpha = navAlpha,
            requestDismiss = requestDismiss,
            enableWindowDim = enableWindowDim,
            dimAlpha = dimAlpha,
            popupModifier = popupModifier,
            listPopupLayoutInfo = listPopupLayoutInfo,
            maxHeight = maxHeight,
            minWidth = minWidth,
            popupPositionProvider = popupPositionProvider,
            anchorBounds = anchorBounds,
            layoutDirection = layoutDirection,
            alignment = alignment,
            hostRootPosition = hostRootPosition,
            popupSurface = popupSurface,
            scale = scale,
            alpha = alpha,
            gravityPath = gravityPath,
            gravityState = gravityState,
            enterPivot = enterPivot,
            popupContentSize = popupContentSizeState,
            content = content
        )
    }
}

/**
 * Draws the dim layer, handles back gestures and outside taps, and places the popup in the host's
 * local coordinates using the same position provider as ListPopupLayout.
 */
@Composable
private fun ListPopupContentLayer(
    show: Boolean,
    coroutineScope: CoroutineScope,
    navAlpha: Animatable<Float, AnimationVector1D>,
    requestDismiss: () -> Unit,
    enableWindowDim: Boolean,
    dimAlpha: Animatable<Float, AnimationVector1D>,
    popupModifier: Modifier,
    listPopupLayoutInfo: ListPopupLayoutInfo,
    maxHeight: Dp?,
    minWidth: Dp,
    popupPositionProvider: PopupPositionProvider,
    anchorBounds: IntRect,
    layoutDirection: LayoutDirection,
    alignment: Align,
    hostRootPosition: MutableState<Offset>,
    popupSurface: PopupSurface,
    scale: Animatable<Float, AnimationVector1D>,
    alpha: Animatable<Float, AnimationVector1D>,
    gravityPath: PopupGravityPath,
    gravityState: Animatable<Float, AnimationVector1D>,
    enterPivot: TransformOrigin,
    popupContentSize: MutableState<IntSize>,
    content: @Composable () -> Unit,
) {
    val navigationEventState = rememberNavigationEventState(currentInfo = NavigationEventInfo.None)
    // Back handling is enabled only while show is true, so during the exit animation back events
    // are not intercepted.
    NavigationBackHandler(
        state = navigationEventState,
        isBackEnabled = show,
        onBackCancelled = {
            coroutineScope.launch {
                // A cancelled gesture animates its progress back to 0, restoring the popup to
                // fully open.
                navAlpha.animateTo(0f, ListPopupDefaults.alphaEnterAnimationSpec)
            }
        },
        onBackCompleted = {
            requestDismiss()
        }
    )

    // 返回手势进度驱动收起动画
    LaunchedEffect(Unit) {
        // While a back gesture is in progress, navAlpha follows its progress directly, shrinking,
        // fading and pulling the popup back along its path in step with the gesture.
        snapshotFlow { navigationEventState.transitionState }.collect { transitionState ->
            if (transitionState is NavigationEventTransitionState.InProgress) {
                navAlpha.snapTo(transitionState.latestEvent.progress)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (enableWindowDim) {
            // The dim fades with both its own animation and the back-gesture progress.
            Box(
                modifier = Modifier.fillMaxSize()
                    // 在独立的 graphicsLayer 中读取透明度，不引发重新布局
                    .graphicsLayer { this.alpha = dimAlpha.value * (1f - navAlpha.value) }
                    .background(COUITheme.colorScheme.mask)
            )
        }

        // The host root records its window position for the offset conversion below; while show is
        // true a tap in this full-size box requests dismissal, and during exit it takes no taps.
        val hostRootModifier = popupModifier
            .fillMaxSize()
            .onGloballyPositioned { htc ->
                hostRootPosition.value = htc.positionInWindow()
            }
            .then(if (show) Modifier.pointerInput(Unit) { detectTapGestures { requestDismiss() } } else Modifier)

        Box(
            modifier = hostRootModifier
                .layout { measurable, constraints ->
                    val windowBounds = listPopupLayoutInfo.windowBounds
                    val popupMargin = listPopupLayoutInfo.popupMargin
                    val minPopupHeightPx = ListPopupDefaults.minPopupHeight.roundToPx()
                    // The height limit is the window height but never below the minimum popup
                    // height.
                    val maxPopupHeight = windowBounds.height.coerceAtLeast(minPopupHeightPx)
                    // Window width minus the horizontal margins, clamped to
                    // 0..constraints.maxWidth; a 1080 px window with 48 px margins on each side
                    // gives 984.
                    val maxPopupWidth =
                        (windowBounds.width - popupMargin.left - popupMargin.right)
                            .coerceAtLeast(0)
                            .coerceAtMost(constraints.maxWidth)
                    // An explicit maxHeight is clamped into [minPopupHeight, maxPopupHeight];
                    // without one the popup may grow to the full limit.
                    val measuredMaxHeight = if (maxHeight != null) {
                        maxHeight.roundToPx().coerceIn(minPopupHeightPx, maxPopupHeight)
                    } else {
                        maxPopupHeight
                    }
                    // Clamping keeps minWidth at or below maxWidth so the constraints stay valid
                    // on narrow windows.
                    val measuredMinWidth = minWidth.roundToPx().coerceAtMost(maxPopupWidth)

                    val childConstraints = constraints.copy(
                        minWidth = measuredMinWidth,
                        maxWidth = maxPopupWidth,
                        minHeight = 0,
                        maxHeight = measuredMaxHeight,
                    )

                    val placeable = measurable.measure(childConstraints)

                    // Positioned with the placeable's measured size, giving window coordinates.
                    val calculatedOffset = popupPositionProvider.calculatePosition(
                        anchorBounds = anchorBounds,
                        windowBounds = windowBounds,
                        layoutDirection = layoutDirection,
                        popupContentSize = IntSize(placeable.width, placeable.height),
                        popupMargin = popupMargin,
                        alignment = alignment
                    )
                    // Subtracting the host's window position converts to local coordinates; an
                    // offset of (200, 500) with the host at (0, 80) places the popup at (200,
                    // 420).
                    val hostPosition = hostRootPosition.value
                    val popupOffset = IntOffset(
                        calculatedOffset.x - hostPosition.x.toInt(),
                        calculatedOffset.y - hostPosition.y.toInt()
                    )

                    // The box takes the full incoming size so the tap area and dim cover the host,
                    // and the popup sits at the computed offset inside it.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(popupOffset)
                    }
                }
        ) {
            // Progress lambdas are read when ListPopupContent calls them, so animation frames and
            // gesture progress reach it without recomposing this function.
            ListPopupContent(
                popupContentSize.value,
                { popupContentSize.value = it },
                fractionProgress = { scale.value * (1f - navAlpha.value) },
                alphaProgress = { alpha.value * (1f - navAlpha.value) },
                popupLayoutPosition = listPopupLayoutInfo.popupLayoutPosition,
                localTransformOrigin = listPopupLayoutInfo.localTransformOrigin,
                backgroundModifier = popupSurface.backgroundModifier,
                translation = { gravityPath.pointAt(gravityState.value * (1f - navAlpha.value)) },
                backgroundColor = popupSurface.color,
                materialEffect = popupSurface.materialEffect,
                touchMotionOrigin = { enterPivot },
            ) {
                // Content gets the dismiss lambda and has the backdrop, blur and
                // card-list-position locals reset, so surrounding settings do not leak into the
                // popup's items.
                CompositionLocalProvider(
                    LocalDismissState provides requestDismiss,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    content()
                }
            }
        }
    }
}
