/*
 * Renders a list row whose content slides aside to reveal a strip of action buttons, optionally
 * with a trailing delete action and a fast-delete over-swipe. A custom pointer detector turns
 * horizontal drags into reveal offsets on SwipeActionItemState, and settle logic picks open,
 * closed or delete when the finger lifts. The Layout measures the content first and fits each
 * action to its height. It writes menu and item widths back into the state, then places actions
 * through slotStart and shifts the content by the reveal offset. drawBehind paints the action
 * backgrounds with the same slotStart geometry, and measurement indexes children by position, so
 * they must stay in the order actions, content, overlay.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.addLegacySquircleRect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Built on first access and shared by every item; its four paths are filled white with the
 * even-odd rule, and autoMirror flips it under right-to-left layout. It is the icon of the delete
 * action appended to the menu.
 */
private val SlideDeleteIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "SlideDelete",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true,
    ).apply {
        listOf(
            "M9,18.45a0.69,0.69 0,0 0,0.67 -0.72L9.45,10a0.7,0.7 0,1 0,-1.4 0l0.25,7.75A0.71,0.71 0,0 0,9 18.45Z",
            "M15,18.45a0.7,0.7 0,0 0,0.72 -0.68L16,10a0.69,0.69 0,0 0,-0.67 -0.72,0.71 0.71,0 0,0 -0.73,0.68l-0.25,7.75A0.7,0.7 0,0 0,15 18.45Z",
            "M12,18.45a0.7,0.7 0,0 0,0.7 -0.7V10a0.7,0.7 0,0 0,-1.4 0v7.75A0.7,0.7 0,0 0,12 18.45Z",
            "M20.25,4.3L15.51,4.3L15,2.67A2,2 0,0 0,13.07 1.3L10.94,1.3A2,2 0,0 0,9 2.67L8.5,4.3L3.75,4.3a0.7,0.7 0,0 0,0 1.4h0.59l0.89,15.12a2,2 0,0 0,2 1.88h9.55a2,2 0,0 0,2 -1.88L19.66,5.7h0.59a0.7,0.7 0,0 0,0 -1.4ZM10.37,3.11a0.6,0.6 0,0 1,0.57 -0.41h2.13a0.6,0.6 0,0 1,0.56 0.41L14,4.3L10,4.3ZM17.37,20.74a0.61,0.61 0,0 1,-0.6 0.56L7.23,21.3a0.6,0.6 0,0 1,-0.6 -0.56l-0.88,-15L18.26,5.74Z",
        ).forEach { pathData ->
            addPath(
                pathData = addPathNodes(pathData),
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(Color.White),
            )
        }
    }.build()
}

/**
 * Remembered without keys, so a call site keeps the same state across recompositions until it
 * leaves the composition.
 */
@Composable
public fun rememberSwipeActionItemState(): SwipeActionItemState = remember { SwipeActionItemState() }

private const val PICKUP_RATIO = 0.5f
private const val PICKUP_STEP = 4f / 7f
private const val PICKUP_STEP_PAST_MENU = 3f / 7f
private const val OVER_SLIDE_DAMPING = 0.4f
/**
 * Compared against the drag velocity in pixels per second after conversion to reveal space, where
 * positive means the finger was moving to open the menu.
 */
private const val FLING_VELOCITY = 1000f

private const val SLIDE_OUT_DURATION_MILLIS = 330
private const val COLLAPSE_DURATION_MILLIS = 400
private const val COLLAPSE_DELAY_MILLIS = 10L
private const val SHRINK_MAX_DURATION_MILLIS = 200

internal val DeleteEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
internal val SlideEase = CubicBezierEasing(0.133f, 0f, 0.3f, 1f)
/**
 * A damping ratio of 1 is critical damping, so settling to open or closed does not overshoot.
 */
internal val SettleSpring: SpringSpec<Float> = spring<Float>(dampingRatio = 1f, stiffness = 200f)

