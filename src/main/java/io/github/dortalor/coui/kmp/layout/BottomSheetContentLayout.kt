/*
 * Shows a draggable sheet inside a popup supplied by the caller. The sheet sizes to its content.
 * On narrow windows it is docked at the bottom and moved along Y. On wide windows it is centred
 * and scaled and faded. BottomSheetContentLayout builds a SheetGeometry from the window size and
 * insets, and it runs the show and hide animations on one BottomSheetPanelState. Every layer below
 * reads and writes that same state. The body adds the dim mask, outside-tap dismissal and
 * back-gesture dismissal, and it applies the panel's progress and drag offset in a graphics layer.
 * BottomSheetContent turns handle drags and nested scrolls into offset targets, which a single
 * collector snaps through a conflated channel, and into settle calls when the finger lifts.
 * BottomSheetColumn paints the surface and stacks the handle, the title row and the content, while
 * the helpers at the end compute spring responses, size caps and the off-window slide.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.DpSize
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.consumeTouchesAfterChildren
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlin.math.max
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.min
import kotlinx.coroutines.flow.first
import androidx.compose.animation.core.Spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.Layout
import io.github.dortalor.coui.kmp.basic.Text

// 缓动曲线
private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

// 折叠高度默认值
private val PanelPeekHeight = 82.dp

// 上拉最大偏移
private val PullUpMaxOffset = 28.dp

// 上拉阻尼
internal const val PullUpFriction = 0.2f

// 关闭速度阈值
internal const val HideVelocityThreshold = 500f

// 磁吸阈值
internal const val HideThreshold = 0.5f

// 半展开比例
internal const val HalfExpandedRatio = 0.5f

// 动画参数
internal const val SettleResponse = 0.4f
internal const val CenterShowResponse = 0.25f
internal const val CenterHideAlphaResponse = 0.18f
/**
 * The centred sheet's scale runs from this value at progress 0 up to 1 at progress 1; for example,
 * progress 0.5 gives 0.8 + 0.2 * 0.5 = 0.9.
 */
private const val CenterScaleStart = 0.8f

// 嵌套滚动释放阈值（向下把手抽离）
private val MinFlingVelocity = 50.dp
/**
 * A downward post-scroll step larger than this many pixels is halved before it moves the sheet, so
 * 160 px moves it by 80 px, while 90 px moves it by the full 90 px.
 */
private const val NestedFastStepPx = 100f

// 抖手相关阈值
internal const val ShakeHandVelocity = 100f
internal const val ShakeHandFactor = 0.4f

// 关闭确认帧数与测量超时
internal const val DismissConfirmFrames = 2
internal const val SheetMeasureTimeoutMillis = 400L

// 上拉回弹的 spring 配置
internal val PullUpReboundSpring = spring<Float>(
    dampingRatio = 0.69f,
    stiffness = 979f,
)

// 大屏相关常量
private val LargeScreenMinPaddingTop = 40.dp
/**
 * Used by largeScreenPanelMaxHeight when the window's shorter side is at least 600dp.
 */
private val LargeScreenMaxHeightSw600 = 800.dp // 大屏模式下最大高度
/**
 * Used by largeScreenPanelMaxHeight when the shorter side is under 600dp, so in practice there the
 * two inset-based limits decide the height.
 */
private val LargeScreenMaxHeight = 2000.dp // 非大屏模式下最大高度

// 标题与内边距相关常量
private val TitleRowMinHeight = 52.dp

/**
 * Start and end paddings of the title row differ, 8dp against 11dp, and are applied inside its
 * minimum height of 52dp.
 */
private val TitleRowPaddingStart = 8.dp

private val TitleRowPaddingEnd = 11.dp

/**
 * Vertical padding around the title text; the title row's height is the larger of 52dp and the
 * text height plus twice this value.
 */
private val TitlePaddingVertical = 12.dp

// 拖拽手柄相关常量
internal val DragHandleMarginTop = 4.dp

/**
 * Height of the clip box for the press highlight, measured down from DragHandleMarginTop; the 20dp
 * highlight is cut off at 12dp.
 */
internal val DragHandleLayoutHeight = 12.dp

/**
 * Gap from DragHandleMarginTop down to the top of the handle bar.
 */
private val DragHandleBarPaddingTop = 8.dp

private val DragHandleBarWidth = 36.dp

private val DragHandleBarHeight = 4.dp

private val DragHandleBarCornerRadius = 2.dp

/**
 * Width of the press highlight band, centred in the handle area like the 36dp bar.
 */
internal val DragHandlePressWidth = 70.dp

/**
 * Taller than DragHandleLayoutHeight, so the lower part of the band, including its bottom rounded
 * corners, falls outside the clip.
 */
private val DragHandlePressHeight = 20.dp

