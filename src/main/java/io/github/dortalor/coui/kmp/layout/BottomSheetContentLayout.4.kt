package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlin.math.max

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
    // Read through State holders so the remembered lambdas and the scroll connection below see the
    // latest geometry and callbacks without being rebuilt.
    val currentGeometry = rememberUpdatedState(geometry)
    val currentIsShown = rememberUpdatedState(isShown)
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)

    val density = LocalDensity.current
    val minFlingVelocityPx = with(density) { MinFlingVelocity.toPx() }
    val currentMinFlingVelocityPx = rememberUpdatedState(minFlingVelocityPx)

    val keyboardController = LocalSoftwareKeyboardController.current
    val currentKeyboardController = rememberUpdatedState(keyboardController)

    val coroutineScope = rememberCoroutineScope()
    val animJob = remember { mutableStateOf<Job?>(null) }
    val isAnimating = remember { mutableStateOf(false) }
    val lastMovementDelta = remember { mutableFloatStateOf(0f) }
    val pressDownState = remember { mutableIntStateOf(PanelState.Expanded) }

    // Stops a running settle animation and mask fade so a new gesture moves the sheet from where
    // it currently is.
    val cancelAnimations = remember(panel) {
        {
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

    val updateDimAlpha = remember { { currentOffset: Float -> dimAlphaFor(panel, currentGeometry, currentOffset) } }

    // Every offset change goes through here so the pending offset, the snap channel and the dim
    // alpha stay in step.
    val moveTo = remember {
        { targetOffset: Float ->
            panel.pendingOffset = targetOffset
            dragSnapChannel.trySend(targetOffset)
            updateDimAlpha(targetOffset)
        }
    }

    val calculateNewOffsetState = remember(enablePullUp, allowDismiss) {
        { current: Float, ddy: Float ->
            calculateOffset(panel, enablePullUp, allowDismiss, currentGeometry, current, ddy)
        }
    }
    // Keyed only on allowDismiss; every other changing input is passed as a State holder and read
    // when the settle runs.
    val performSettle = remember(allowDismiss) {
        { velocity: Float, isFling: Boolean ->
            settle(
                animJob,
                isAnimating,
                coroutineScope,
                panel,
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

    val nestedScrollConnection = remember(enableNestedScroll, allowDismiss, draggable) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!enableNestedScroll || !draggable) return Offset.Zero
                if (source != NestedScrollSource.UserInput) return Offset.Zero

                cancelAnimations()

                val dy = available.y
                val current = panel.currentOffset()

                // Upward scroll first pulls the sheet up toward offset 0 before the child scrolls.
                // From 120 with dy -50 the sheet moves to 70 and consumes all 50; from 30 it stops
                // at 0, consumes 30, and the remaining -20 goes to the child.
                if (dy < 0 && current > 0f) {
                    val newOffset = (current + dy).coerceAtLeast(0f)
                    val consumedY = current - newOffset
                    if (consumedY != 0f) {
                        lastMovementDelta.floatValue = dy
                        moveTo(newOffset)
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
                if (!enableNestedScroll || !draggable) return Offset.Zero
                if (source != NestedScrollSource.UserInput) return Offset.Zero

                val dy = available.y
                if (dy > 0) {
                    cancelAnimations()

                    val g = currentGeometry.value
                    val currentOffset = panel.currentOffset()
                    // A drag that starts from the resting offset records the rest state as the
                    // press-down state, so the settle logic knows where the gesture began.
                    if (currentOffset == panel.restOffset(g)) {
                        pressDownState.intValue = panel.restState.intValue
                    }

                    lastMovementDelta.floatValue = dy

                    // Without dismissal the sheet stops at the collapsed offset; max keeps it from
                    // jumping up if it is already below that point.
                    if (!allowDismiss) {
                        val collapsed = g.collapsedOffset(g.panelHeightPx(panel.heightPx.intValue))
                        if (currentOffset + dy > collapsed) {
                            val newOffset = max(currentOffset, collapsed)
                            moveTo(newOffset)
                            return Offset(0f, newOffset - currentOffset)
                        }
                    }

                    // A step larger than NestedFastStepPx moves the sheet by only half its size,
                    // so quick child scrolls do not throw the sheet down.
                    val effectiveDy = if (dy > NestedFastStepPx) dy * 0.5f else dy
                    val newOffset = calculateNewOffsetState(currentOffset, effectiveDy)

                    moveTo(newOffset)

                    // Once the sheet is past the bottom of the window it settles at once as a
                    // fling with zero velocity.
                    if (newOffset > g.windowHeightPx) {
                        performSettle(0f, true)
                    }

                    // The whole downward remainder is consumed, so the child gets none of it.
                    return available
                }
                return Offset.Zero
            }

            /**
             * While the sheet is away from its resting offset, the fling settles the sheet and all
             * velocity is consumed before the child can fling. This is skipped during a running
             * settle so that animation is not restarted.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!enableNestedScroll || isAnimating.value) return Velocity.Zero

                val g = currentGeometry.value
                val restPosition = panel.restOffset(g)

                if (panel.currentOffset() != restPosition) {
                    performSettle(available.y, true)
                    return available
                }
                return Velocity.Zero
            }

            /**
             * Velocity left over after the child's fling settles a displaced sheet the same way.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (!enableNestedScroll || isAnimating.value) return Velocity.Zero
                val g = currentGeometry.value
                val restPosition = panel.restOffset(g)
                if (panel.currentOffset() != restPosition) {
                    performSettle(available.y, true)
                    return available
                }
                return super.onPostFling(consumed, available)
            }
        }
    }

    // Keyed on the lambdas they capture so the drag callbacks are rebuilt when those change.
    val onDrag = remember(calculateNewOffsetState) { { delta: Float -> dragBy(moveTo, calculateNewOffsetState, panel, delta) } }
    val onDragStarted = remember(cancelAnimations, panel) { { startDrag(cancelAnimations, pressDownState, panel) } }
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