@Composable
public fun SwipeActionItem(
    actions: List<SwipeAction>,
    onActionClick: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    state: SwipeActionItemState = rememberSwipeActionItemState(),
    enabled: Boolean = true,
    onDelete: (() -> Unit)? = null,
    fastDeleteEnabled: Boolean = false,
    deleteContentDescription: String? = null,
    menuStyle: SwipeActionMenuStyle = SwipeActionMenuStyle.Rect,
    actionMinWidth: Dp = SwipeActionItemDefaults.actionMinWidth,
    colors: SwipeActionItemColors = SwipeActionItemDefaults.swipeActionItemColors(),
    textStyle: TextStyle = SwipeActionItemDefaults.textStyle(),
    content: @Composable () -> Unit,
) {
    // Runs the settle, close and delete coroutines; they are cancelled when the item leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The long-lived gesture and delete coroutines read these, so they always call the newest
    // callbacks without restarting pointerInput.
    val currentOnActionClick by rememberUpdatedState(onActionClick)
    val currentOnDelete by rememberUpdatedState(onDelete)
    val hasDelete = onDelete != null
    // Fast delete needs a delete callback; with onDelete null the flag is ignored.
    val fastDelete = fastDeleteEnabled && hasDelete

    // The delete action always goes last, so indices 0 until actions.size passed to onActionClick
    // match the caller's list, and isDeleteAction can test the final index.
    val menuActions =
        if (hasDelete) {
            actions + SwipeAction(contentDescription = deleteContentDescription, icon = SlideDeleteIcon)
        } else {
            actions
        }
    val actionColors =
        menuActions.map { action ->
            if (action.color != Color.Unspecified) action.color else colors.containerColor
        }
    // Per-action backgrounds are painted only when some action brings its own color; otherwise one
    // container-colored strip covers the menu.
    val hasOwnColors = menuActions.any { it.color != Color.Unspecified }
    val actionCount = menuActions.size
    // Written during measure and read during placement and drawing; reallocated when the action
    // count changes so every index stays in range.
    val slotWidths = remember(actionCount) { FloatArray(actionCount) }
    val roundRect = menuStyle == SwipeActionMenuStyle.RoundRect
    // Reused for every rounded background; drawRoundRectMirrored resets it before each shape.
    val actionPath = remember { Path() }

    // Ignored while a delete runs, so a second tap or swipe cannot start another; onDelete fires
    // only after runDeleteAnimation returns.
    val startDelete: (Boolean) -> Unit = { fast ->
        if (!state.isDeleting) {
            scope.launch {
                state.runDeleteAnimation(fast)
                currentOnDelete?.invoke()
            }
        }
    }

    val dragModifier =
        if (enabled && actionCount > 0) {
            // Keyed so the detector restarts when direction, fast-delete setting or action count
            // change; disabled items or items without actions get no detector.
            Modifier.pointerInput(state, isRtl, fastDelete, actionCount) {
                // Converts screen dx into reveal space: in left-to-right layout a leftward drag
                // (negative dx) becomes a positive reveal.
                val toReveal = if (isRtl) 1f else -1f
                // A drag starts only when nothing is deleting and the menu is already partly open
                // or the motion heads toward revealing; in LTR at offset 0, dx 12 gives -12, so
                // nothing starts. Undispatched launch runs stopAnimation at once, up to its first
                // suspension, before pickUp.
                detectSwipeGestures(
                    canStart = { dx -> !state.isDeleting && (state.revealOffset > 0f || dx * toReveal > 0f) },
                    onDragStart = { dx ->
                        scope.launch(start = CoroutineStart.UNDISPATCHED) { state.stopAnimation() }
                        state.pickUp(dx * toReveal, actionCount)
                    },
                    onDrag = { delta -> state.dragBy(delta * toReveal) },
                    onDragEnd = { velocity -> settle(state, velocity * toReveal, fastDelete, scope, startDelete, density) },
                    onDragCancel = { settleAfterCancel(state, scope) },
                )
            }
        } else {
            Modifier
        }

    // Only inside a card list is there a card item whose divider can be hidden.
    val cardItem = if (LocalCardListPosition.current != CardListPosition.None) LocalCardListItem.current else null
    if (cardItem != null) {
        // The divider stays hidden while the menu is open or deleting; the finally block restores
        // it when the effect is cancelled, as when the item leaves composition or the keys change.
        LaunchedEffect(cardItem, state) {
            try {
                snapshotFlow { state.isOpen || state.isDeleting }.collect { open -> cardItem.dividerSuppressed = open }
            } finally {
                cardItem.dividerSuppressed = false
            }
        }
    }

    val measurePolicy =
        remember(state, actionCount, slotWidths, roundRect) {
            // Indices 0 until actionCount are the action slots, actionCount is the content and
            // actionCount + 1 is the overlay.
            MeasurePolicy { measurables, constraints ->
                val contentPlaceable = measurables[actionCount].measure(constraints.copy(minHeight = 0))
                val width = contentPlaceable.width
                val height = contentPlaceable.height
                // Exact height but unbounded width, so each action takes its natural width, at
                // least actionMinWidth.
                val perAction = Constraints(minHeight = height, maxHeight = height)
                val actionPlaceables = List(actionCount) { i -> measurables[i].measure(perAction) }
                var menuWidth = 0f
                actionPlaceables.forEachIndexed { i, p ->
                    slotWidths[i] = p.width.toFloat()
                    menuWidth += p.width.toFloat()
                }
                val startMargin = if (roundRect) SwipeActionItemDefaults.roundRectStartMargin.roundToPx() else 0
                val actionGap = if (roundRect) SwipeActionItemDefaults.roundRectActionGap.roundToPx() else 0
                // Rounded style adds outer margins and the gaps between pills to the menu width;
                // three actions add startMargin + 2 * actionGap + endMargin.
                if (roundRect && actionCount > 0) {
                    val endMargin = SwipeActionItemDefaults.roundRectEndMargin.roundToPx()
                    menuWidth += (startMargin + (actionCount - 1) * actionGap + endMargin).toFloat()
                }
                // settle reads menuWidth to pick its targets and drawBehind reads it to size the
                // backgrounds.
                state.menuWidth = menuWidth
                state.itemWidth = width.toFloat()
                // Covers the content; takes the tap that closes an open menu.
                val overlayPlaceable = measurables[actionCount + 1].measure(Constraints.fixed(width, height))

                // The measured height is scaled down, e.g. 120 at a fraction of 0.25 reports 30,
                // then clamped to the parent's constraints.
                val collapse = state.heightFraction
                val outHeight = constraints.constrainHeight((height * collapse).roundToInt())

                // revealOffset is read inside the placement block, so a change re-runs placement
                // without re-measuring.
                layout(width, outHeight) {
                    val offset = state.revealOffset
                    actionPlaceables.forEachIndexed { i, p ->
                        val x = startMargin + i * actionGap + slotStart(i, actionCount, slotWidths, offset, width.toFloat(), menuWidth, state, !roundRect)
                        p.placeRelative(x.roundToInt(), 0)
                    }
                    // Content and overlay move together, so the overlay always covers exactly the
                    // content.
                    contentPlaceable.placeRelative(-offset.roundToInt(), 0)
                    overlayPlaceable.placeRelative(-offset.roundToInt(), 0)
                }
            }
        }

    Layout(
        measurePolicy = measurePolicy,
        modifier =
            modifier
                .clipToBounds()
                .then(dragModifier)
                .drawBehind {
                    val offset = state.revealOffset
                    // Nothing is painted while closed or without actions.
                    if (offset <= 0f || actionCount == 0) return@drawBehind
                    val width = size.width
                    val menuWidth = state.menuWidth
                    if (roundRect) {
                        val startMargin = SwipeActionItemDefaults.roundRectStartMargin.roundToPx().toFloat()
                        val actionGap = SwipeActionItemDefaults.roundRectActionGap.roundToPx().toFloat()
                        // Capped at half the height so corners never exceed a pill shape.
                        val cornerRadius = min(
                            size.height / 2,
                            SwipeActionItemDefaults.roundRectCornerRadius.roundToPx().toFloat(),
                        )
                        // While deleting with only the shared color, the separate pills merge into
                        // one shape across the revealed area, short of the end margin.
                        if (state.isDeleting && !hasOwnColors) {
                            val left = width - offset + startMargin
                            val right = width - SwipeActionItemDefaults.roundRectEndMargin.roundToPx()
                            drawRoundRectMirrored(actionPath, colors.containerColor, left, right, cornerRadius, isRtl)
                        } else {
                            // Each pill uses the same x as its placed action, so background and
                            // label line up.
                            for (i in 0 until actionCount) {
                                val start =
                                    startMargin + i * actionGap +
                                        slotStart(i, actionCount, slotWidths, offset, width, menuWidth, state, false)
                                drawRoundRectMirrored(actionPath, actionColors[i], start, start + slotWidths[i], cornerRadius, isRtl)
                            }
                        }
                        return@drawBehind
                    }
                    // The whole revealed area is filled first, so gaps and over-slide have color
                    // even when actions bring their own.
                    drawRectMirrored(colors.containerColor, width - offset, width, isRtl)
                    if (hasOwnColors) {
                        // While deleting, extra is zero and backgrounds keep to the slot bounds.
                        val extra = if (!state.isDeleting) (offset - menuWidth).coerceAtLeast(0f) else 0f
                        // With width 400, two 100-wide actions and offset 260, extra is 60 and gap
                        // 20; slots start at 160 and 280, so action 0 paints 140 to 270 and action
                        // 1 paints 270 to 400 with no seam.
                        val gap = (extra / (actionCount + 1f)).roundToInt().toFloat()
                        for (i in 0 until actionCount) {
                            val start = slotStart(i, actionCount, slotWidths, offset, width, menuWidth, state, true)
                            val end = start + slotWidths[i]
                            // The first of several actions reaches a full gap back to the strip
                            // edge and the last runs to the item edge; the rest take half of each
                            // neighbouring gap.
                            val left = if (i == 0 && actionCount > 1) start - gap else start - gap / 2f
                            val right = if (i == actionCount - 1) width else end + gap / 2f
                            drawRectMirrored(actionColors[i], left, right, isRtl)
                        }
                    }
                },
        content = {
            menuActions.forEachIndexed { i, action ->
                val isDeleteAction = hasDelete && i == actionCount - 1
                SwipeActionSlot(
                    action = action,
                    minWidth = actionMinWidth,
                    contentColor = colors.contentColor,
                    textStyle = textStyle,
                    onClick = {
                        if (!state.isDeleting) {
                            if (isDeleteAction) startDelete(false) else currentOnActionClick(i)
                        }
                    },
                )
            }
            Box(propagateMinConstraints = true, contentAlignment = Alignment.TopStart) {
                content()
            }
            if (state.isOpen && !state.isDeleting) {
                val interactionSource = remember { MutableInteractionSource() }
                Box(Modifier.clickable(interactionSource = interactionSource, indication = null, onClick = { scope.launch { state.close() } }))
            } else {
                Box(Modifier) // keeps the overlay slot measurable while closed
            }
        },
    )
}