private val DragHandlePressCornerRadius = 16.dp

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
    // One panel state lives for the whole composition; the show and hide effect, the drag
    // collector and every gesture handler below read and mutate this same object.
    val panel = remember { BottomSheetPanelState() }
    // Held as State so that a hide finishing long after the call still invokes the latest
    // callback, not the one captured when the effect started.
    val currentOnDismissFinished = rememberUpdatedState(onDismissFinished)
    // Read by gesture coroutines after they ask for dismissal, to tell whether the caller actually
    // set show to false.
    val currentShow = rememberUpdatedState(show)
    val density = LocalDensity.current
    val windowSize = LocalWindowInfo.current.containerDpSize
    // A null topInset falls back to the largest of the status bar, caption bar and display cutout
    // top insets.
    val activeTopInset = topInset ?: systemTopInset().dp
    // Centred mode requires a wide window and is never used for a handle panel, because
    // handlePanel always keeps the bottom-docked layout.
    val largeScreenMode =
        !handlePanel && windowSize.width >= BottomSheetDefaults.largeScreenWidthThreshold
    // All measurements are converted to pixels once per composition; the bottom margin counts only
    // in centred mode, where the body pads the sheet away from the window bottom.
    val geometry = SheetGeometry(
        centered = largeScreenMode,
        handlePanel = handlePanel,
        landscape = windowSize.width > windowSize.height,
        windowHeightPx = with(density) { windowSize.height.toPx() },
        topInsetPx = with(density) { activeTopInset.toPx() },
        bottomMarginPx = if (largeScreenMode) with(density) { BottomSheetDefaults.largeScreenMarginBottom.toPx() } else 0f,
        peekPx = with(density) { PanelPeekHeight.toPx() },
        pullUpMaxPx = with(density) { PullUpMaxOffset.toPx() },
    )
    // Effects and remembered lambdas read geometry through this holder, so a rotation or resize
    // changes their targets without restarting them.
    val currentGeometry = rememberUpdatedState(geometry)

    // Keyed on show, so flipping show back to true during a hide cancels this coroutine before the
    // cleanup lines run, leaving visible set and skipping onDismissFinished.
    LaunchedEffect(show) {
        if (show) {
            panel.animateShow(currentGeometry.value)
        } else {
            // Skips the hide path when the panel never became visible, for example when the first
            // composition already has show false.
            if (!panel.visible.value) return@LaunchedEffect
            panel.animateHide(currentGeometry.value)
            // Cleanup runs only after animateHide returns; clearing visible lets the early return
            // below drop the popup on the next composition.
            panel.visible.value = false
            // Zeroing the measured height makes the next show start from a fresh measurement
            // instead of the last sheet's height.
            panel.heightPx.intValue = 0
            currentOnDismissFinished.value?.invoke()
        }
    }

    // Once hidden, nothing below is composed, so the scope, channel and callbacks remembered
    // further down are forgotten and recreated on the next show, while the effect above stays
    // alive to catch it.
    if (!show && !panel.visible.value) return

    val scope = rememberCoroutineScope()
    // CONFLATED keeps only the newest target, so a burst of drag deltas between frames collapses
    // into one snap to the latest offset.
    val dragSnapChannel = remember { Channel<Float>(Channel.CONFLATED) }
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    // Remembered with no keys; it stays the same object across recompositions yet always calls the
    // newest onDismissRequest.
    val requestDismiss: () -> Unit = remember { { currentOnDismissRequest.value?.invoke() } }
    // Clears any pending snap target before animating back to rest. coroutineScope makes the
    // caller suspend until the return animation ends.
    val resetGesture = remember(panel, currentGeometry) {
        suspend {
            coroutineScope<Unit> {
                panel.pendingOffset = Float.NaN
                launch { panel.dragOffset.animateTo(panel.restOffset(currentGeometry.value)) }
            }
        }
    }
    // Returns a fire-and-forget lambda so non-suspending callers such as the back handler can
    // trigger dismissal.
    val requestDismissFromGesture = remember(scope, currentShow, resetGesture) {
        {
            scope.launch {
                requestDismiss()
                // The sheet stayed open, so bring it back to its resting position.
                if (currentShow.value) {
                    resetGesture()
                }
            }
            // Explicit Unit makes the lambda's type () -> Unit rather than returning the launched
            // Job.
            Unit
        }
    }

    // The single consumer of dragSnapChannel; all snaps of dragOffset run here in order, so
    // gesture code never calls snapTo concurrently.
    LaunchedEffect(panel) {
        for (target in dragSnapChannel) {
            panel.dragOffset.snapTo(target)
            // pendingOffset is cleared only when the snapped value is still the latest request; if
            // a newer target was set meanwhile, the newer one stays pending until its own snap.
            if (panel.pendingOffset == target) {
                panel.pendingOffset = Float.NaN
            }
        }
    }

    // The host decides how the popup is shown; it is told visibility from panel.visible, which
    // stays true through the hide animation even after show has become false.
    popupHost(panel.visible.value) {
        BottomSheetContentLayoutBody(
            show = show,
            scope = scope,
            resetGesture = resetGesture,
            allowDismiss = allowDismiss,
            requestDismissFromGesture = requestDismissFromGesture,
            panel = panel,
            dragSnapChannel = dragSnapChannel,
            currentGeometry = currentGeometry,
            enableWindowDim = enableWindowDim,
            centered = largeScreenMode,
            dismissOnClickOutside = dismissOnClickOutside,
            resolvedTopInset = activeTopInset,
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

// Body of the bottom sheet layout: keyboard and navigation back handling, the dim mask, the
// outside-click dismiss modifier, the sheet graphics layer and the final BottomSheetContent call.
@Composable
internal fun BottomSheetContentLayoutBody(
    show: Boolean,
    scope: CoroutineScope,
    resetGesture: suspend () -> Unit,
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
    title: String?,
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
    // The controller and insets are read during composition and handed to a plain function inside
    // the effect below.
    val keyboardController = LocalSoftwareKeyboardController.current
    val imeInsets = WindowInsets.ime
    val hostDensity = LocalDensity.current

    // Runs once per change of show; only the change to false can hide the keyboard.
    LaunchedEffect(show) {
        imeVisibilityEffect(show, imeInsets, hostDensity, keyboardController)
    }

    // Back is handled only while show is true, so a back gesture during the hide animation is
    // passed on to other handlers.
    val navigationEventState = rememberNavigationEventState(NavigationEventInfo.None)
    NavigationBackHandler(
        state = navigationEventState,
        isBackEnabled = show,
        onBackCancelled = { launchResetGesture(scope, resetGesture) },
        onBackCompleted = {
            dismissFromGesture(allowDismiss, requestDismissFromGesture, scope, resetGesture)
        }
    )
    // Restarted whenever allowDismiss changes, so collectDragProgress always runs with the current
    // dismiss rule; navigation state, panel, channel and geometry are stable across restarts.
    LaunchedEffect(allowDismiss) {
        collectDragProgress(
            navigationEventState = navigationEventState,
            panel = panel,
            allowDismiss = allowDismiss,
            dragSnapChannel = dragSnapChannel,
            currentGeometry = currentGeometry
        )
    }
    // The mask fills the whole popup and draws beneath the sheet; with dim disabled nothing is
    // drawn here and the window behind stays undimmed.
    if (enableWindowDim) {
        // Read during composition, so a theme change recomposes; the alpha values themselves are
        // read in the draw block.
        val baseColor = COUITheme.colorScheme.mask
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // While the mask fades out, progress is pinned at 1 so only dimAlpha drives
                    // the fade. Otherwise the centred sheet follows fade and the docked one
                    // follows progress; for example, mask alpha 0.3 with dimAlpha 1 and progress
                    // 0.5 draws at 0.15.
                    val progress = if (panel.maskFadingOut.value) 1f else {
                        if (centered) panel.fade.value else panel.progress.value
                    }
                    drawRect(
                        color = baseColor.copy(alpha = baseColor.alpha * panel.dimAlpha.floatValue * progress)
                    )
                }
        )
    }

    // Outside taps dismiss only when both flags are true; with allowDismiss false even an explicit
    // dismissOnClickOutside is ignored.
    val outsideDismissible = allowDismiss && dismissOnClickOutside
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(outsideDismissible) {
                // The pointerInput block is restarted whenever the flag changes, so turning it off
                // cancels the tap detector rather than leaving the old one running.
                if (outsideDismissible) {
                    detectTapGestures(onTap = { requestDismiss() })
                }
            }
            .semantics {
                if (outsideDismissible) {
                    // Gives accessibility services a labelled action on the scrim that does the
                    // same as a tap outside.
                    onClick(label = "Dismiss") {
                        requestDismiss()
                        true
                    }
                }
            }
            .then(
                if (centered) {
                    // In centred mode the sheet is centred in the window minus the top inset and
                    // bottom margin, matching the space largeScreenPanelMaxHeight allows.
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
        // State is read inside the layer block, so changes in progress, fade or drag offset only
        // update the layer and do not recompose the sheet.
        val sheetModifier = modifier.graphicsLayer {
            val offset = panel.dragOffset.value
            if (centered) {
                // Progress 0 gives scale 0.8 and progress 1 gives full size; the drag offset still
                // moves the centred sheet vertically.
                val scale = CenterScaleStart + (1f - CenterScaleStart) * panel.progress.value
                scaleX = scale
                scaleY = scale
                alpha = panel.fade.value
                translationY = offset
            } else {
                // The docked sheet is moved down by slideTravel times the remaining progress, plus
                // the drag offset; for example, slideTravel 1200 px at progress 0.25 gives 900 px
                // before the drag offset is added.
                translationY = panel.slideTravel.floatValue * (1f - panel.progress.value) + offset
            }
        }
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
            topInset = resolvedTopInset,
            showDragHandle = showDragHandle || handlePanel,
            showInMaxHeight = showInMaxHeight || handlePanel,
            showHeader = showHeader,
            allowDismiss = allowDismiss,
            draggable = draggable,
            enablePullUp = enablePullUp,
            enableNestedScroll = enableNestedScroll,
            panel = panel,
            dragSnapChannel = dragSnapChannel,
            isShown = { currentShow.value },
            onDismissRequest = { if (allowDismiss) requestDismiss() },
            modifier = sheetModifier,
            backgroundModifier = backgroundModifier,
            materialStroke = materialStroke,
            startAction = startAction?.let { action ->
                {
                    // Each action gets requestDismiss as LocalDismissState and has the backdrop,
                    // blur and card-list position locals reset, so it does not inherit those
                    // values from where the sheet is hosted.
                    CompositionLocalProvider(
                        LocalDismissState provides requestDismiss,
                        LocalMaterialBackdrop provides null,
                        LocalPopupMaterialBlur provides null,
                        LocalCardListPosition provides CardListPosition.None
                    ) {
                        // The action's return value is ignored; it only composes into the provided
                        // locals.
                        action()
                    }
                }
            },
            endAction = endAction?.let { action ->
                {
                    // Same local overrides as the start action, so both actions and the content
                    // see identical environments.
                    CompositionLocalProvider(
                        LocalDismissState provides requestDismiss,
                        LocalMaterialBackdrop provides null,
                        LocalPopupMaterialBlur provides null,
                        LocalCardListPosition provides CardListPosition.None
                    ) {
                        // Invoked inside the override scope so any nested popup or card list reads
                        // the reset values.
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
                    // The main content is wrapped the same way, so calling LocalDismissState from
                    // it routes to requestDismiss without checking allowDismiss.
                    content()
                }
            }
        )
    }
}

/**
 * Hides the software keyboard when the sheet is asked to hide while the IME is still up, so the
 * keyboard leaves together with the sheet.
 */
private fun imeVisibilityEffect(
    show: Boolean,
    imeInsets: WindowInsets,
    density: Density,
    keyboardController: SoftwareKeyboardController?,
) {
    // Only acts when the sheet is hidden while the IME has a bottom inset; a null controller makes
    // this a no-op.
    if (!show && imeInsets.getBottom(density) > 0) {
        keyboardController?.hide()
    }
}

/**
 * Called from the back-cancel callback, which cannot suspend, so the reset runs in the sheet's
 * scope.
 */
private fun launchResetGesture(scope: CoroutineScope, resetGesture: suspend () -> Unit) {
    scope.launch {
        resetGestureAfterDrag(resetGesture)
    }
}

/**
 * With dismissal allowed, a completed back gesture requests dismissal; otherwise the sheet is
 * animated back to rest.
 */
private fun dismissFromGesture(
    allowDismiss: Boolean,
    requestDismissFromGesture: () -> Unit,
    scope: CoroutineScope,
    resetGesture: suspend () -> Unit
) {
    if (allowDismiss) {
        requestDismissFromGesture()
    } else {
        scope.launch {
            resetGestureAfterShow(resetGesture)
        }
    }
}

// Remembers the sheet's state and gesture callbacks and passes them to the sheet column.
@Composable
private fun BottomSheetContent(
    title: String?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    geometry: SheetGeometry,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    allowDismiss: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    panel: BottomSheetPanelState,
    dragSnapChannel: Channel<Float>,
    isShown: () -> Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    materialStroke: Boolean = false,
    startAction: @Composable (() -> Unit)? = null,
    endAction: @Composable (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Geometry, visibility, dismiss callback, fling threshold and keyboard controller are held in
    // State, so the long-lived lambdas below never go stale.
    val currentGeometry = rememberUpdatedState(geometry)
    val currentIsShown = rememberUpdatedState(isShown)
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)

    val density = LocalDensity.current
    // Converted here so a density change updates the threshold read by settle.
    val minFlingVelocityPx = with(density) { MinFlingVelocity.toPx() }
    val currentMinFlingVelocityPx = rememberUpdatedState(minFlingVelocityPx)

    val keyboardController = LocalSoftwareKeyboardController.current
    val currentKeyboardController = rememberUpdatedState(keyboardController)

    // Settle animations launched here are cancelled when the sheet leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // animJob and isAnimating belong to settle; cancelAnimations and the fling handlers read them
    // to interrupt or skip a running settle.
    val animJob = remember { mutableStateOf<Job?>(null) }
    val isAnimating = remember { mutableStateOf(false) }
    // Last nonzero movement step of a drag or nested scroll, handed to settleAction with the
    // release velocity.
    val lastMovementDelta = remember { mutableFloatStateOf(0f) }
    // Starts at PanelState.expanded; the post-scroll handler overwrites it with the rest state
    // when a scroll begins from rest.
    val pressDownState = remember { mutableIntStateOf(PanelState.expanded) }

    // Stops any running settle and any mask fade-out before the finger takes over; resetting
    // maskFadingOut returns the mask to progress-driven alpha.
    val cancelAnimations = remember(panel) {
        {
            // The flag is checked first, so cancelling is skipped when nothing is running and a
            // finished job is not cancelled again.
            if (isAnimating.value) {
                animJob.value?.cancel()
                isAnimating.value = false
            }
            if (panel.maskFadingOut.value) {
                panel.maskJob?.cancel()
                panel.maskFadingOut.value = false
            }
        }
    }

    // Reads geometry through State, so the remembered lambda works after a resize.
    val updateDimAlpha = remember { { currentOffset: Float -> panel.dimAlphaUpdate(currentGeometry, currentOffset) } }

    // Remembered with no keys; it only touches the panel, channel and dim updater, which do not
    // change for this composition.
    val moveTo = remember {
        { targetOffset: Float ->
            panel.pendingOffset = targetOffset
            // trySend on a conflated channel never suspends and never fails for lack of space, so
            // it is safe from non-suspending drag callbacks.
            dragSnapChannel.trySend(targetOffset)
            // The dim is updated with the requested target at once, so the mask follows the finger
            // without waiting for the snap.
            updateDimAlpha(targetOffset)
        }
    }

    // Keyed on the two flags it captures by value, so the pull-up and dismiss rules match the
    // current parameters.
    val calculateNewOffsetState = remember(enablePullUp, allowDismiss) {
        { current: Float, ddy: Float ->
            panel.nextOffset(enablePullUp, allowDismiss, currentGeometry, current, ddy)
        }
    }
    // Keyed on allowDismiss because that flag is captured by value; everything else reaches
    // settleAction as State.
    val performSettle = remember(allowDismiss) {
        { velocity: Float, isFling: Boolean ->
            panel.settleAction(
                animJob,
                isAnimating,
                coroutineScope,
                lastMovementDelta,
                pressDownState,
                allowDismiss,
                updateDimAlpha,
                currentGeometry,
                currentMinFlingVelocityPx,
                currentKeyboardController,
                currentOnDismissRequest,
                currentIsShown,
                velocity,
                isFling
            )
        }
    }

    // Rebuilt when any captured flag changes, so nestedScroll gets a new connection that sees the
    // new flags.
    val nestedScrollConnection = remember(enableNestedScroll, allowDismiss, draggable) {
        // Lets scrollable content and the sheet share one vertical gesture: upward scrolls first
        // raise a dragged-down sheet, and downward overscroll from the content pulls the sheet
        // down.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // With nested scroll or dragging disabled, the content receives the whole scroll
                // untouched.
                if (!enableNestedScroll || !draggable) return Offset.Zero
                // Fling-driven scroll deltas are ignored, so only direct finger movement can move
                // the sheet; flings are handled in onPreFling and onPostFling.
                if (source != NestedScrollSource.UserInput) return Offset.Zero

                // Any running settle or mask fade is cancelled so the finger position takes
                // control immediately.
                cancelAnimations()

                val dy = available.y
                val current = panel.currentOffset()

                // Upward scroll while the sheet sits below offset 0 raises the sheet first; for
                // example, offset 30 with dy -50 moves to 0, consumes 30 and leaves -20 for the
                // content.
                if (dy < 0 && current > 0f) {
                    // Clamped at 0 so the pre-scroll never pulls the sheet above rest; pulling
                    // above rest goes through calculateNewOffsetState instead.
                    val newOffset = (current + dy).coerceAtLeast(0f)
                    val consumedY = current - newOffset
                    if (consumedY != 0f) {
                        lastMovementDelta.floatValue = dy
                        moveTo(newOffset)
                        // The consumed amount carries the sign of dy, as the nested scroll
                        // contract requires.
                        return Offset(0f, -consumedY)
                    }
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Same gating as onPreScroll, so the pair never acts half-enabled.
                if (!enableNestedScroll || !draggable) return Offset.Zero
                if (source != NestedScrollSource.UserInput) return Offset.Zero

                val dy = available.y
                // Only downward scroll the content could not use, which means the content is at
                // its top, reaches the sheet; upward leftovers are passed on.
                if (dy > 0) {
                    cancelAnimations()

                    val g = currentGeometry.value
                    val currentOffset = panel.currentOffset()
                    // A scroll that starts exactly at rest records the rest state as the state the
                    // gesture began from, which settle later receives.
                    if (currentOffset == panel.restOffset(g)) {
                        pressDownState.intValue = panel.restState.intValue
                    }

                    lastMovementDelta.floatValue = dy

                    if (!allowDismiss) {
                        // Without dismissal the sheet may not go below its collapsed offset; for
                        // example, collapsed 400 with offset 390 and dy 20 moves to 400 and
                        // consumes 10, while an offset already past 400 stays put and consumes 0.
                        val collapsed = g.collapsedOffset(g.panelHeightPx(panel.heightPx.intValue))
                        if (currentOffset + dy > collapsed) {
                            val newOffset = max(currentOffset, collapsed)
                            moveTo(newOffset)
                            return Offset(0f, newOffset - currentOffset)
                        }
                    }

                    // Large steps are halved so a fast flick of the content drags the sheet less
                    // than one-to-one.
                    val effectiveDy = if (dy > NestedFastStepPx) dy * 0.5f else dy
                    val newOffset = calculateNewOffsetState(currentOffset, effectiveDy)

                    moveTo(newOffset)

                    // Once the requested offset passes the window height, a settle with zero
                    // velocity is started at once.
                    if (newOffset > g.windowHeightPx) {
                        performSettle(0f, true)
                    }

                    // All of the leftover is reported as consumed, so no further parent scrolls
                    // during the downward pull.
                    return available
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Skipped while a settle runs, so a fling cannot start a second settle over the
                // first.
                if (!enableNestedScroll || isAnimating.value) return Velocity.Zero

                val g = currentGeometry.value
                val restPosition = panel.restOffset(g)

                // A sheet already moved off rest settles with the fling velocity, and the whole
                // velocity is consumed so the content does not fling as well.
                if (panel.currentOffset() != restPosition) {
                    performSettle(available.y, true)
                    return available
                }
                return Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (!enableNestedScroll || isAnimating.value) return Velocity.Zero
                val g = currentGeometry.value
                val restPosition = panel.restOffset(g)
                // A second chance for flings the content consumed: if it left the sheet off rest,
                // settle with what remains.
                if (panel.currentOffset() != restPosition) {
                    performSettle(available.y, true)
                    return available
                }
                // At rest the sheet takes nothing and the default result is returned.
                return super.onPostFling(consumed, available)
            }
        }
    }

    // Each delta builds a DragBody from moveTo and the current offset rule and applies it to the
    // panel; keyed on the rule so pull-up and dismiss changes take effect.
    val onDrag = remember(calculateNewOffsetState) { { delta: Float -> DragBody(moveTo, calculateNewOffsetState)(panel, delta) } }
    // resetPressDown receives cancelAnimations, the press-down holder and the panel when a handle
    // drag starts.
    val onDragStarted = remember(cancelAnimations, panel) { { resetPressDown(cancelAnimations, pressDownState, panel) } }
    // A handle release settles with isFling false, which separates it from nested scroll flings in
    // settleAction.
    val onDragStopped = remember(performSettle) { { velocity: Float -> performSettle(velocity, false) } }

    BottomSheetColumn(
        title = title,
        startAction = startAction,
        endAction = endAction,
        backgroundColor = backgroundColor,
        cornerRadius = cornerRadius,
        sheetMaxWidth = sheetMaxWidth,
        outsideMargin = outsideMargin,
        insideMargin = insideMargin,
        defaultWindowInsetsPadding = defaultWindowInsetsPadding,
        dragHandleColor = dragHandleColor,
        backgroundModifier = backgroundModifier,
        centered = geometry.centered,
        topInset = topInset,
        showDragHandle = showDragHandle,
        showInMaxHeight = showInMaxHeight,
        showHeader = showHeader,
        draggable = draggable,
        enableNestedScroll = enableNestedScroll,
        panel = panel,
        materialStroke = materialStroke,
        nestedScrollConnection = nestedScrollConnection,
        onDrag = onDrag,
        onDragStarted = onDragStarted,
        onDragStopped = onDragStopped,
        modifier = modifier,
        content = content
    )
}

/**
 * Paints the sheet surface and stacks the header, optional title row and content; all sizing,
 * pull-up fill and gesture modifiers sit on the column itself, so the whole sheet is the drag
 * target.
 */
@Composable
private fun BottomSheetColumn(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    centered: Boolean,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enableNestedScroll: Boolean,
    panel: BottomSheetPanelState,
    nestedScrollConnection: NestedScrollConnection,
    onDrag: (Float) -> Unit,
    onDragStarted: () -> Unit,
    onDragStopped: (Float) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    materialStroke: Boolean = false,
    content: @Composable () -> Unit,
) {
    val windowSize = LocalWindowInfo.current.containerDpSize
    // The narrowest of the caller's width, the window-dependent cap and the library cap wins;
    // Dp.Infinity from compact windows never wins.
    val effectiveMaxWidth = remember(windowSize, sheetMaxWidth) {
        minOf(sheetMaxWidth, couiPanelMaxWidth(windowSize), BottomSheetDefaults.panelMaxWidth)
    }
    // The docked sheet may reach from the top inset to the window bottom; the centred one also
    // respects the bottom margin and a fixed cap.
    val maxHeight = if (centered) {
        largeScreenPanelMaxHeight(windowSize, topInset)
    } else {
        windowSize.height - topInset
    }

    // Only the centred sheet is rounded at the bottom; the docked one meets the window edge with
    // square corners.
    val bottomCornerRadius = if (centered) cornerRadius else 0.dp
    // Delegates through State so the draggable state and modifier lambdas stay the same objects
    // while always calling the newest callbacks.
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragStarted by rememberUpdatedState(onDragStarted)
    val currentOnDragStopped by rememberUpdatedState(onDragStopped)
    // Created once; its callback reads the delegated onDrag, so a new onDrag needs no new state.
    val draggableState = rememberDraggableState { currentOnDrag(it) }

    val draggableModifier = modifier
        // Consume pointer events so they don't reach what lies behind the sheet, after the drag
        // below has seen them
        .consumeTouchesAfterChildren()
        .then(if (enableNestedScroll) Modifier.nestedScroll(nestedScrollConnection) else Modifier)
        .draggable(
            state = draggableState,
            orientation = Orientation.Vertical,
            enabled = draggable,
            onDragStarted = { currentOnDragStarted() },
            onDragStopped = { currentOnDragStopped(it) }
        )
        .widthIn(max = effectiveMaxWidth)
        .fillMaxWidth()
        .then(
            if (showInMaxHeight) {
                // Max-height mode fixes the height so the weighted content box below can fill the
                // remaining space.
                Modifier.height(maxHeight)
            } else {
                // Otherwise the sheet is as tall as its content, up to maxHeight.
                Modifier.wrapContentHeight().heightIn(max = maxHeight)
            }
        )
        .onSizeChanged { panel.heightPx.intValue = it.height }
        .then(if (defaultWindowInsetsPadding) Modifier.imePadding() else Modifier)
        .padding(horizontal = outsideMargin.width)
        .drawBehind {
            // Fill the area uncovered below the sheet while it is pulled up
            val spring = -panel.dragOffset.value
            // spring is the pull-up distance, positive only when the drag offset is negative; the
            // fill keeps the translated sheet from showing a gap at its bottom.
            if (spring > 0f) {
                // The centred fill ends in a rounded rect of twice the radius whose bottom lies
                // exactly spring px below the sheet, so the extended sheet keeps rounded bottom
                // corners.
                if (centered) {
                    // Example: radius 48 px with spring 20 px draws the rounded rect from height -
                    // 76 to height + 20.
                    val radius = bottomCornerRadius.toPx()
                    // rect1
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - radius),
                        size = androidx.compose.ui.geometry.Size(size.width, spring)
                    )
                    // rect2
                    drawRoundRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height + spring - radius * 2),
                        size = androidx.compose.ui.geometry.Size(size.width, radius * 2),
                        cornerRadius = CornerRadius(radius)
                    )
                } else {
                    // Starts one pixel above the bottom and is one pixel taller, overlapping the
                    // surface to hide an anti-aliasing seam.
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - 1),
                        size = androidx.compose.ui.geometry.Size(size.width, spring + 1)
                    )
                }
            }
        }
        .squircleSurface(
            backgroundColor,
            cornerRadius, cornerRadius,
            bottomCornerRadius, bottomCornerRadius,
            COUIRoundCorner.Large.weight
        )
        .then(backgroundModifier)
        .materialStroke(
            light = MaterialStrokePresets.SheetLight,
            dark = MaterialStrokePresets.SheetDark,
            topCornerRadius = cornerRadius,
            bottomCornerRadius = bottomCornerRadius,
            enabled = materialStroke
        )
        .padding(horizontal = insideMargin.width)
        .padding(bottom = insideMargin.height)

    // Start alignment leaves horizontal placement to each child.
    Column(
        modifier = draggableModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With the header hidden, neither the handle nor the spacer is drawn, and the title row,
        // if any, starts at the top.
        if (showHeader) {
            // 拖拽手柄区域
            if (showDragHandle) {
                // Shown only when showDragHandle is true, which the body also forces for handle
                // panels.
                DragHandleArea(dragHandleColor = dragHandleColor)
            } else {
                // Keeps a fixed top gap in place of the handle so the title sits at a stable
                // position.
                Spacer(modifier = Modifier.height(BottomSheetDefaults.dragHandleHiddenHeight))
            }
        }

        // The row is created when any one of the three is present, so an action alone still gets
        // the full-height row.
        if (title != null || startAction != null || endAction != null) {
            TitleAndActionsRow(
                title = title,
                startAction = startAction,
                endAction = endAction
            )
        }

        if (showInMaxHeight) {
            // The weighted box takes whatever height remains after the header and title inside the
            // fixed maxHeight.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) { content() }
        } else {
            // Content composes directly in the column in content-sized mode, so it adds to the
            // column's wrapped height.
            content()
        }
    }
}

