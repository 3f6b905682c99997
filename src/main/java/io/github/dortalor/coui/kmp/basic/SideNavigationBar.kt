/*
 * A single multi-content Layout stacks the main content, a scrim, a drawer and a divider, and
 * slides the drawer in from the start edge by the amount in the state's progress. The container's
 * measured size picks Modal or Docked mode through SideNavigationBarDefaults.drawerMode. That mode
 * reaches the state by an effect after onSizeChanged, while the measure policy works out the same
 * mode again itself for its geometry. In Docked mode the content shrinks by the drawer offset, and
 * in Modal mode it keeps its full width under a scrim. The scrim's alpha follows progress, and in
 * Docked mode it is also scaled by an eased edit-mask animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Creates and remembers a [SideNavigationBarState] that is saved across recreation.
 */
@Composable
fun rememberSideNavigationBarState(initialOpen: Boolean = false): SideNavigationBarState =
    rememberSaveable(saver = SideNavigationBarState.Saver) {
        // rememberSaveable uses this lambda only when nothing was restored, so initialOpen matters
        // only on first creation.
        SideNavigationBarState(initialOpen = initialOpen)
    }

/**
 * Composable side navigation bar.
 *
 * - In [SideNavigationBarMode.Modal] mode the drawer overlays [content], with a scrim between them.
 * - In [SideNavigationBarMode.Docked] mode [drawerContent] sits on the start side and [content]
 *   shrinks to make room for it, separated by a divider line.
 */