/**
 * One tappable action cell, at least minWidth wide, with icon stacked over label and centered; the
 * content description also serves as the accessibility click label, and presses show no
 * indication.
 */
@Composable
private fun SwipeActionSlot(
    action: SwipeAction,
    minWidth: Dp,
    contentColor: Color,
    textStyle: TextStyle,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .defaultMinSize(minWidth = minWidth)
                .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = onClick, onClickLabel = action.contentDescription)
                .padding(horizontal = SwipeActionItemDefaults.actionTextPadding),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            action.icon?.let { Icon(it, action.contentDescription, tint = contentColor) }
            // Labels stay on one line and clip instead of ellipsizing.
            action.label?.let { Text(it, color = contentColor, overflow = TextOverflow.Clip, maxLines = 1, style = textStyle) }
        }
    }
}

/**
 * Returns the start x of action i, measured from the item's logical start edge: the widths of
 * earlier actions plus a base chosen by delete state and style.
 */
private fun slotStart(
    i: Int,
    count: Int,
    widths: FloatArray,
    offset: Float,
    width: Float,
    menuWidth: Float,
    state: SwipeActionItemState,
    extend: Boolean,
): Float {
    var natural = 0f
    for (k in 0 until i) natural += widths[k]
    val slot = i + 1
    // Keep each slot's share of the fast-delete tail as it shrinks (narrow, then extend with the reveal).
    val fastAnchor = state.fastDeleteUpOffset
    val base =
        when {
            // With width 400, menuWidth 200, two actions and anchor 290, slot 1 has shift 30 and
            // tail 110, so its base is 140 at offset 290 and grows linearly to 170 at offset 400.
            state.isDeleting && fastAnchor >= 0f -> {
                val anchorShift = slot * (fastAnchor - menuWidth) / (count + 1f)
                // Clamped to 1 so an anchor at or past the width cannot divide by zero.
                val tail = (width - fastAnchor).coerceAtLeast(1f)
                width - fastAnchor + anchorShift + (offset - fastAnchor) * anchorShift / tail
            }
            // Without an anchor, deleting holds the slots at their fully open position once offset
            // passes menuWidth instead of spreading them.
            state.isDeleting -> width - min(offset, menuWidth)
            // Over-slide is split into count + 1 equal gaps: width 400, menuWidth 200, two
            // actions, offset 260 give bases 160 and 180, so with widths 100 the second action
            // starts at 280.
            extend -> width - offset + slot * (offset - menuWidth).coerceAtLeast(0f) / (count + 1f)
            else -> width - offset
        }
    return base + natural
}