/**
 * A damping ratio of 1 is critical damping, so every spring built by panelSpring settles without
 * overshoot, for entry and exit alike.
 */
internal const val COUI_PANEL_ENTER_DAMPING = 1f
/**
 * Entry responses run from 0.25 for the shortest travel to 0.45 for a full-height travel.
 */
internal const val COUI_PANEL_ENTER_RESPONSE_MIN = 0.25f
internal const val COUI_PANEL_ENTER_RESPONSE_MAX = 0.45f
/**
 * Exit responses run from 0.18 to 0.37, so a hide is quicker than a show over the same travel.
 */
internal const val COUI_PANEL_EXIT_RESPONSE_MIN = 0.18f
internal const val COUI_PANEL_EXIT_RESPONSE_MAX = 0.37f

/**
 * Callers must pass a one-dimensional vector; any other vector type makes the cast throw.
 */
internal fun AnimationVector.firstValue(): Float = (this as AnimationVector1D).value

/**
 * The slide always moves the panel down and off the window, so only the fling's magnitude seeds
 * it.
 */
private fun speed(velocity: Float): Float = kotlin.math.abs(velocity)

/**
 * Always builds a one-dimensional vector whatever V the caller names; the cast is unchecked
 * because of erasure.
 */
internal fun <V : AnimationVector> vectorOf(value: Float): V {
    return AnimationVector1D(value) as V
}

