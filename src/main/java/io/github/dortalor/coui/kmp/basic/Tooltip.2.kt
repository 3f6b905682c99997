package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.PopupProperties

/**
 * The [TooltipAnchorContainer] that [TooltipBox] hands to its layout state.
 */
val LocalTooltipAnchorContainer = staticCompositionLocalOf<TooltipAnchorContainer> {
    localTooltipAnchorContainerDefault()
}

/**
 * A composable that displays a tooltip next to its anchor [content], controlled by [state].
 *
 * Related APIs: [TooltipAnchorPosition].
 *
 * @param state The state that controls the tooltip's visibility.
 * @param tooltip The composable defining the content of the tooltip. The tooltip's content
 * composable has access to [TooltipScope] functions.
 * @param modifier The modifier to be applied to the tooltip's anchor content.
 * @param placement The [TooltipAnchorPosition] that defines where the content appears relative
 * to the anchor.
 * @param showArrow Whether to show a decorative arrow pointing towards the anchor.
 * @param dismissOnTouchOutside Whether to dismiss the tooltip when the user clicks outside of it.
 * @param enableUserInput Whether to allow the user to interact with the tooltip's content.
 * @param offset Additional offset for the content relative to the anchor.
 * @param arrowFollowsOffset When true, the arrow follows [offset]. When false, the arrow only
 * follows the provider's computed position (defaults to false).
 * @param content The anchor composable which the tooltip is relative to.
 */
@Composable
fun TooltipBox(
    state: TooltipState,
    tooltip: @Composable TooltipScope.() -> Unit,
    modifier: Modifier = Modifier,
    placement: TooltipAnchorPosition = TooltipAnchorPosition.Above,
    showArrow: Boolean = true,
    dismissOnTouchOutside: Boolean = false,
    enableUserInput: Boolean = false,
    offset: DpOffset = DpOffset.Zero,
    arrowFollowsOffset: Boolean = false,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Keyed on nothing, so only the density from the first composition is used here.
    val layoutState = remember { TooltipLayoutState(density.density) }
    // These fields are written on every recomposition, so the shared layoutState tracks the
    // current parameters.
    layoutState.anchorContainer = LocalTooltipAnchorContainer.current
    layoutState.setPosition(placement)
    layoutState.showArrow = showArrow
    layoutState.arrowFollowsOffset = arrowFollowsOffset
    val xOffsetPx = with(density) { offset.x.roundToPx() }
    val yOffsetPx = with(density) { offset.y.roundToPx() }
    layoutState.setOffset(IntOffset(xOffsetPx, yOffsetPx))

    var anchorCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    val scope = remember(placement, state) {
        // The anchor is passed as a lambda, so the scope always reads the latest coordinates
        // without being rebuilt.
        CouiTooltipScopeImpl(placement, layoutState, state, { anchorCoordinates })
    }

    // Built once; it reads layoutState, which is updated in place.
    val positionProvider = remember { CouiTooltipPositionProvider(layoutState) }
    val tooltipContent: @Composable () -> Unit = { TooltipAnimatedContent(state, layoutState) { scope.tooltip() } }

    // Tracks the anchor and hides the tooltip at once when the anchor leaves the window.
    val onAnchorPositioned: (LayoutCoordinates) -> Unit = remember(state) {
        { coordinates ->
            anchorCoordinates = coordinates
            // The visibility check comes first, so a hidden tooltip is not dismissed again on
            // every layout pass.
            if (state.isVisible && !coordinates.isVisibleInWindow()) {
                state.dismissImmediately()
            }
        }
    }

    TooltipBoxImpl(
        positionProvider = positionProvider,
        tooltipContent = tooltipContent,
        state = state,
        modifier = modifier.onGloballyPositioned(onAnchorPositioned),
        properties = PopupProperties(
            dismissOnBackPress = dismissOnTouchOutside,
            dismissOnClickOutside = dismissOnTouchOutside,
            focusable = dismissOnTouchOutside
        ),
        enableUserInput = enableUserInput,
        content = content
    )
    // Runs when TooltipBox leaves composition or when state is replaced by a different instance.
    DisposableEffect(state) { onDispose { state.onDispose() } }
}

/**
 * False when the anchor is detached, has zero size, or is fully clipped. boundsInWindow clips to
 * the window, so an anchor scrolled completely off-window has empty bounds.
 */
private fun LayoutCoordinates.isVisibleInWindow(): Boolean {
    if (!isAttached) return false
    if (size.width <= 0 || size.height <= 0) return false
    val bounds = boundsInWindow()
    return bounds.width > 0f && bounds.height > 0f
}
