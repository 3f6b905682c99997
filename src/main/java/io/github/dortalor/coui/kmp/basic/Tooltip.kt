/*
 * Builds an anchored, animated tooltip for Compose. TooltipBox composes the anchor and, while the
 * state is visible, a Popup placed by a position provider that reads a TooltipLayoutState shared
 * with the bubble: composition writes placement, arrow, offset and anchor container into it, and
 * TooltipBubble writes the bubble metrics. TooltipAnimatedContent scales and fades the popup
 * content, keyed on the state's transition target, and finishes an exit after a fixed delay, or
 * sooner when another dismiss request arrives. TooltipBubble draws the shadowed bubble shape and
 * measures its content by subcomposition. IconTooltip and ImageTooltip fill that bubble with text,
 * media and a dismiss action wired to the same state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BasicTooltipDefaults
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.toPath
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used as the accessibility pane title of the popup window, so screen readers can name it.
 */
private const val TOOLTIP_PANE_TITLE = "Tooltip"

/**
 * Label of the accessibility long-click action that shows the tooltip when user input is enabled.
 */
private const val TOOLTIP_LONG_PRESS_LABEL = "Show tooltip"

/**
 * Close-button description returned for any language not matched in tooltipCloseDescription.
 */
private const val TOOLTIP_CLOSE_DESCRIPTION_DEFAULT = "Close this tip"

/**
 * Delay before an exit is finished. Both exit tweens run for 250 ms, so they have ended about 70
 * ms before finishExit is called.
 */
private const val TOOLTIP_EXIT_CUT_MILLIS = 320L

/**
 * Vector path data for the close cross. TooltipCloseIcon parses it with addPathNodes and scales it
 * from an 18-unit square to the canvas size.
 */
private const val TOOLTIP_CLOSE_CROSS_PATH =
    "M9,7.87 L6.6,5.46a0.81,0.81 0,0 0,-1.14 0h0a0.81,0.81 0,0 0,0 1.14L7.87,9 5.46,11.4a0.81,0.81 0,0 0,0 1.14h0a0.81,0.81 0,0 0,1.14 0L9,10.13l2.4,2.41a0.81,0.81 0,0 0,1.14 0h0a0.81,0.81 0,0 0,0 -1.14L10.13,9l2.41,-2.4a0.81,0.81 0,0 0,0 -1.14h0a0.81,0.81 0,0 0,-1.14 0Z"

/**
 * Read by TooltipBox into layoutState.anchorContainer. The default is null when no
 * ProvideTooltipAnchorContainer encloses the tooltip. Because it is a static local, providing a
 * new container recomposes the whole subtree.
 */
val LocalTooltipAnchorContainer: ProvidableCompositionLocal<TooltipAnchorContainer?> =
    staticCompositionLocalOf<TooltipAnchorContainer?> {
        null
    }

/**
 * Enter spring for the scale, which is snapped to 0 and then driven to 1. A damping ratio of 0.8
 * is below critical, so the value can overshoot 1 slightly before it settles.
 */
internal val TooltipScaleSpring =
    spring<Float>(
        dampingRatio = 0.8f,
        stiffness = 246.74f,
        visibilityThreshold = 1e-4f,
    )

/**
 * Enter spring for the alpha. It is stiffer than the scale spring, so the fade settles sooner, and
 * with damping 0.8 it can pass 1, which the graphics layer clamps.
 */
internal val TooltipAlphaSpring =
    spring<Float>(
        dampingRatio = 0.8f,
        stiffness = 438.65f,
        visibilityThreshold = 1e-4f,
    )

/**
 * Light-theme bubble shadow. It matches the dark variant except for its lower alpha, and
 * TooltipBubble picks between the two by colorScheme.isDark().
 */
private val TooltipShadowLight = Shadow(
    color = Color.Black,
    offset = DpOffset(0.dp, 3.33f.dp),
    radius = 26.66f.dp,
    alpha = 0.137f,
)

/**
 * Dark-theme shadow, made stronger so it stays visible on dark backgrounds.
 */
private val TooltipShadowDark = Shadow(
    color = Color.Black,
    offset = DpOffset(0.dp, 3.33f.dp),
    radius = 26.66f.dp,
    alpha = 0.43f,
)

@Composable
fun ProvideTooltipAnchorContainer(
    type: TooltipAnchorType,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered per type, so a new type gives a fresh container with no coordinates until the
    // next positioning pass.
    val container = rememberTooltipAnchorContainer(type)
    // propagateMinConstraints passes this Box's minimum size on to the content, so the content
    // fills the same area the container measures.
    Box(
        modifier = modifier.tooltipAnchorContainer(container),
        propagateMinConstraints = true,
    ) {
        // Tooltips composed inside read this container, and their layout state can then use the
        // container's recorded coordinates.
        CompositionLocalProvider(LocalTooltipAnchorContainer provides container) {
            content()
        }
    }
}

/**
 * Returns the same container across recompositions until type changes.
 */
@Composable
fun rememberTooltipAnchorContainer(type: TooltipAnchorType): TooltipAnchorContainer =
    remember(type) { TooltipAnchorContainer(type) }

/**
 * Overwrites the container's coordinates on every global positioning pass. The container therefore
 * has to be the same remembered object, or the updates land on an instance nobody reads.
 */
fun Modifier.tooltipAnchorContainer(container: TooltipAnchorContainer): Modifier =
    onGloballyPositioned { coordinates ->
        container.coordinates = coordinates
    }