/**
 * Converts a response period into stiffness as (2π / response) squared; 0.25 gives about 632 and
 * 0.45 about 195.
 */
internal fun <T> panelSpring(response: Float): SpringSpec<T> {
    val stiffness = (2.0 * kotlin.math.PI / response) * (2.0 * kotlin.math.PI / response)
    return spring(dampingRatio = COUI_PANEL_ENTER_DAMPING, stiffness = stiffness.toFloat())
}

/**
 * Read during composition so inset changes recompose the layout; the value is in dp units without
 * the Dp wrapper.
 */
@Composable
private fun systemTopInset(): Float {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // The largest of the three wins, so a tall cutout counts even when the status bar is shorter.
    return maxOf(statusTop, captionTop, cutoutTop).value
}

/**
 * Spring response for the panel, interpolated by how far the travel reaches
 * between the peek height and the full container height.
 */
internal fun couiPanelResponse(
    entering: Boolean,
    travelPx: Float,
    geometry: SheetGeometry,
): Float {
    // Progress picks a point between these bounds; for entry, peekPx 246 and containerPx 2400 with
    // travel 1323 give progress 0.5 and response 0.35, while exit gives 0.275.
    val responseMin = if (entering) COUI_PANEL_ENTER_RESPONSE_MIN else COUI_PANEL_EXIT_RESPONSE_MIN
    val responseMax = if (entering) COUI_PANEL_ENTER_RESPONSE_MAX else COUI_PANEL_EXIT_RESPONSE_MAX
    // Travel up to the peek height gives the minimum response, and travel at container height or
    // beyond gives the maximum.
    val progress = if (geometry.containerPx > geometry.peekPx) {
        ((travelPx - geometry.peekPx) / (geometry.containerPx - geometry.peekPx)).coerceIn(0f, 1f)
    } else {
        // A container no taller than the peek would make the fraction divide by zero or flip sign,
        // so it takes the maximum response.
        1f
    }
    // The interpolation is linear between the two bounds for the chosen direction.
    return (responseMin + (responseMax - responseMin) * progress)
}