@Composable
fun SideNavigationBar(
    drawerContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    state: SideNavigationBarState = rememberSideNavigationBarState(),
    parentChildHierarchy: Boolean = false,
    editMode: Boolean = false,
    editModeMask: Boolean = true,
    drawerColor: Color = COUITheme.colorScheme.backgroundWithCard,
    maskColor: Color = SideNavigationBarDefaults.maskColor,
    dividerColor: Color = DividerDefaults.DividerColor,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val containerSize = LocalWindowInfo.current.containerSize
    // Read through rememberUpdatedState so the mode effect below sees the latest editMode without
    // restarting every time editMode changes.
    val currentEditMode by rememberUpdatedState(editMode)
    // Stays null until the first onSizeChanged callback, so the state receives no mode before the
    // real size is known.
    var measuredMode by remember { mutableStateOf<SideNavigationBarMode?>(null) }
    LaunchedEffect(measuredMode, state) {
        // Runs again only when the measured mode or the state object changes, passing the edit
        // flag as it is at that moment.
        measuredMode?.let { state.applyMode(it, currentEditMode) }
    }
    // This comes from the state, so it can trail the measure policy's own drawerMode by a frame
    // until the effect above has run.
    val isDocked = state.mode == SideNavigationBarMode.Docked
    val editMaskProgress = remember { Animatable(0f) }
    val shouldShowEditMask = isDocked && editMode && editModeMask
    LaunchedEffect(shouldShowEditMask) {
        val targetValue = if (shouldShowEditMask) 1f else 0f
        // For example, on first composition with the mask hidden, progress is already 0f and there
        // is nothing to animate.
        if (editMaskProgress.value == targetValue) return@LaunchedEffect
        // Keeps the raw progress, which the draw pass eases, so a reversal that starts
        // mid-animation continues from the shade currently on screen.
        editMaskProgress.stop()
        // The duration scales with the remaining distance, so the speed stays constant: reversing
        // from 0.4 back to 0 takes 0.4 * 300 = 120 ms.
        val duration = (kotlin.math.abs(targetValue - editMaskProgress.value) * 300).roundToInt()
        editMaskProgress.animateTo(targetValue, tween(duration, easing = LinearEasing))
    }

    // A tap on the scrim closes the modal drawer
    val scrimModifier = if (if (isDocked) editMode else state.isOpen) Modifier.pointerInput(isDocked, editMode, state) {
        awaitEachGesture {
            // requireUnconsumed = false catches the down even if another handler already consumed
            // it.
            val downEvent = awaitFirstDown(requireUnconsumed = false)
            downEvent.consume()

            var currentChange = downEvent
            while (true) {
                val event = awaitPointerEvent()
                val changeData = event.changes.firstOrNull { it.id == downEvent.id }
                changeData?.let { change ->
                    change.consume()
                    currentChange = change
                }
                // The gesture ends when the tracked pointer is released or no longer appears in
                // the event.
                if (changeData == null || !changeData.pressed) break
            }

            // It counts as a tap only if the pointer was released within touch slop of where it
            // went down. With a 24 px slop, a 30 px drag does not close the drawer.
            if (!currentChange.pressed && (currentChange.position - downEvent.position).getDistance() < viewConfiguration.touchSlop) {
                // In Docked edit mode the tap is still consumed but does nothing, so the content
                // underneath cannot be touched.
                if (!isDocked && !editMode) {
                    scope.launch { state.close() }
                }
            }
        }
    } else Modifier

    Layout(
        contents = listOf(
            // 0: Main Content
            content,

            // 1: Scrim (Mask) - Under the drawer
            {
                Box(
                    modifier = Modifier
                        .then(scrimModifier)
                        .drawBehind {
                            // In Docked mode the eased edit progress is multiplied by the drawer
                            // progress, so the shade appears only while editing with the drawer
                            // open. In Modal mode, progress 0.5 with a mask alpha of 0.4 draws at
                            // alpha 0.2.
                            val currentProgress = if (state.mode == SideNavigationBarMode.Docked) {
                                SideNavigationBarDefaults.editMaskEasing.transform(editMaskProgress.value) * state.progress
                            } else {
                                state.progress
                            }
                            if (currentProgress > 0f) {
                                drawRect(
                                    color = maskColor.copy(alpha = maskColor.alpha * currentProgress)
                                )
                            }
                        }
                )
            },

            // 2: Drawer Content
            {
                Box(
                    modifier = Modifier
                        .background(drawerColor)
                ) {
                    drawerContent()
                }
            },

            // 3: Divider - Between Content Area and Drawer
            {
                Box(
                    modifier = Modifier
                        .background(dividerColor)
                )
            }
        ),
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { size ->
                val widthDp = with(density) { size.width.toDp() }
                val heightDp = with(density) { size.height.toDp() }
                // Changing measuredMode restarts the LaunchedEffect that applies the mode to the
                // state.
                measuredMode = SideNavigationBarDefaults.drawerMode(
                    width = widthDp,
                    height = heightDp,
                    parentChildHierarchy = parentChildHierarchy,
                )
            },
        measurePolicy = remember(parentChildHierarchy, containerSize, state) {
            object : MultiContentMeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<List<Measurable>>,
                    constraints: Constraints
                ): MeasureResult {
                    // This destructuring relies on the four content slots being listed in the
                    // order content, scrim, drawer, divider.
                    val (contentMeasurables, scrimMeasurables, drawerMeasurables, dividerMeasurables) = measurables

                    // An unbounded width falls back to minWidth, and an unbounded height falls
                    // back to the window container height.
                    val layoutWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else constraints.minWidth
                    val layoutHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else containerSize.height

                    val layoutWidthDp = layoutWidth.toDp()
                    val layoutHeightDp = layoutHeight.toDp()

                    val drawerMode = SideNavigationBarDefaults.drawerMode(
                        width = layoutWidthDp,
                        height = layoutHeightDp,
                        parentChildHierarchy = parentChildHierarchy,
                    )

                    // Calculate drawer width in px
                    val drawerWidthPx = SideNavigationBarDefaults.drawerWidth(
                        width = layoutWidthDp,
                        height = layoutHeightDp,
                        mode = drawerMode
                    ).roundToPx().coerceAtMost(layoutWidth)

                    // For example, a 300 px drawer at progress 0.5 gives an offset of 150 px.
                    val currentOffset = (drawerWidthPx * state.progress).roundToInt()

                    // Important: contentOffset handles whether the content shrinks or is overlapped by the drawer.
                    // scrimOffset starts the scrim at the drawer's edge.
                    val contentOffset = if (drawerMode == SideNavigationBarMode.Docked) currentOffset else 0
                    val scrimOffset = currentOffset // The mask shifts together with the drawer.

                    // In Docked mode a 1000 px layout with an offset of 150 measures the content
                    // at 850 px and places it at x = 150. In Modal mode the content stays 1000 px
                    // wide at x = 0.
                    val contentPlaceables = contentMeasurables.map {
                        it.measure(Constraints.fixed(layoutWidth - contentOffset, layoutHeight))
                    }

                    // The scrim covers only the area past the drawer's trailing edge, so it never
                    // sits under the drawer itself.
                    val scrimPlaceables = scrimMeasurables.map {
                        it.measure(Constraints.fixed(layoutWidth - scrimOffset, layoutHeight))
                    }

                    val drawerPlaceables = drawerMeasurables.map {
                        it.measure(Constraints.fixed(drawerWidthPx, layoutHeight))
                    }

                    // The width is clamped to at least 1 px so the divider does not round away to
                    // nothing at low density.
                    val dividerWidthPx = Math.max(1, SideNavigationBarDefaults.dividerThickness.roundToPx())
                    val dividerPlaceables = dividerMeasurables.map {
                        it.measure(Constraints.fixed(dividerWidthPx, layoutHeight))
                    }

                    // Placement order sets the z-order from bottom to top: content, scrim, drawer,
                    // divider. placeRelative mirrors the x positions in right-to-left layouts.
                    return layout(layoutWidth, layoutHeight) {
                        // Place main content under the scrim
                        contentPlaceables.forEach { it.placeRelative(x = contentOffset, y = 0) }

                        // Place scrim above content, under the drawer
                        scrimPlaceables.forEach { it.placeRelative(x = scrimOffset, y = 0) }

                        // Place drawer above the scrim
                        val drawerX = scrimOffset - drawerWidthPx
                        // At progress 0 a 300 px drawer sits at x = -300, fully off screen, and at
                        // progress 1 it sits at x = 0.
                        drawerPlaceables.forEach { it.placeRelative(x = drawerX, y = 0) }

                        // The divider is placed only while some of the drawer is visible. It sits
                        // at the drawer's trailing edge and overlaps the first pixels of the scrim
                        // and content.
                        if (scrimOffset > 0) {
                            // Place divider exactly next to the visual edge of the drawer when open
                            dividerPlaceables.forEach { it.placeRelative(x = scrimOffset, y = 0) }
                        }
                    }
                }
            }
        }
    )
}