/**
 * Keyed on isPersistent and mutatorMutex only, so changing initialIsVisible after the first
 * composition has no effect. With the default global mutex from BasicTooltipDefaults, all tooltips
 * using it share one mutex.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun rememberTooltipState(
    initialIsVisible: Boolean = false,
    isPersistent: Boolean = true,
    mutatorMutex: MutatorMutex = BasicTooltipDefaults.GlobalMutatorMutex,
): TooltipState = remember(isPersistent, mutatorMutex) {
    TooltipStateImpl(
        initialIsVisible = initialIsVisible,
        isPersistent = isPersistent,
        mutatorMutex = mutatorMutex,
    )
}

/**
 * Dismisses without waiting for the exit animation when the state is a TooltipStateImpl. Any other
 * TooltipState implementation falls back to its ordinary dismiss.
 */
internal fun TooltipState.dismissImmediately() {
    if (this is TooltipStateImpl) {
        dismissImmediately()
    } else {
        dismiss()
    }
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
    // Created once with the density at first composition. The remember has no key, so a later
    // density change does not rebuild it.
    val layoutState = remember { TooltipLayoutState(density.density) }
    // These fields are reassigned on every recomposition, so the long-lived position provider
    // always sees the current parameters without being recreated.
    layoutState.anchorContainer = LocalTooltipAnchorContainer.current
    layoutState.position = placement
    layoutState.showArrow = showArrow
    layoutState.arrowFollowsOffset = arrowFollowsOffset
    // The offset is rounded to whole pixels. For example, 4.dp at density 2.5 becomes 10 px.
    val xOffsetPx = with(density) { offset.x.roundToPx() }
    val yOffsetPx = with(density) { offset.y.roundToPx() }
    layoutState.offset = IntOffset(xOffsetPx, yOffsetPx)

    // Held in state and read through a lambda, so the scope always reaches the latest anchor
    // coordinates without being rebuilt on every positioning pass.
    var anchorCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Rebuilt only when placement or state changes. Other parameters reach the scope through
    // layoutState.
    val scope = remember(placement, state) {
        CouiTooltipScopeImpl(placement, layoutState, state, { anchorCoordinates })
    }

    // Created once. It pulls everything it needs from layoutState each time the popup is
    // positioned.
    val positionProvider = remember { CouiTooltipPositionProvider(layoutState) }
    val tooltipContent: @Composable () -> Unit = { TooltipAnimatedContent(state, layoutState) { scope.tooltip() } }

    // Tracks the anchor and hides the tooltip at once when the anchor leaves the window.
    val onAnchorPositioned: (LayoutCoordinates) -> Unit = remember(state) {
        { coordinates ->
            anchorCoordinates = coordinates
            // isVisibleInWindow returns false for detached anchors and for anchors whose clipped
            // window bounds have no area, such as an anchor scrolled out of its list.
            if (state.isVisible && !coordinates.isVisibleInWindow()) {
                state.dismissImmediately()
            }
        }
    }

    // dismissOnTouchOutside controls back press, outside clicks and popup focusability together.
    // When it is false, the popup does not take focus and ignores both dismiss gestures.
    TooltipBoxImpl(
        positionProvider = positionProvider,
        tooltip = tooltipContent,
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
    // Gives the state a cleanup call when this box leaves composition or the state instance is
    // replaced. TooltipBoxImpl also dismisses the state on dispose.
    DisposableEffect(state) { onDispose { state.onDispose() } }
}

/**
 * Runs three checks in order: the node is attached, its own size is positive, and its bounds
 * clipped to the window have area. A 100x40 anchor scrolled fully above a list viewport still has
 * size 100x40, but its clipped bounds have zero height, so the result is false.
 */
private fun LayoutCoordinates.isVisibleInWindow(): Boolean {
    if (!isAttached) return false
    if (size.width <= 0 || size.height <= 0) return false
    val bounds = boundsInWindow()
    return bounds.width > 0f && bounds.height > 0f
}

@Composable
internal fun TooltipAnimatedContent(
    state: TooltipState,
    layoutState: TooltipLayoutState,
    content: @Composable () -> Unit
) {
    // Only a TooltipStateImpl gets exit-hold, finish-exit and dismiss-count handling. For other
    // states this is null and the animations run alone.
    val rawState = state as? TooltipStateImpl
    // Both values start at 0, so the first show grows and fades in from nothing.
    val scale = remember { Animatable(0f) }
    val alpha = remember { Animatable(0f) }
    
    val showState = state.transition.targetState
    // -1 means no exit has started since the last show. A value of 0 or more is the
    // dismiss-request count captured when the current exit began.
    var exitStartRequests by remember { mutableIntStateOf(-1) }

    // Restarting on a change of target cancels the previous block with its children and its delay.
    // A show that arrives within 320 ms of an exit therefore skips that exit's finishExit.
    LaunchedEffect(showState) {
        if (showState) {
            // Called at the start of every show, before the animations, and reset afterwards by
            // the finishExit call at the end of an exit.
            rawState?.setExitHold(true)
            exitStartRequests = -1
            launch { tooltipAlphaIn(alpha) }
            // Snapping first makes every show grow from zero, even when an interrupted exit left
            // the scale partway. It also cancels any scale-out still running on this Animatable.
            scale.snapTo(0f)
            scale.animateTo(1f, TooltipScaleSpring)
        } else {
            // Remember the dismiss request count at the moment the exit starts
            exitStartRequests = rawState?.dismissRequests ?: 0
            // The alpha and scale tweens run at the same time, and the 320 ms delay starts
            // counting at the same moment.
            launch { tooltipAlphaOut(alpha) }
            launch { tooltipScaleOut(scale) }
            delay(TOOLTIP_EXIT_CUT_MILLIS)
            rawState?.finishExit()
        }
    }

    // Read during composition. When a recomposition sees a new count, the effect below restarts.
    val dismissRequestToken = rawState?.dismissRequests ?: 0
    LaunchedEffect(dismissRequestToken) {
        // Ignored while the tooltip is showing. For example, an exit starts with 3 stored; a
        // second dismiss raises the count to 4, and since 4 > 3 the exit finishes now rather than
        // waiting out the delay. With -1 stored, nothing happens.
        if (!state.transition.targetState) {
            // A dismiss request that arrives after the exit started ends the exit right away
            if (exitStartRequests >= 0 &&
                dismissRequestToken > exitStartRequests
            ) {
                rawState?.finishExit()
            }
        }
    }

    // The animated values are read inside the graphicsLayer block, so each frame updates only the
    // layer and does not recompose the content.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                // Clamped because the alpha spring can overshoot past 1.
                this.alpha = alpha.value.coerceIn(0f, 1f)
                // Scales around the pivot computed for the current placement, so the bubble grows
                // from its anchor side. It uses the centre until a placement exists.
                transformOrigin = layoutState.placement?.pivot ?: TransformOrigin.Center
            }
            .then(if (!showState) Modifier.blockPointerInput() else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

// Swallows every pointer event so nothing below this modifier receives input.
private fun Modifier.blockPointerInput(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            // Every change is consumed on every pass. The loop ends only when the pointerInput
            // coroutine is cancelled, which happens when the modifier is dropped on the next show.
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }

@Composable
fun TooltipBoxImpl(
    positionProvider: PopupPositionProvider,
    tooltip: @Composable () -> Unit,
    state: TooltipState,
    modifier: Modifier = Modifier,
    properties: PopupProperties = PopupProperties(),
    enableUserInput: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Needed because semantics action lambdas are not suspend functions, yet show() has to be
    // launched.
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .tooltipGestures(enableUserInput, state)
            .tooltipAnchorSemantics(enableUserInput, state, scope)
    ) {
        // The popup exists only while the state is visible. The anchor content is composed in
        // every case.
        if (state.isVisible) {
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { if (state.isVisible) state.dismiss() },
                properties = properties
            ) {
                Box(
                    modifier = Modifier.semantics {
                        liveRegion = LiveRegionMode.Assertive
                        paneTitle = TOOLTIP_PANE_TITLE
                    }
                ) {
                    tooltip()
                }
            }
        }
        content()
    }

    // Hides the tooltip when the anchor leaves composition or the state instance changes, so a
    // state is not left visible with no anchor.
    DisposableEffect(state) {
        onDispose {
            state.dismiss()
        }
    }
}