/**
 * Slides the panel toward [targetPx] and stops the slide as soon as the offset
 * has covered [travelPx], i.e. the panel has left the window.
 */
internal suspend fun slidePanelOffWindow(
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    travelPx: Float,
    targetPx: Float,
    containerPx: Float,
    velocity: Float,
) {
    // coroutineScope suspends until the slide child finishes, so the caller resumes only after it
    // has been cancelled.
    coroutineScope {
        // Distance still to cover; for example, travel 1000 with offset 200 leaves 800, which
        // against a 2000 px container gives fraction 0.4.
        val currentRemaining = (travelPx - dragOffsetY.value).coerceAtLeast(0f)
        // An empty container gives fraction 0 instead of dividing by zero.
        val upperFraction = if (containerPx > 0f) {
            (currentRemaining / containerPx).coerceIn(0f, 1f)
        } else {
            0f
        }
        // The slide runs in its own child so this coroutine can watch the offset and stop it.
        val slide = launch {
            PanelSlide(
                dragOffsetY = dragOffsetY,
                targetPx = targetPx,
                fraction = upperFraction,
                velocity = speed(velocity),
            ).slide()
        }
        // snapshotFlow emits the current offset first, so an offset already past travelPx returns
        // at once and the slide is cancelled before doing anything.
        snapshotFlow { dragOffsetY.value }.first { offset ->
            offset >= travelPx
        }
        // Cancelling here stops the slide once the panel has covered travelPx, whatever targetPx
        // it was heading to.
        slide.cancel()
    }
}