/**
 * left and right are distances from the logical start edge and are mirrored across the width in
 * RTL, e.g. width 400, 300 to 400 draws at 0 to 100; empty or inverted spans draw nothing.
 */
private fun DrawScope.drawRectMirrored(
    color: Color,
    left: Float,
    right: Float,
    isRtl: Boolean,
) {
    val drawLeft = if (isRtl) size.width - right else left
    val drawRight = if (isRtl) size.width - left else right
    if (drawRight <= drawLeft) return
    drawRect(color, topLeft = Offset(drawLeft, 0f), size = Size(drawRight - drawLeft, size.height))
}

/**
 * Same mirroring, then fills a squircle-cornered rectangle through the shared path, which is reset
 * first so earlier shapes do not accumulate.
 */
private fun DrawScope.drawRoundRectMirrored(
    path: Path,
    color: Color,
    left: Float,
    right: Float,
    cornerRadius: Float,
    isRtl: Boolean,
) {
    val drawLeft = if (isRtl) size.width - right else left
    val drawRight = if (isRtl) size.width - left else right
    if (drawRight <= drawLeft) return

    path.reset()
    path.addLegacySquircleRect(drawRight - drawLeft, size.height, cornerRadius, drawLeft)

    drawPath(path, color)
}

/** Waits for the touch slop without consuming; starts a horizontal drag only if nothing else consumed the pointer first. */
private suspend fun PointerInputScope.detectSwipeGestures(
    canStart: (dx: Float) -> Boolean,
    onDragStart: (dx: Float) -> Unit,
    onDrag: (deltaX: Float) -> Unit,
    onDragEnd: (velocityX: Float) -> Unit,
    onDragCancel: () -> Unit,
) {
    awaitEachGesture {
        // requireUnconsumed is false so a press a child already consumed still gets tracked.
        val down = awaitFirstDown(requireUnconsumed = false)
        val slop = viewConfiguration.touchSlop
        // Movement is accumulated from the down so slop is judged on total displacement.
        var total = Offset.Zero
        var event = awaitPointerEvent()
        while (true) {
            // The gesture ends if the tracked pointer disappears, lifts or was consumed by another
            // handler.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
            if (!change.pressed || change.isConsumed) return@awaitEachGesture
            total += change.positionChange()
            val x = total.x
            val y = total.y
            val ax = abs(x)
            val ay = abs(y)
            // Horizontal motion must pass slop and exceed twice the vertical; with slop 8 and x
            // 20, y 9 starts a drag (10 > 9) and y 11 does not.
            if (ax > slop && ax * 0.5f > ay) {
                // A refused direction abandons the rest of this press.
                if (!canStart(x)) return@awaitEachGesture
                val velocityTracker = VelocityTracker()
                // Seeding with this change lets the final velocity include the motion that crossed
                // slop.
                velocityTracker.addPointerInputChange(change)
                change.consume()
                onDragStart(x)
                // Only movement past slop is applied: x 20 with slop 8 drags by 12, so content
                // does not jump by the slop.
                onDrag(x - sign(x) * slop)
                val drag = horizontalDrag(change.id) { event ->
                    velocityTracker.addPointerInputChange(event)
                    onDrag(event.positionChange().x)
                    event.consume()
                }
                // horizontalDrag returns false when another detector consumed the drag, mapped to
                // onDragCancel; a normal lift reports the tracked velocity.
                if (drag) onDragEnd(velocityTracker.calculateVelocity().x) else onDragCancel()
                return@awaitEachGesture
            }
            // Vertical motion past slop leaves the gesture to others, such as a scrolling parent.
            if (ay > slop) return@awaitEachGesture
            // Waiting for the Final pass of this event exposes consumption by handlers that run
            // later in dispatch before the next event is read.
            awaitPointerEvent(PointerEventPass.Final)
            if (change.isConsumed) return@awaitEachGesture
            event = awaitPointerEvent()
        }
    }
}