// Shows the tooltip on long press and on hover; leaves the modifier untouched when input is disabled.
private fun Modifier.tooltipGestures(enabled: Boolean, state: TooltipState): Modifier =
    if (enabled) {
        // Two separate pointerInput blocks give tap detection and hover tracking their own loops.
        // Both are keyed on state, so they restart with a new state.
        pointerInput(state) {
            coroutineScope {
                detectTapGestures(
                    onLongPress = { launch { state.show() } }
                )
            }
        }.pointerInput(state) {
            coroutineScope {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Enter launches the suspending show, and Exit dismisses directly. Other
                        // event types are ignored and not consumed, so they still reach the tap
                        // detector and the content.
                        when (event.type) {
                            PointerEventType.Enter -> launch { state.show() }
                            PointerEventType.Exit -> state.dismiss()
                        }
                    }
                }
            }
        }
    } else {
        this
    }

private fun Modifier.tooltipAnchorSemantics(
    enabled: Boolean,
    state: TooltipState,
    scope: CoroutineScope,
): Modifier =
    if (enabled) {
        // Merges the anchor's descendants into one accessibility node. The long-click action
        // returns true to report that it was handled.
        semantics(mergeDescendants = true) {
            onLongClick(label = TOOLTIP_LONG_PRESS_LABEL) {
                scope.launch { state.show() }
                true
            }
        }
    } else {
        this
    }