/**
 * Caps the centred sheet by three limits; the smallest wins and the result never goes below zero.
 */
private fun largeScreenPanelMaxHeight(
    windowSize: DpSize,
    topInset: Dp,
): Dp {
    // Limit from the top inset and the bottom margin, which tightens when the inset grows.
    val keyboardMaxHeight = windowSize.height - topInset - BottomSheetDefaults.largeScreenMarginBottom
    // The same limit with a fixed 40dp top, so whichever of topInset and 40dp is larger decides
    // between the two.
    val cutoutMaxHeight = windowSize.height - LargeScreenMinPaddingTop - BottomSheetDefaults.largeScreenMarginBottom
    val shortestSide = min(windowSize.width, windowSize.height)
    // A shorter side of at least 600dp caps at 800dp; otherwise the cap is 2000dp.
    val largeScreenMaxHeight = if (shortestSide >= 600.dp) {
        LargeScreenMaxHeightSw600
    } else {
        LargeScreenMaxHeight
    }
    // On a very short window the limits can go negative, and coerceAtLeast clamps the height to
    // zero.
    return minOf(keyboardMaxHeight, cutoutMaxHeight, largeScreenMaxHeight).coerceAtLeast(0.dp)
}

/**
 * Compact windows leave the panel unbounded; wider windows cap it to six
 * columns of an eight- or twelve-column grid.
 */