/**
 * Picks the outcome on lift; velocity is already in reveal space, so positive means opening.
 */
private fun settle(
    state: SwipeActionItemState,
    velocity: Float,
    fastDelete: Boolean,
    scope: CoroutineScope,
    startDelete: (fast: Boolean) -> Unit,
    density: Float,
) {
    // A delete already in progress keeps control of the offset.
    if (state.isDeleting) return
    val offset = state.revealOffset
    val menuWidth = state.menuWidth
    if (fastDelete) {
        // The dp defaults become pixels by multiplying by density.
        val overSlide = SwipeActionItemDefaults.fastDeleteOverSlide.value * density
        val quickSlop = SwipeActionItemDefaults.fastDeleteQuickSlop.value * density
        // Fast delete fires on a fast opening fling past menuWidth plus quickSlop, or on any
        // release past menuWidth plus overSlide.
        if ((velocity > FLING_VELOCITY && offset > menuWidth + quickSlop) || offset > menuWidth + overSlide) {
            startDelete(true)
            return
        }
    }
    // With fast delete on, flings do not snap and only the halfway rule applies: with menuWidth
    // 200, offset 120 opens (120 - 100 > 0) and offset 90 closes.
    val target = when {
        velocity > FLING_VELOCITY && !fastDelete -> menuWidth
        velocity < -FLING_VELOCITY && !fastDelete -> 0f
        offset - menuWidth * 0.5f > 0f -> menuWidth
        else -> 0f
    }
    scope.launch { state.animateRevealTo(target, SettleSpring) }
}

/**
 * A cancelled drag ignores velocity, uses the same halfway rule and moves with scrollRevealTo
 * rather than the settle spring.
 */
private fun settleAfterCancel(
    state: SwipeActionItemState,
    scope: CoroutineScope,
) {
    if (state.isDeleting) return
    val target = if (state.revealOffset - state.menuWidth * 0.5f > 0f) state.menuWidth else 0f
    scope.launch { state.scrollRevealTo(target) }
}