@Composable
fun TooltipScope.TooltipBubble(
    modifier: Modifier = Modifier,
    style: TooltipStyle = TooltipStyle.Default,
    mode: TooltipMode = TooltipMode.Tooltips,
    containerColor: Color = TooltipDefaults.tooltipColors(
        style = style,
        mode = mode
    ).containerColor,
    maxWidth: Dp = TooltipDefaults.maxWidth(style),
    cornerRadius: Dp = TooltipDefaults.cornerRadius,
    content: @Composable () -> Unit,
) {
    // Layout state, arrow and transition are available only inside the library's own scope. In any
    // other TooltipScope, the bubble draws with no arrow, records no metrics and always shows its
    // shadow.
    val tooltipScope = this as? CouiTooltipScopeImpl

    val state = tooltipScope?.layoutState
    val density = LocalDensity.current
    // The inset is the margin around the bubble body that the shape reserves. It is passed to the
    // metrics for both horizontal sides and both vertical sides.
    val insetOffset = TooltipDefaults.windowInset(style, mode)
    val insetWidth = insetOffset.width
    val insetHeight = insetOffset.height
    val metrics = remember(density, insetWidth, insetHeight) {
        TooltipMetrics.of(density.density, insetWidth.value, insetHeight.value, insetWidth.value, insetHeight.value)
    }
    // Written during composition and again at the start of each measure, so the position provider
    // has metrics before it positions the popup.
    state?.metrics = metrics
    val maxWidthPx = with(density) { maxWidth.roundToPx() }
    val minWidthPx = with(density) { TooltipDefaults.minWidth(style, mode).roundToPx() }
    // An Image bubble uses its maximum width as its minimum, so it always takes the full allowed
    // width.
    val isImage = style == TooltipStyle.Image

    val placement = state?.placement
    val isSquircleEnabled = isSquircleEnabled()
    // The shape is rebuilt whenever the computed arrow or its top-left offset changes, so the
    // drawn arrow follows the placement the provider chose.
    val shape = remember(
        insetWidth,
        insetHeight,
        cornerRadius,
        placement?.arrow,
        placement?.arrowTopLeft,
        isSquircleEnabled,
    ) {
        TooltipBubbleShape(
            insetHorizontal = insetWidth,
            insetVertical = insetHeight,
            cornerRadius = cornerRadius,
            arrow = placement?.arrow,
            arrowTopLeft = placement?.arrowTopLeft ?: Offset.Zero,
            squircleEnabled = isSquircleEnabled
        )
    }

    val transitionState = tooltipScope?.state?.transition
    // Falls back to true outside the library scope, which keeps the shadow drawn there.
    val isShow = if (tooltipScope != null && transitionState != null) {
        transitionState.targetState
    } else {
        true
    }

    val isDark = COUITheme.colorScheme.isDark()
    // The shadow is dropped as soon as hiding starts, so an exiting bubble fades without it.
    val shadowModifier = if (isShow) {
        Modifier.dropShadow(
            shape = shape,  // <--- shadow 要求非空 Shape
            shadow = if (isDark) TooltipShadowDark else TooltipShadowLight
        )
    } else {
        Modifier
    }

    // The background fills the bubble shape, arrow area included. Only the top, start and end are
    // padded by the inset, and the content is then clipped to rounded corners.
    val bubblePlated: @Composable () -> Unit = {
        Box(
            modifier = shadowModifier
                .background(color = containerColor, shape = shape)
                .padding(top = insetHeight, start = insetWidth, end = insetWidth)
                .clip(RoundedCornerShape(cornerRadius)),
        ) {
            content()
        }
    }
    // Read only by the measure policy below, where it selects both the subcomposition key and the
    // content lambda.
    val placedSlot by remember { mutableStateOf(TooltipBubbleSlot.Main) }
    val mainContent: @Composable () -> Unit = {
        bubblePlated()
    }
    val probeContent: @Composable () -> Unit = {
        bubblePlated()
    }

    // The policy is rebuilt when the style, width bounds, layout state or metrics change.
    val measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
        isImage, minWidthPx, state, maxWidthPx, metrics
    ) {
        { constraints ->
            // 按当前放置的槽位测量并放置气泡
            state?.metrics = metrics
            // For example, with maxWidth 300 px and incoming max 1080 px the bubble max is 300 px.
            // With a style minimum of 120 px the minimum is 120 px, or 300 px for Image style.
            val bubbleMaxWidth = min(maxWidthPx, constraints.maxWidth)
            val bubbleMinWidth = if (isImage) bubbleMaxWidth else min(minWidthPx, bubbleMaxWidth)
            // minHeight is forced to 0, so a short bubble is not stretched to an incoming minimum
            // height. The incoming maxHeight is kept.
            val bubbleConstraints = constraints.copy(
                minWidth = bubbleMinWidth,
                maxWidth = bubbleMaxWidth,
                minHeight = 0,
            )
            val slotContent = if (placedSlot == TooltipBubbleSlot.Main) mainContent else probeContent
            // If the content emits several root layouts, each is measured, the layout takes the
            // largest width and height, and all are stacked at the origin. With no root, the size
            // is 0x0.
            val placeables = subcompose(placedSlot, slotContent).map { it.measure(bubbleConstraints) }
            val width = placeables.maxOfOrNull { it.width } ?: 0
            val height = placeables.maxOfOrNull { it.height } ?: 0
            layout(width, height) {
                placeables.forEach { it.place(0, 0) }
            }
        }
    }
    SubcomposeLayout(modifier = modifier, measurePolicy = measurePolicy)
}

@OptIn(ExperimentalTime::class)
internal object TooltipAnimationSpecs {
    /**
     * Each tween lasts 250 ms. The exit helpers below use FadeOutSpec and ScaleOutSpec, while
     * enter uses the springs.
     */
    val FadeInSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f),
    )

    /**
     * A second control point with y above 1 makes this easing overshoot before it settles at 1.
     */
    val ScaleInSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.38f, 1.21f, 0.22f, 1.0f),
    )

    /**
     * This curve starts slowly and speeds up toward the end, so the bubble stays visible early in
     * the exit.
     */
    val FadeOutSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f),
    )

    val ScaleOutSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f),
    )
}

/**
 * Durations, in milliseconds, of the tooltip's tween animations.
 */
internal object MotionTokens {
    /**
     * Shorter than the 320 ms exit cut, so the exit tweens finish before the exit is ended.
     */
    const val DurationShortMedium1: Int = 250
}

/**
 * Suspends until the spring settles or the call is cancelled. A later animateTo or snapTo on the
 * same Animatable cancels it.
 */
internal suspend fun tooltipAlphaIn(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, TooltipAlphaSpring)
}

internal suspend fun tooltipAlphaOut(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(0f, TooltipAnimationSpecs.FadeOutSpec)
}

/**
 * Drives the scale to 0 with the exit tween. The snapTo at the next show cancels it if it is still
 * running.
 */
internal suspend fun tooltipScaleOut(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(0f, TooltipAnimationSpecs.ScaleOutSpec)
}

/**
 * Immutable pair of horizontal and vertical inset sizes.
 */
@Immutable
private data class TooltipWindowInset(
    val width: Dp,
    val height: Dp,
)

/**
 * One-shot flag tied to a key. isUsed starts false, markUsed sets it, and resetForRetry clears it.
 * requestRetry only invokes the supplied callback and leaves the flag unchanged.
 */
internal class TooltipRequestState(
    val key: Any,
    private val retryRequester: () -> Unit,
) {
    private var isUsed = false

    fun resetForRetry() {
        isUsed = false
    }

    fun isUsed(): Boolean {
        return isUsed
    }

    fun markUsed() {
        isUsed = true
    }

    fun requestRetry() {
        retryRequester()
    }
}