private fun couiPanelMaxWidth(windowSize: DpSize): Dp {
    // Raw dp values in the thresholds and formulas below.
    val width = windowSize.width.value
    val height = windowSize.height.value
    return when {
        // Under 600dp wide the cap is infinite, so minOf in the column takes one of the other two
        // caps.
        width < 600f -> Dp.Infinity
        // Example: 700x1000 gives (700 - 104) / 8 * 6 + 40 = 487dp; 900x1000 also lands here
        // through the tall-portrait clause and gives 637dp.
        width < 840f || height < 480f || (height >= 900f && height > width && width < 960f) -> {
            ((width - 48f - 56f) / 8f * 6f + 40f).dp
        }

        else -> ((width - 80f - 132f) / 12f * 6f + 60f).dp
    }
}

/**
 * Launches and returns at once; a later animateTo on the same Animatable, such as the release,
 * interrupts this one.
 */
internal fun CoroutineScope.animateHandlePressDown(pressAlpha: Animatable<Float, *>) {
    launch {
        // 200 ms on the shared cubic curve toward full press alpha.
        pressAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 200, easing = CouiEaseEasing),
        )
    }
}

/**
 * Mirror of the press-down animation, fading back to zero over the same 200 ms.
 */
internal fun CoroutineScope.animateHandlePressRelease(pressAlpha: Animatable<Float, *>) {
    launch {
        pressAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(durationMillis = 200, easing = CouiEaseEasing),
        )
    }
}

// ── 拖拽手柄 ─────────────────────────────────────────────────────────────────

/**
 * 拖拽手柄区域，独立管理按压动画 [Animatable]：
 *   - 按下时高亮渐显，手指抬起或取消后渐隐
 *   - 高亮带与手柄线条均在 [drawBehind] 中绘制
 */
@Composable
private fun DragHandleArea(dragHandleColor: Color) {
    // Press animations run in this scope, so they stop when the handle leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Alpha of the press highlight, from 0 to 1, read only in the draw block so pressing redraws
    // without recomposing.
    val fillAlpha = remember { Animatable(0f) }
    val dragHandleTouchColor = COUITheme.colorScheme.press

    // The handle area has a fixed height and shows a hand pointer on hover; the drag itself is
    // handled by the column's draggable modifier.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BottomSheetDefaults.dragHandleShownHeight)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                // 不消耗事件
                awaitEachGesture {
                    // requireUnconsumed false lets the press show even when another handler has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // Launched rather than awaited, so the gesture loop waits for the up event
                    // while the fade-in runs.
                    coroutineScope.launch {
                        fillAlpha.animateTo(1f, spring(dampingRatio = Spring.DampingRatioNoBouncy))
                    }
                    // Returns on lift or cancel alike, so a drag that starts on the handle still
                    // clears the highlight when it ends.
                    waitForUpOrCancellation()
                    // A bouncy spring on release lets the alpha overshoot slightly as it returns
                    // to zero.
                    coroutineScope.launch {
                        fillAlpha.animateTo(0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
                    }
                }
            }
            .drawBehind {
                // 高亮带与手柄线条共用同一套坐标（Y 从 DragHandleMarginTop 起算）
                val handleTop = DragHandleMarginTop.toPx()
                // The highlight band is centred horizontally, like the bar below.
                val fillW = DragHandlePressWidth.toPx()
                val fillLeft = (size.width - fillW) / 2f
                val alpha = fillAlpha.value

                // Nothing is drawn at zero alpha, which skips the clip and the rounded rect when
                // idle.
                if (alpha > 0f) {
                    val corner = DragHandlePressCornerRadius.toPx()

                    // 裁剪到占位区，防止高亮带超出占位区边界
                    val clipH = DragHandleLayoutHeight.toPx()
                    // Clips to the 12dp layout height below handleTop, so only the top of the 20dp
                    // band is visible.
                    clipRect(left = fillLeft, top = handleTop, right = fillLeft + fillW, bottom = handleTop + clipH) {
                        drawRoundRect(
                            color = dragHandleTouchColor.copy(alpha = dragHandleTouchColor.alpha * alpha),
                            topLeft = Offset(fillLeft, handleTop),
                            size = Size(fillW, DragHandlePressHeight.toPx()),
                            cornerRadius = CornerRadius(corner),
                        )
                    }
                }
                // The bar is drawn after the highlight, so it stays on top of the band.
                val handleW = DragHandleBarWidth.toPx()
                val handleH = DragHandleBarHeight.toPx()
                val handleCr = DragHandleBarCornerRadius.toPx()
                val handleLeft = (size.width - handleW) / 2f
                // The bar sits DragHandleMarginTop plus DragHandleBarPaddingTop below the Box top.
                val handleBarTop = handleTop + DragHandleBarPaddingTop.toPx()
                // The bar is drawn on every frame whatever the press state.
                drawRoundRect(
                    color = dragHandleColor,
                    topLeft = Offset(handleLeft, handleBarTop),
                    size = Size(handleW, handleH),
                    cornerRadius = CornerRadius(handleCr),
                )
            },
    )
}

/**
 * 自定义布局：标题与按钮栏。
 *
 * 布局逻辑：
 * 1. 容器宽度填满父容器。
 * 2. 内容区域左侧和右侧有内边距。
 * 3. 子项依次为左按钮、右按钮和标题，由测量策略负责摆放。
 */