@Composable
private fun TooltipBubbleSurface(
    shadow: Modifier,
    containerColor: Color,
    shape: TooltipBubbleShape,
    insetLeft: Dp,
    insetTop: Dp,
    cornerRadius: Dp,
    content: @Composable () -> Unit,
) {
    // The background is drawn in the bubble shape, and the content is padded by insetLeft on both
    // sides and insetTop at top and bottom. propagateMinConstraints passes the minimum width on to
    // the inner box.
    Box(
        modifier = shadow
            .background(containerColor, shape)
            .padding(horizontal = insetLeft, vertical = insetTop),
        propagateMinConstraints = true,
    ) {
        // Clip the content to the bubble's rounded body and keep it as one traversal group.
        Box(
            modifier = Modifier
                .clip(SquircleShape(cornerRadius, TooltipDefaults.cornerWeight))
                .semantics { isTraversalGroup = true },
        ) {
            content()
        }
    }
}

/**
 * Reading the state during measure registers a layout read, so a later write through setPlacedSlot
 * triggers another measure.
 */
private fun placedSlotValue(placedSlot: MutableState<TooltipBubbleSlot>): TooltipBubbleSlot = placedSlot.value

private fun setPlacedSlot(placedSlot: MutableState<TooltipBubbleSlot>, slot: TooltipBubbleSlot) {
    placedSlot.value = slot
}

@Composable
private fun TooltipBubbleSlotMain(bubble: @Composable () -> Unit) {
    // The main wrapper passes probe = false to the shared slot content.
    TooltipBubbleSlotContent(probe = false, bubble = bubble)
}

@Composable
private fun TooltipBubbleSlotProbe(bubble: @Composable () -> Unit) {
    // The probe wrapper passes probe = true to the same slot content.
    TooltipBubbleSlotContent(probe = true, bubble = bubble)
}

/**
 * Measures the bubble for its resolved side. Without an anchor or viewport, it measures once at
 * the style width plus insets. Otherwise a Left or Right placement is probed first and may fall
 * back to Above, and the bubble is then measured for the chosen side and remeasured under a height
 * cap if that side is too short. Each attempt uses its own slot key, and the slot of the returned
 * placeable is recorded into placedSlot.
 */
private fun measureBubble(
    layoutState: TooltipLayoutState?,
    maxWidthPx: Int,
    metrics: TooltipMetrics,
    fixedWidth: Boolean,
    minWidthPx: Int,
    placedContent: @Composable () -> Unit,
    probeContent: @Composable () -> Unit,
    placedSlot: MutableState<TooltipBubbleSlot>,
    scope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    var finalSlot: TooltipBubbleSlot = TooltipBubbleSlot.Main

    fun measure(slot: TooltipBubbleSlot, maxWidth: Int, maxHeight: Int): Placeable {
        // The width is clamped to the incoming maximum and to at least 0. For example, a request
        // of 900 against a maximum of 720 gives 720, and a negative request gives 0.
        val boundedMaxWidth = max(min(maxWidth, constraints.maxWidth), 0)
        val boundedMinWidth = if (fixedWidth) {
            boundedMaxWidth
        } else {
            min(minWidthPx, boundedMaxWidth)
        }
        // Set on every call. Since the last call always produces the returned placeable, finalSlot
        // names the slot that is actually laid out.
        finalSlot = slot
        // The slot already on screen uses the placed content; any other slot is only probed.
        val content = if (slot == placedSlotValue(placedSlot)) placedContent else probeContent
        // Only the first root node is measured, so the slot content must emit at least one layout.
        return scope.subcompose(slot, content).first().measure(
            Constraints(
                minWidth = max(boundedMinWidth, 0),
                maxWidth = boundedMaxWidth,
                minHeight = 0,
                maxHeight = maxHeight,
            )
        )
    }

    val maxHeight = constraints.maxHeight
    val anchor = layoutState?.anchorBounds
    val viewport = layoutState?.viewport ?: IntSize.Zero
    val placeable = if (
        layoutState == null ||
        anchor == null ||
        viewport == IntSize.Zero
    ) {
        // No anchor bounds or viewport are known yet. The bubble measures at the style maximum
        // plus both horizontal insets; for example, 300 + 12 + 12 = 324 px.
        measure(
            slot = TooltipBubbleSlot.Main,
            maxWidth = maxWidthPx + metrics.insetLeft + metrics.insetRight,
            maxHeight = maxHeight,
        )
    } else {
        var measured: Placeable? = null
        val spacing = layoutState.anchorSpacing(anchor)
        // The placement is resolved to a concrete side using the layout direction.
        var initialSide = layoutState.position.toTooltipSide(scope.layoutDirection)
        var fallbackSide: TooltipSide? = null

        // A side placement that does not fit falls back to above the anchor.
        if (initialSide == TooltipSide.Left || initialSide == TooltipSide.Right) {
            val horizontalMaxWidth = tooltipMaxWindowWidth(
                side = initialSide,
                anchor = anchor,
                viewport = viewport,
                metrics = metrics,
                styleMaxWidth = maxWidthPx,
                spacing = spacing,
            )
            val probe = measure(TooltipBubbleSlot.Main, horizontalMaxWidth, maxHeight)
            // The fall-back check uses the height measured at the side width. When the side fits,
            // that probe becomes the result and no second measure runs.
            if (tooltipSideFallsBackToVertical(anchor, viewport, metrics, probe.height)) {
                initialSide = TooltipSide.Above
                fallbackSide = TooltipSide.Above
            } else {
                measured = probe
            }
        }

        // Written on every pass, so the provider sees null again once a side placement fits.
        layoutState.fallbackSide = fallbackSide
        if (measured == null) {
            val maxWidth = tooltipMaxWindowWidth(
                side = initialSide,
                anchor = anchor,
                viewport = viewport,
                metrics = metrics,
                styleMaxWidth = maxWidthPx,
                spacing = spacing,
            )
            // A separate Fallback key keeps the Above measurement apart from the Main probe taken
            // earlier in this same pass.
            val slot = if (fallbackSide != null) {
                TooltipBubbleSlot.Fallback
            } else {
                TooltipBubbleSlot.Main
            }
            measured = measure(slot, maxWidth, maxHeight)
            // The second component is treated as a height cap for the chosen side. For example, a
            // measured height of 500 with a cap of 380 triggers a Shrunk remeasure at 380, while a
            // cap of 600 or null keeps the first result.
            val shrunkHeight = tooltipVerticalSide(
                preferred = initialSide,
                anchor = anchor,
                viewport = viewport,
                windowHeight = measured.height,
                spacing = spacing,
            ).second
            if (shrunkHeight != null && shrunkHeight < measured.height) {
                measured = measure(
                    slot = TooltipBubbleSlot.Shrunk,
                    maxWidth = maxWidth,
                    maxHeight = max(shrunkHeight, 0),
                )
            }
        }
        // Not null here, because both the fitting side probe and the block above assign it.
        measured!!
    }
    // Written only on change, to avoid a state write, and the remeasure it triggers, on every
    // pass.
    if (placedSlotValue(placedSlot) != finalSlot) {
        setPlacedSlot(placedSlot, finalSlot)
    }
    // Placed at the origin. The popup's position provider decides where the bubble sits on screen.
    return scope.layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

// Excerpt: this part of the Tooltip file holds the tooltip's content wrapper and the icon tooltip.
// Members used here that are declared in other parts of the file:
//   internal fun IconTooltipContent(dismissText: String?, colors: TooltipColors, state: TooltipState?, onDismissClick: (() -> Unit)?, icon: Painter, title: String?, text: String)
//   fun TooltipCloseIcon(color: Color, onClick: () -> Unit, modifier: Modifier)
//   fun TooltipScope.TooltipBubble(...)

@Composable
internal fun TooltipContent(
    isClosable: Boolean,
    colors: TooltipColors,
    state: TooltipState?,
    onDismissClick: (() -> Unit)?,
    content: @Composable () -> Unit
) {
    // A closable tooltip gets a wider end margin, which leaves room for the close icon beside the
    // text.
    val closeIconEndMargin = if (isClosable) {
        TooltipDefaults.closeIconContentMarginEnd
    } else {
        TooltipDefaults.contentMargin
    }

    // Closable content is start-aligned, with the icon at the centre end. Otherwise the content is
    // centred.
    Box(contentAlignment = if (isClosable) Alignment.CenterStart else Alignment.Center) {
        Box(
            modifier = Modifier
                .padding(
                    start = TooltipDefaults.contentMargin,
                    top = TooltipDefaults.contentMargin,
                    end = closeIconEndMargin,
                    bottom = TooltipDefaults.contentMargin
                )
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) {
            CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
                content()
            }
        }

        if (isClosable) {
            // Dismisses the state first and then notifies the caller. It is rebuilt only when
            // either changes.
            val handleDismiss = remember<() -> Unit>(state, onDismissClick) {
                {
                    state?.dismiss()
                    onDismissClick?.invoke()
                }
            }
            TooltipCloseIcon(
                color = colors.contentColor,
                onClick = handleDismiss,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = TooltipDefaults.contentMargin)
            )
        }
    }
}

@Composable
fun TooltipScope.IconTooltip(
    text: String,
    icon: Painter,

    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    colors: TooltipColors = TooltipDefaults.tooltipColors(TooltipStyle.Icon),
    maxWidth: Dp = TooltipDefaults.maxWidth,
    onDismissClick: (() -> Unit)? = null,
) {
    // Present only in the library scope. Otherwise the dismiss button just invokes onDismissClick.
    val state = (this as? CouiTooltipScopeImpl)?.state

    // Uses the general default max width, not a width specific to the Icon style.
    TooltipBubble(
        modifier = modifier,
        style = TooltipStyle.Icon,
        containerColor = colors.containerColor,
        maxWidth = maxWidth,
    ) {
        IconTooltipContent(
            dismissText = dismissText,
            colors = colors,
            state = state,
            onDismissClick = onDismissClick,
            icon = icon,
            title = title,
            text = text
        )
    }
}

// Content of an icon tooltip: a scrollable area holding the icon next to the title and body,
// followed by a dismiss button.
@Composable
private fun IconTooltipContent(
    icon: Painter,
    title: String?,
    text: String,
    dismissText: String?,
    onDismissClick: (() -> Unit)? = null,
    colors: TooltipColors,
    state: TooltipState? = null
) {
    // weight with fill = false lets the scroll area shrink under a height cap, such as a Shrunk
    // measure, while the dismiss button below keeps its space.
    Column (
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ){
        val scrollState = rememberScrollState()
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .padding(top = 12.dp)
                .tooltipFadingEdges(scrollState)
                .verticalScroll(scrollState)
        ){
            // The icon and the text column are siblings in one Box. The 62 dp start padding keeps
            // the text clear of the icon, which is placed at 12 dp from the start.
            Box(
                modifier = Modifier
            ){
                Image(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 12.dp, top = 2.dp)
                        .size(TooltipDefaults.iconSize)
                        .clip(RoundedCornerShape(TooltipDefaults.mediaCornerRadius)),
                    contentScale = ContentScale.Fit
                )
                Column(
                    modifier = Modifier.padding(start = 62.dp, end = 16.dp)
                ) {
                    TooltipTitleAndBody(
                        title = title,
                        text = text,
                        colors = colors
                    )
                }
            }
        }

        val actionColor = colors.actionColor
        // Same order as the close icon: the state is dismissed first, then the caller's callback
        // runs.
        val onDismiss = remember<() -> Unit>(state, onDismissClick) {
            {
                state?.dismiss()
                onDismissClick?.invoke()
            }
        }
        // The 50 dp start margin keeps a long button label from running under the icon column's
        // edge.
        TooltipDismissButton(
            dismissText,
            actionColor,
            50.dp,
            onDismiss
        )
    }
}