@Composable
private fun TitleAndActionsRow(
    title: String?,
    startAction: @Composable (() -> Unit)?,
    endAction: @Composable (() -> Unit)?,
) {

    // Children are emitted in the order start action, end action, title; the measure policy
    // receives them in that order, so reordering them here changes the placement.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                // Each slot is always composed, even when empty, so the measure policy always gets
                // three measurables.
                startAction?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                endAction?.invoke()
            }
            Box(contentAlignment = Alignment.TopStart) {
                // Without a title the third box is empty, and the row can hold only actions.
                if (title != null) {
                    // Single line with an ellipsis, so a long title never pushes the row taller
                    // than one line plus padding.
                    Text(
                        text = title,
                        modifier = Modifier
                            .padding(vertical = TitlePaddingVertical),
                        color = COUITheme.colorScheme.labelPrimary,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = COUITheme.textStyles.headlineS // 标题文本样式：Headline S
                    )
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TitleRowMinHeight)
            .padding(start = TitleRowPaddingStart, end = TitleRowPaddingEnd),
        measurePolicy = remember { TitleAndActionsRowMeasurePolicy }
    )
}

// Recompose-scope wrappers: each one re-invokes its composable with the captured arguments.

@Composable
internal fun BottomSheetColumnRestart(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    centered: Boolean,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enableNestedScroll: Boolean,
    panel: BottomSheetPanelState,
    nestedScrollConnection: NestedScrollConnection,
    onDrag: (Float) -> Unit,
    onDragStarted: () -> Unit,
    onDragStopped: (Float) -> Unit,
    modifier: Modifier,
    backgroundModifier: Modifier,
    materialStroke: Boolean,
    content: @Composable () -> Unit,
) {
    // Arguments are positional and many neighbours share a type (Color, Dp, runs of Booleans), so
    // a reordered parameter in the target still compiles but passes values to the wrong slots.
    // This order must track the target's signature exactly.
    BottomSheetColumn(
        title, startAction, endAction, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin, insideMargin,
        defaultWindowInsetsPadding, dragHandleColor, centered, topInset, showDragHandle, showInMaxHeight,
        showHeader, draggable, enableNestedScroll, panel, nestedScrollConnection, onDrag, onDragStarted,
        onDragStopped, modifier, backgroundModifier, materialStroke, content
    )
}

/**
 * Every argument is forwarded as captured, so parameters left at their defaults on the first call
 * keep those values when the scope restarts.
 */
@Composable
internal fun BottomSheetContentLayoutRestart(
    show: Boolean,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    dragHandleColor: Color,
    popupHost: @Composable (popupVisible: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier,
    backgroundModifier: Modifier,
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    enableWindowDim: Boolean,
    onDismissRequest: (() -> Unit)?,
    onDismissFinished: (() -> Unit)?,
    defaultWindowInsetsPadding: Boolean,
    showDragHandle: Boolean,
    handlePanel: Boolean,
    showInMaxHeight: Boolean,
    allowDismiss: Boolean,
    dismissOnClickOutside: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    topInset: Dp?,
    materialStroke: Boolean,
    showHeader: Boolean,
    content: @Composable () -> Unit,
) {
    // Forwards every parameter positionally in BottomSheetContentLayout's declaration order, so a
    // change to that signature must be matched here.
    BottomSheetContentLayout(
        show, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin, insideMargin, dragHandleColor,
        popupHost, modifier, backgroundModifier, title, startAction, endAction, enableWindowDim, onDismissRequest,
        onDismissFinished, defaultWindowInsetsPadding, showDragHandle, handlePanel, showInMaxHeight, allowDismiss,
        dismissOnClickOutside, draggable, enablePullUp, enableNestedScroll, topInset, materialStroke, showHeader,
        content
    )
}

/**
 * Same positional forwarding as BottomSheetContentLayoutRestart, with the same order-matching
 * rule.
 */
@Composable
internal fun BottomSheetContentLayoutRestartCopy(
    show: Boolean,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    dragHandleColor: Color,
    popupHost: @Composable (popupVisible: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier,
    backgroundModifier: Modifier,
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    enableWindowDim: Boolean,
    onDismissRequest: (() -> Unit)?,
    onDismissFinished: (() -> Unit)?,
    defaultWindowInsetsPadding: Boolean,
    showDragHandle: Boolean,
    handlePanel: Boolean,
    showInMaxHeight: Boolean,
    allowDismiss: Boolean,
    dismissOnClickOutside: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    topInset: Dp?,
    materialStroke: Boolean,
    showHeader: Boolean,
    content: @Composable () -> Unit,
) {
    // topInset is passed on as a nullable Dp; the layout resolves a null one to the system inset.
    BottomSheetContentLayout(
        show, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin, insideMargin, dragHandleColor,
        popupHost, modifier, backgroundModifier, title, startAction, endAction, enableWindowDim, onDismissRequest,
        onDismissFinished, defaultWindowInsetsPadding, showDragHandle, handlePanel, showInMaxHeight, allowDismiss,
        dismissOnClickOutside, draggable, enablePullUp, enableNestedScroll, topInset, materialStroke, showHeader,
        content
    )
}

/**
 * Forwards positionally in BottomSheetContent's parameter order, including modifier,
 * backgroundModifier and materialStroke, which the target declares with defaults.
 */
@Composable
internal fun BottomSheetContentRestart(
    title: String?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    geometry: SheetGeometry,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    allowDismiss: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    panel: BottomSheetPanelState,
    dragSnapChannel: Channel<Float>,
    isShown: () -> Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier,
    backgroundModifier: Modifier,
    materialStroke: Boolean,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    // The dragSnapChannel captured at first composition is handed back on every restart, so the
    // restarted call works with that same channel.
    BottomSheetContent(
        title, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin, insideMargin,
        defaultWindowInsetsPadding, dragHandleColor, geometry, topInset, showDragHandle, showInMaxHeight,
        showHeader, allowDismiss, draggable, enablePullUp, enableNestedScroll, panel, dragSnapChannel, isShown,
        onDismissRequest, modifier, backgroundModifier, materialStroke, startAction, endAction, content
    )
}

/**
 * Forwards the handle colour to DragHandleArea; a press state remembered inside the handle belongs
 * to that call.
 */
@Composable
internal fun DragHandleAreaRestart(
    dragHandleColor: Color,
) {
    DragHandleArea(dragHandleColor)
}

/**
 * Title and both actions are always passed explicitly. Either action may be null.
 */
@Composable
internal fun TitleAndActionsRowRestart(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
) {
    // Forwards positionally in TitleAndActionsRow's order, and the row always emits its three
    // slots whatever is null.
    TitleAndActionsRow(title, startAction, endAction)
}