/**
 * Image tooltip whose media is the given [image], cropped to fill the media area.
 */
@Composable
fun TooltipScope.ImageTooltip(
    text: String,
    image: Painter,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    imageWithEdges: Boolean = true,
    colors: TooltipColors = TooltipDefaults.tooltipColors(style = TooltipStyle.Image),
    maxWidth: Dp = TooltipDefaults.imageMaxWidth,
    onDismissClick: (() -> Unit)? = null
) {
    // Delegates to the media overload, with the image cropped to fill the media box.
    ImageTooltip(
        text = text,
        modifier = modifier,
        title = title,
        dismissText = dismissText,
        imageWithEdges = imageWithEdges,
        colors = colors,
        maxWidth = maxWidth,
        onDismissClick = onDismissClick
    ) {
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Image tooltip with custom [media] content, shown in a bubble of [TooltipStyle.Image] style.
 */
@Composable
fun TooltipScope.ImageTooltip(
    text: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissText: String? = null,
    imageWithEdges: Boolean = true,
    colors: TooltipColors = TooltipDefaults.tooltipColors(style = TooltipStyle.Image),
    maxWidth: Dp = TooltipDefaults.imageMaxWidth,
    onDismissClick: (() -> Unit)? = null,
    media: @Composable BoxScope.() -> Unit
) {
    // Present only in the library scope. Otherwise the button only invokes onDismissClick.
    val state = (this as? CouiTooltipScopeImpl)?.state
    TooltipBubble(
        modifier = modifier,
        style = TooltipStyle.Image,
        containerColor = colors.containerColor,
        maxWidth = maxWidth
    ) {
        Column {
            // With imageWithEdges the media spans the full bubble width. Otherwise it is inset by
            // 12 dp on every side.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (imageWithEdges) Modifier else Modifier.padding(horizontal = 12.dp, vertical = 12.dp)),
                contentAlignment = Alignment.TopStart
            ) {
                media()
                // 渐变遮罩，把文字从图片上衬出来
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent, // 上面完全透明，不遮挡图像头部
                                1f to Color.Black.copy(alpha = 0.6f) // 只在底部压黑
                            )
                        )
                )

                // The text is drawn over the media. Vertical padding is 10 dp with a title and 9
                // dp without one.
                Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = if (title != null) 10.dp else 9.dp)) {
                    if (title != null) {
                        Text(
                            text = title,
                            color = colors.titleColor,
                            fontWeight = FontWeight.Medium,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Vertical padding of 3 dp on each side gives a 6 dp gap between title and
                        // body.
                        Spacer(modifier = Modifier.padding(vertical = 3.dp))
                    }
                    Text(
                        text = text,
                        color = colors.contentColor,
                        fontSize = 13.sp
                    )
                }
            }

            // No button and no spacer are added when dismissText is null, so the media section
            // ends the bubble.
            if (dismissText != null) {
                TooltipButton(
                    text = dismissText,
                    onClick = {
                        state?.dismiss()
                        onDismissClick?.invoke()
                    },
                    isRichTooltip = false,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    textColor = colors.contentColor,
                    isBold = false
                )
            }
        }
    }
}

/**
 * Text button of the image tooltip; a rich tooltip uses the button text style, the others the body
 * style.
 */
@Composable
private fun TooltipButton(
    text: String,
    onClick: () -> Unit,
    isRichTooltip: Boolean,
    modifier: Modifier = Modifier,
    textColor: Color,
    isBold: Boolean,
) {
    // Clipping before clickable bounds the ripple to the pill shape. The padding after clickable
    // lies inside the touch area. A null fontWeight keeps the style's own weight.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(TooltipDefaults.dismissButtonPadding),
        color = textColor,
        fontWeight = if (isBold) FontWeight.Bold else null,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = if (isRichTooltip) COUITheme.textStyles.buttonM else COUITheme.textStyles.bodyS,
    )
}

@Composable
internal fun ColumnScope.TooltipTitleAndBody(
    title: String?,
    text: String,
    colors: TooltipColors,
) {
    // The title is optional. The body text is always drawn.
    if (title != null) {
        Text(
            text = title,
            color = colors.titleColor,
            style = COUITheme.textStyles.headlineXS,
        )
    }

    Text(
        text = text,
        color = colors.contentColor,
        style = COUITheme.textStyles.bodyS,
    )
}

@Composable
internal fun ColumnScope.TooltipDismissButton(
    text: String?,
    color: Color,
    startMargin: Dp,
    onClick: () -> Unit,
) {
    // The padding before clip and clickable acts as an outer margin, and the padding after them
    // enlarges the touch area. Without text, a spacer keeps the bubble's bottom margin.
    if (text != null) {
        Text(
            text = text,
            modifier =
                Modifier
                    .align(Alignment.End)
                    .padding(start = startMargin, top = 2.dp, end = 4.dp, bottom = 10.dp)
                    .clip(CircleShape)
                    .clickable(
                        role = Role.Button,
                        onClick = onClick,
                    )
                    .padding(TooltipDefaults.dismissButtonPadding),
            color = color,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonM,
        )
    } else {
        Spacer(modifier = Modifier.height(TooltipDefaults.contentMargin))
    }
}

@Composable
private fun TooltipCloseIcon(
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val originalViewConfiguration = LocalViewConfiguration.current
    // Uses the current locale at composition, so the description follows locale changes that
    // recompose.
    val closeDescription = tooltipCloseDescription(Locale.current)
    // Enlarges the minimum touch target of the small close icon.
    val expandedTouchTargetViewConfiguration =
        remember(originalViewConfiguration) {
            // Wraps the ambient configuration and replaces only its minimum touch target. Provided
            // below, it lets the clickable accept touches outside the small canvas.
            ExpandedTouchTargetConfiguration(
                originalViewConfiguration,
                TooltipDefaults.closeIconTouchTarget,
            )
        }

    CompositionLocalProvider(LocalViewConfiguration provides expandedTouchTargetViewConfiguration) {
        // Clicks show no indication, and the null interaction source means no interactions are
        // recorded.
        Canvas(
            modifier =
                modifier
                    .size(TooltipDefaults.closeIconSize)
                    .semantics { contentDescription = closeDescription }
                    .clickable(
                        interactionSource = null,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    ),
        ) {
            // The cross path is laid out on an 18x18 grid.
            val scale = size.width / 18f
            // A circle filling the canvas at 30 % alpha sits behind the cross.
            drawCircle(color = color, alpha = 0.3f)
            // Parsed again on each draw, since the path is later transformed in place.
            val iconPath =
                addPathNodes(
                    TOOLTIP_CLOSE_CROSS_PATH,
                ).toPath()
            // In Compose's 4x4 matrix, indices 0 and 5 are the x and y scale. For example, a 48 px
            // canvas gives a scale of 48 / 18 ≈ 2.67.
            val scaleMatrix =
                Matrix().apply {
                    values[0] = scale
                    values[5] = scale
                }
            iconPath.transform(scaleMatrix)
            drawPath(path = iconPath, color = color)
        }
    }
}

// Localized description of the tooltip close button; unknown languages fall back to English.
fun tooltipCloseDescription(
    locale: Locale,
): String {
    // The language is lowercased and the region uppercased, so matching ignores the case the
    // locale supplies.
    val language = locale.language.lowercase()
    val region = locale.region.uppercase()
    // Some languages accept two codes, such as "in" alongside "id" and "tl" alongside "fil".
    // Spanish switches wording for the MX region.
    return when (language) {
        "zh" -> when {
            // Traditional script is chosen by region TW, HK or MO, or by an explicit Hant script.
            // Any other Chinese locale gets the simplified text.
            region == "TW" || region == "HK" || region == "MO" ||
                locale.script.equals("Hant", ignoreCase = true) -> "關閉提示"
            else -> "关闭提示"
        }
        "ja" -> "このヒントを閉じる"
        "ko" -> "이 팁을 닫습니다"
        "fr" -> "Fermer cette info-bulle"
        "de" -> "Diesen Tipp schließen"
        "es" -> if (region == "MX") "Cerrar esta sugerencia" else "Cerrar este consejo"
        "it" -> "Chiudi questo suggerimento"
        "pt" -> "Fechar dica"
        "ru" -> "Закрыть совет"
        "ar" -> "إغلاق هذا التلميح"
        "hi" -> "इस सुझाव को बंद करें"
        "bn" -> "এই টিপটি বন্ধ করুন"
        "nl" -> "Deze tip sluiten"
        "th" -> "ปิดเคล็ดลับนี้"
        "my" -> "ဤအကြံပြုချက်ကို ပိတ်ပါ"
        "km" -> "បិទគន្លឹះនេះ"
        "lo" -> "\u200b\u0e9b\u0eb4\u0e94\u200b\u0ec0\u0e84\u0eb1\u0e94\u200b\u0ea5\u0eb1\u0e9a\u200b\u0e99\u0eb5\u0ec9"
        "vi" -> "Đóng mẹo này"
        "id", "in" -> "Tutup kiat ini"
        "ms" -> "Tutup petua ini"
        "fil", "tl" -> "Isara ang tip na ito"
        "ne" -> "यो सुझाव बन्द गर्नुहोस्"
        "bo" -> "\u0f42\u0f66\u0f63\u0f0b\u0f60\u0f51\u0f7a\u0f56\u0f66\u0f0b\u0f41\u0f0b\u0f62\u0f92\u0fb1\u0f42"
        "ug" -> "ئەسكەرتمىنى ئېتىش"
        else -> TOOLTIP_CLOSE_DESCRIPTION_DEFAULT
    }
}

// =============================================================================
// 滚动渐隐效果扩展 (内部使用)
// =============================================================================

internal fun Modifier.tooltipFadingEdges(scrollState: ScrollState): Modifier =
    this
        .graphicsLayer {
            // Offscreen compositing makes the DstIn masks below blend only with this layer's own
            // pixels, not with whatever is drawn behind the tooltip.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            drawContent()
            val fetLength = TooltipDefaults.fadingEdgeLength.toPx()
            // A zero or negative fade length disables both edges.
            if (fetLength <= 0f) return@drawWithContent
            // Each edge grows with the distance left to scroll, up to the fade length. With a 24
            // px fade and scroll 10 the top fade is 10 px, and at scroll 40 it is capped at 24.
            // With max 100 and value 90, the bottom fade is 10 px.
            val scrollProgressToDpInternal = (scrollState.value / fetLength).coerceAtMost(1f)
            val scrollAvailableInternal =
                (scrollState.maxValue - scrollState.value) / fetLength
            val reachBottomInternal = scrollAvailableInternal.coerceAtMost(1f)

            val topFade = scrollProgressToDpInternal * fetLength
            val bottomFade = reachBottomInternal * fetLength

            if (topFade > 0f) {
                // DstIn keeps the content where the gradient is opaque, so the
                // transparent-to-black brush fades the top edge out.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startY = 0f,
                        endY = topFade
                    ),
                    size = Size(size.width, topFade),
                    blendMode = BlendMode.DstIn
                )
            }
            if (bottomFade > 0f) {
                // The gradient runs the other way here, fading the content out toward the bottom
                // edge whenever more content lies below.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - bottomFade,
                        endY = size.height
                    ),
                    size = Size(size.width, bottomFade),
                    topLeft = Offset(0f, size.height - bottomFade),
                    blendMode = BlendMode.DstIn
                )
            }
        }
