/*
 * Renders snackbars and notification cards in Compose and stacks them in a host with
 * swipe-to-dismiss. SnackbarHost places each entry of SnackbarHostState.currentSnackbars in a
 * bottom-anchored, reversed LazyColumn. It wraps each entry in a draggable Box whose horizontal
 * offset lives in a per-entry Animatable, then hands its SnackbarData to the content slot, which
 * is Snackbar by default. Snackbar measures its icon, message, action and dismiss slots with a
 * custom Layout and switches to two rows, with a different corner radius, when message and action
 * do not fit on one line. NotificationSnackbar is a card that tracks its own upward or sideways
 * drag and calls onDismiss after sliding out; its SnackbarData overload maps the data onto it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.AccessibilityManager
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.close
import io.github.dortalor.coui.kmp.icon.basic.searchCleanup
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.layerOverflow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sign
import androidx.compose.ui.Modifier as ComposeModifier

/**
 * Pixels per millisecond for the slide-out tweens: the duration is the remaining distance divided
 * by this, so 350px of travel takes 200ms.
 */
private const val NOTIFICATION_SLIDING_SPEED = 1.75f

internal val SnackbarActionEndMargin = 4.dp

internal val SnackbarVerticalTopMargin = 12.dp

internal val SnackbarVerticalActionSpacing = 10.dp

internal val SnackbarVerticalActionBottomMargin = 9.dp

private val SnackbarItemVerticalMargin = 4.dp

private val SnackbarShadowRadius = 26.dp

private val SnackbarShadowOffsetY = 4.dp

/**
 * How far the shadow reaches beyond the card: 26dp × 1.16 = 30.16dp.
 */
private val SnackbarShadowExtent = SnackbarShadowRadius * 1.16f

/**
 * Top padding the host needs so the topmost card's shadow is not cut off: the shadow extent less
 * the 4dp downward shadow offset and the 4dp item margin each card already has, 30.16 − 4 − 4 =
 * 22.16dp.
 */
val SnackbarHostShadowClearance: Dp =
    SnackbarShadowExtent - SnackbarShadowOffsetY - SnackbarItemVerticalMargin

private val SnackbarShadowLight = Shadow(
    radius = SnackbarShadowRadius,
    color = Color.Black,
    offset = DpOffset(0.dp, SnackbarShadowOffsetY),
    alpha = 0.14f,
)

/**
 * Dark themes use the same radius and offset as SnackbarShadowLight, with a stronger alpha of 0.4
 * instead of 0.14.
 */
private val SnackbarShadowDark = Shadow(
    radius = SnackbarShadowRadius,
    color = Color.Black,
    offset = DpOffset(0.dp, SnackbarShadowOffsetY),
    alpha = 0.4f,
)

/**
 * Derived from the light shadow only; the dark one differs just in alpha, so both share radius and
 * offset.
 */
internal val SnackbarShadowOverflow = run {
    SnackbarShadowLight.layerOverflow()
}

internal val SnackbarIconVerticalMargin = 16.dp

internal val SnackbarIconSpacing = 16.dp

internal val SnackbarActionSpacing = 16.dp

private val SnackbarActionPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

/**
 * A damping ratio of 1 is critically damped, so show and dismiss motions settle without overshoot;
 * the dismiss springs are stiffer, so they finish faster than the show springs.
 */
internal val SnackbarShowAnimationSpec: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 438.65f)

internal val SnackbarDismissAnimationSpec: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 631.65f)

/**
 * The scale variants keep animating until within 0.001 of the target, a tighter stop than the
 * Float default, which suits scale values in the 0 to 1 range.
 */
internal val SnackbarShowScaleSpec: SpringSpec<Float> =
    spring(dampingRatio = 1f, stiffness = 438.65f, visibilityThreshold = 0.001f)

internal val SnackbarDismissScaleSpec: SpringSpec<Float> =
    spring(dampingRatio = 1f, stiffness = 631.65f, visibilityThreshold = 0.001f)

private val NotificationContentEndMargin = 8.dp

internal val NotificationSideMargin = 16.dp

/**
 * Easing for the slide-out tweens in NotificationSnackbar.
 */
internal val NotificationMoveEase = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * Returns a dragged card to offset 0 when a release passes no dismiss threshold, in both
 * SnackbarHost and NotificationSnackbar.
 */
internal val NotificationSpringBack = spring<Float>(
    dampingRatio = 1f,
    stiffness = 322.27f,
)

/**
 * Converts this [SnackbarDuration] to milliseconds. When [accessibilityManager] is null, the
 * duration is converted to milliseconds without the recommended timeout from
 * [AccessibilityManager.calculateRecommendedTimeoutMillis].
 *
 * @param hasAction true if the snackbar has an action.
 * @param accessibilityManager manager that allows accessibility services
 *   to be queried for the recommended timeout for snackbars that have action
 *   Composables. Will be null if the accessibility service is not enabled.
 * @return the duration as milliseconds.
 */
fun SnackbarDuration.toMillis(hasAction: Boolean, accessibilityManager: AccessibilityManager?
): Long =
    when (this) {
        // Indefinite maps to Long.MAX_VALUE. The trailing let passes every duration to the
        // accessibility manager's recommended timeout, with containsControls taken from hasAction,
        // and keeps the raw value only when the manager is null; so Short gives 4000 without a
        // manager.
        SnackbarDuration.Indefinite -> Long.MAX_VALUE
        SnackbarDuration.Long -> 10000L
        SnackbarDuration.Short -> 4000L
        is SnackbarDuration.Custom -> this.durationMillis
    }.toLong()
        .let { duration ->
            accessibilityManager?.calculateRecommendedTimeoutMillis(
                originalTimeoutMillis = duration,
                containsIcons = true,
                containsText = true,
                containsControls = hasAction
            ) ?: duration
        }
/**
 * A layout which shows the Snackbar provided in the [content] lambda.
 *
 * This component provides the necessary padding and shows every entry of
 * [SnackbarHostState.currentSnackbars] with [content].
 *
 * @param state [SnackbarHostState] which controls the Snackbars this [SnackbarHost] shows.
 * @param modifier optional [ComposeModifier] for this [SnackbarHost].
 * @param canSwipeToDismiss Whether the snackbars can be swiped away.
 * @param content composable used to show a [Snackbar].
 */
@Composable
fun SnackbarHost(
    state: SnackbarHostState,
    modifier: ComposeModifier = ComposeModifier,
    canSwipeToDismiss: Boolean = true,
    content: @Composable (SnackbarData) -> Unit = { Snackbar(it) },
) {
    // Bottom-centre alignment keeps the list anchored to the host's bottom edge whatever height
    // the host is given.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomCenter,
    ) {
        // reverseLayout puts the first entry of currentSnackbars at the bottom, with later entries
        // stacked above it; the 22.16dp top padding leaves room for the top card's shadow, and the
        // 28dp bottom padding lifts the stack off the edge.
        LazyColumn(
            contentPadding = PaddingValues(
                start = 0.dp,
                top = SnackbarHostShadowClearance,
                end = 0.dp,
                bottom = 28.dp
            ),
            verticalArrangement = Arrangement.Top,
            reverseLayout = true,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Keying by entry.id keeps each card's remembered offset and touch state attached to
            // its own entry when others are added or removed around it.
            itemsIndexed(
                items = state.currentSnackbars,
                key = { _, entry -> entry.id },
            ) { _, entry ->
                val currentEntry by rememberUpdatedState(entry)
                // Drag callbacks are not suspending, so offset updates and the slide-out are
                // launched in this composition-bound scope.
                val scope = rememberCoroutineScope()
                // Horizontal drag offset in pixels: drags snap it, and the release effect animates
                // it back to 0 or out to plus or minus the window width.
                val offsetX = remember { Animatable(0f) }
                // Set once a card starts sliding out; after that it ignores further drags and the
                // release effect returns early. The state object itself, not its value, is handed
                // to the auto-dismiss action.
                val swipedAwayState = remember { mutableStateOf(false) }
                var swipedAway by swipedAwayState
                // Read through state so the release effect, which keys only on isTouched, still
                // sees the current window width.
                val currentWindowWidth by rememberUpdatedState(LocalWindowInfo.current.containerSize.width)
                val isTouchedState = remember { mutableStateOf(false) }
                var isTouched by isTouchedState
                val accessibilityManager = LocalAccessibilityManager.current

                // Dismissed after its duration; a touch stops the wait and the release starts it again.
                LaunchedEffect(entry, isTouched) {
                    // Builds the auto-dismiss action for this entry and invokes it inside the
                    // effect's coroutine, passing the touch and swipe state holders themselves
                    // rather than their current values.
                    SnackbarAutoDismissAction(entry, accessibilityManager, isTouchedState, swipedAwayState)()
                }

                // 手指抬起后：超过窗口宽度的三分之一则滑出并移除，否则回弹
                LaunchedEffect(isTouched) {
                    // Runs on every touch change; a press in progress or a card already sliding
                    // out needs no settling. On first composition isTouched is false and the
                    // offset is 0, so this only animates to where the card already is.
                    if (isTouched || swipedAway) return@LaunchedEffect
                    // A third of the window width decides the outcome: in a 1080px window,
                    // releasing at 400px slides the card out to +1080px and dismisses it, while
                    // releasing at 300px springs it back to 0.
                    if (abs(offsetX.value) > currentWindowWidth / 3f) {
                        swipedAway = true
                        // Launched into the outer scope so the slide-out and dismiss still finish
                        // if the next isTouched change restarts this effect.
                        scope.launch {
                            offsetX.animateTo(sign(offsetX.value) * currentWindowWidth, SnackbarDismissAnimationSpec)
                            currentEntry.data.dismiss()
                        }
                    } else {
                        // Runs inside the effect, so a new touch that flips isTouched cancels the
                        // spring-back and the drag takes over from the current offset.
                        offsetX.animateTo(0f, NotificationSpringBack)
                    }
                }

                // The offset is read inside the graphicsLayer block, so each drag step redraws the
                // layer without recomposing the item.
                Box(
                    modifier =
                        ComposeModifier
                            .graphicsLayer { translationX = offsetX.value }
                            .then(
                                if (canSwipeToDismiss) {
                                    // The Unit key keeps one gesture detector for the item's
                                    // lifetime; everything it reads changes through state rather
                                    // than through restarts.
                                    ComposeModifier.pointerInput(Unit) {
                                        detectHorizontalDragGestures(
                                            onDragStart = { isTouched = true },
                                            onDragEnd = { isTouched = false },
                                            onDragCancel = { isTouched = false },
                                        ) { change, dragAmount ->
                                            if (swipedAway) return@detectHorizontalDragGestures
                                            // Consuming the change keeps other pointer handlers,
                                            // such as the list's scrolling, from also acting on
                                            // this movement.
                                            change.consume()
                                            // snapTo follows the finger without animation; deltas
                                            // add up, so dragging 30px and then −10px leaves the
                                            // offset at 20px.
                                            scope.launch { offsetX.snapTo(offsetX.value + dragAmount) }
                                        }
                                    }
                                } else ComposeModifier
                            )
                ) {
                    // The host only adds the offset and the drag handling; the content slot draws
                    // the card itself.
                    content(entry.data)
                }
            }
        }
    }
}

/**
 * Default Snackbar composable
 *
 * The default [Snackbar] should be used as a child of [SnackbarHost], however, it can also be shown
 * from within a [Box] along with some clickable content.
 *
 * @param data the data used to display and control the state of the [Snackbar]
 * @param modifier optional [ComposeModifier] for this [Snackbar]
 * @param icon an optional icon on the leading edge of this [Snackbar]. When null
 * this [Snackbar] will not show a leading icon.
 * @param cornerRadius the corner radius used when the action is placed below the message
 * @param singleLineCornerRadius the corner radius used for the single-line layout; when
 * [Dp.Unspecified] a fully rounded shape is used
 * @param maxWidth the maximum width of this [Snackbar]
 * @param colors [SnackbarColors] that will be used to resolve the colors used for this snackbar in
 *   different states. See [SnackbarDefaults.snackbarColors].
 * @param insideMargin [PaddingValues] of this [Snackbar]'s content
 */
@Composable
fun Snackbar(
    data: SnackbarData,
    modifier: ComposeModifier = ComposeModifier,
    icon: (@Composable () -> Unit)? = null,
    cornerRadius: Dp = SnackbarDefaults.cornerRadius,
    singleLineCornerRadius: Dp = SnackbarDefaults.singleLineCornerRadius,
    maxWidth: Dp = SnackbarDefaults.maxWidth(),
    colors: SnackbarColors = SnackbarDefaults.snackbarColors(),
    insideMargin: PaddingValues = SnackbarDefaults.insideMargin,
) {
    val visuals = data.visuals
    val scope = rememberCoroutineScope()
    // Whether the action sits under the message. The measure pass writes it and the shape reads
    // it, so changing layout recomposes the card with the matching corner radius; keying on
    // visuals resets it to false for each new message.
    var isVertical by remember(visuals) {
        mutableStateOf(false)
    }
    val isSquircle = isSquircleEnabled()

    // The two-row layout always uses cornerRadius; the one-row layout uses singleLineCornerRadius
    // unless it is Dp.Unspecified, in which case COUIRoundCorner.full gives a pill.
    val effectiveRadius = when {
        isVertical -> cornerRadius
        singleLineCornerRadius != Dp.Unspecified -> singleLineCornerRadius
        else -> COUIRoundCorner.full
    }

    // Remembered per radius and squircle setting, so the shape object is rebuilt only when one of
    // them changes.
    val shape = remember(effectiveRadius, isSquircle) {
        if (isSquircle) {
            SquircleShape(
                cornerRadius = effectiveRadius,
                weight = COUIRoundCorner.unspecifiedWeight
            )
        } else {
            // The full radius maps to CircleShape rather than to a RoundedCornerShape of that
            // value.
            if (effectiveRadius == COUIRoundCorner.full) CircleShape else RoundedCornerShape(effectiveRadius)
        }
    }
    val isDark = COUITheme.colorScheme.isDark()

    // Modifier order matters: padding comes before widthIn and dropShadow, so the 16dp side and
    // 4dp vertical margins lie outside the card, and the shadow is drawn around the narrowed card.
    Surface(
        modifier =
            modifier
                .semantics {
                    // A polite live region lets accessibility services announce the card's content
                    // when it appears or changes, without interrupting speech already in progress.
                    liveRegion = LiveRegionMode.Polite
                }
                .padding(
                    horizontal = 16.dp,
                    vertical = SnackbarItemVerticalMargin
                )
                .widthIn(max = maxWidth)
                .dropShadow(shape, if(isDark) SnackbarShadowDark else SnackbarShadowLight)
                // 拦截点击，避免穿透到下层内容
                .pointerInput(Unit) { detectTapGestures { } },
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
    ) {
        // The custom Layout compares the message's intrinsic width with the room left after the
        // icon, dismiss button and action, and chooses between one row and two.
        Layout(
            content = {
                icon?.let {
                    Box(
                        Modifier.layoutId(SnackbarSlot.Icon).size(SnackbarDefaults.iconSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        it()
                    }
                }

                Text(
                    visuals.message,
                    Modifier.layoutId(SnackbarSlot.Message),
                    color = colors.contentColor,
                    style = SnackbarDefaults.textStyle(),
                )

                if (!visuals.actionLabel.isNullOrEmpty()) {
                    // rememberUpdatedState keeps the click lambda the same while it always calls
                    // performAction on the current data.
                    val onAction by rememberUpdatedState(data::performAction)
                    Text(
                        text = visuals.actionLabel,
                        modifier =
                            Modifier.layoutId(SnackbarSlot.Action)
                                .clip(CircleShape)
                                .clickable {
                                    // The call runs in the composition's coroutine scope, which is
                                    // cancelled if this Snackbar leaves the composition.
                                    scope.launch {
                                        onAction()
                                    }
                                }
                                .padding(
                                    SnackbarActionPadding
                                ),
                        color = colors.actionContentColor,
                        style = SnackbarDefaults.textStyle(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                if (visuals.withDismissAction) {
                    // Shown only when the visuals request it. Its 8dp start padding is its gap
                    // from the message or action, so the measure pass reserves its width with no
                    // extra spacing.
                    val onDismiss by rememberUpdatedState(data::dismiss)
                    Icon(
                        imageVector = COUIIcons.Basic.searchCleanup,
                        contentDescription = "Dismiss",
                        modifier =
                            Modifier.layoutId(SnackbarSlot.Dismiss)
                                .padding(start = 8.dp)
                                .size(24.dp)
                                .clip(CircleShape)
                                .clickable {
                                    scope.launch {
                                        onDismiss()
                                    }
                                },
                        tint = colors.dismissActionContentColor,
                    )
                }
            },
        ) { measurables, constraints ->
            val startPadding = insideMargin.calculateStartPadding(layoutDirection).roundToPx()
            val endPadding = insideMargin.calculateEndPadding(layoutDirection).roundToPx()
            val topPadding = insideMargin.calculateTopPadding().roundToPx()
            val bottomPadding = insideMargin.calculateBottomPadding().roundToPx()
            // Children are measured with zero minimums so that a fixed-size parent cannot stretch
            // the icon, the action or the dismiss button.
            val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

            // Slots that were not composed are absent from measurables, so firstOrNull returns
            // null and their widths below count as 0.
            val iconPlaceable =
                measurables.firstOrNull { it.layoutId == SnackbarSlot.Icon }?.measure(looseConstraints)
            val actionPlaceable =
                measurables.firstOrNull { it.layoutId == SnackbarSlot.Action }?.measure(looseConstraints)
            val dismissPlaceable =
                measurables.firstOrNull { it.layoutId == SnackbarSlot.Dismiss }?.measure(looseConstraints)
            // first cannot fail here because the message Text is always composed.
            val messageMeasurable = measurables.first { it.layoutId == SnackbarSlot.Message }

            // Widths include the gap that follows each slot: at density 3, a 24dp icon is 72px
            // plus 48px of spacing, 120px in all. The dismiss button's gap is its own padding.
            val iconWidth = iconPlaceable?.let { it.width + SnackbarIconSpacing.roundToPx() } ?: 0
            val actionWidth = actionPlaceable?.let { it.width + SnackbarActionSpacing.roundToPx() } ?: 0
            val dismissWidth = dismissPlaceable?.width ?: 0
            // Room for text: with a maxWidth of 1000px, 40px of padding on each side, that 120px
            // icon and no dismiss button, 1000 − 40 − 40 − 120 = 840px; coerceAtLeast stops it
            // going negative under very narrow constraints.
            val textAreaWidth =
                (constraints.maxWidth - startPadding - endPadding - iconWidth - dismissWidth).coerceAtLeast(0)

            // 消息与操作按钮一行放不下时，操作按钮换到消息下方
            val vertical =
                !visuals.actionLabel.isNullOrEmpty() &&
                    messageMeasurable.maxIntrinsicWidth(looseConstraints.maxHeight) > textAreaWidth - actionWidth
            // Continuing the example, an action 200px wide plus 48px of spacing leaves 840 − 248 =
            // 592px, so a message whose intrinsic width is 600px makes the layout vertical. The
            // result is copied into isVertical so the shape follows the chosen layout.
            if (isVertical != vertical) {
                isVertical = vertical
            }

            // In two rows the message may use the whole text area; in one row it gives up the
            // action's width, clamped at 0.
            val messagePlaceable =
                messageMeasurable.measure(
                    looseConstraints.copy(
                        maxWidth = if (vertical) textAreaWidth else (textAreaWidth - actionWidth).coerceAtLeast(0)
                    )
                )

            if (vertical) {
                val actionEndMargin = SnackbarActionEndMargin.roundToPx()
                // The width is the wider of the message and the action plus its 4dp end margin,
                // framed by padding, icon and dismiss button, then clamped into the incoming
                // constraints.
                val layoutWidth =
                    (startPadding + iconWidth +
                        maxOf(messagePlaceable.width, (actionPlaceable?.width ?: 0) + actionEndMargin) +
                        dismissWidth + endPadding)
                        .coerceIn(constraints.minWidth, constraints.maxWidth)
                // Two rows use fixed spacing instead of insideMargin's top and bottom: 12dp above
                // the message, 10dp between message and action, 9dp below the action. At density 3
                // a 60px message puts the action's top at 36 + 60 + 30 = 126px.
                val messageTop = SnackbarVerticalTopMargin.roundToPx()
                val actionTop = messageTop + messagePlaceable.height + SnackbarVerticalActionSpacing.roundToPx()
                val layoutHeight =
                    (actionTop + (actionPlaceable?.height ?: 0) + SnackbarVerticalActionBottomMargin.roundToPx())
                        .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(layoutWidth, layoutHeight) {
                    iconPlaceable?.placeRelative(startPadding, SnackbarIconVerticalMargin.roundToPx())
                    messagePlaceable.placeRelative(startPadding + iconWidth, messageTop)
                    actionPlaceable?.let {
                        // The action is right-aligned 4dp from the card edge rather than at
                        // endPadding; placeRelative mirrors this in right-to-left layouts.
                        it.placeRelative(layoutWidth - actionEndMargin - it.width, actionTop)
                    }
                    // The dismiss button stays in the top row, level with the message's top.
                    dismissPlaceable?.let {
                        it.placeRelative(layoutWidth - endPadding - it.width, messageTop)
                    }
                }
            } else {
                // One row: the width is the sum of all parts, each already including its gap,
                // clamped to the constraints.
                val layoutWidth =
                    (startPadding + iconWidth + messagePlaceable.width + actionWidth + dismissWidth + endPadding)
                        .coerceIn(constraints.minWidth, constraints.maxWidth)
                val contentHeight =
                    maxOf(messagePlaceable.height, actionPlaceable?.height ?: 0, dismissPlaceable?.height ?: 0)
                // An icon needs 16dp above and below it, so a 24dp icon asks for 56dp; the card
                // takes whichever is taller, this or the padded text row.
                val iconHeight = iconPlaceable?.let { it.height + 2 * SnackbarIconVerticalMargin.roundToPx() } ?: 0
                val layoutHeight =
                    maxOf(topPadding + contentHeight + bottomPadding, iconHeight)
                        .coerceIn(constraints.minHeight, constraints.maxHeight)
                layout(layoutWidth, layoutHeight) {
                    iconPlaceable?.let {
                        // Every child is centred vertically in the final height, so shorter slots
                        // sit on the row's midline.
                        it.placeRelative(startPadding, (layoutHeight - it.height) / 2)
                    }
                    messagePlaceable.placeRelative(
                        startPadding + iconWidth,
                        (layoutHeight - messagePlaceable.height) / 2
                    )
                    actionPlaceable?.let {
                        it.placeRelative(
                            startPadding + iconWidth + messagePlaceable.width + SnackbarActionSpacing.roundToPx(),
                            (layoutHeight - it.height) / 2
                        )
                    }
                    dismissPlaceable?.let {
                        it.placeRelative(layoutWidth - endPadding - it.width, (layoutHeight - it.height) / 2)
                    }
                }
            }
        }
    }
}

/**
 * Caps the action button's width so a long label wraps onto its two allowed lines instead of
 * squeezing the text column.
 */
private val NotificationButtonMaxWidth = 120.dp

/**
 * Notification-style snackbar with an optional square/vertical/horizontal icon, an optional
 * action button and a close button.
 *
 * When [swipeToDismiss] is true the card can be swiped up or sideways to dismiss it.
 */
@Composable
fun NotificationSnackbar(
    title: String,
    actionLabel: String,
    onActionClick: () -> Unit,
    onDismiss: () -> Unit,
    modifier: ComposeModifier = ComposeModifier,
    subtitle: String? = null,
    icon: (@Composable () -> Unit)? = null,
    iconType: NotificationSnackbarIconType = NotificationSnackbarIconType.Square,
    swipeToDismiss: Boolean = true,
    maxWidth: Dp = SnackbarDefaults.maxWidth(),
    cornerRadius: Dp = SnackbarDefaults.cornerRadius,
    colors: NotificationSnackbarColors = SnackbarDefaults.notificationSnackbarColors(),
) {
    // The gesture coroutine is keyed on Unit and never restarts, so it reads the latest onDismiss
    // through this state.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val scope = rememberCoroutineScope()

    // Drag offsets in pixels, applied as layer translation; Y is held at or below 0, so the card
    // only moves upward.
    val offsetX = remember { Animatable(0f) }
    val offsetY = remember { Animatable(0f) }

    // 记录卡片在窗口坐标系中的 Y 坐标，用于上滑消失时计算滑出距离
    val cardTopInWindow = remember { floatArrayOf(0f) }

    // 窗口尺寸，rememberUpdatedState 避免 pointerInput 重启
    val windowSize = LocalWindowInfo.current.containerSize
    val currentWindowSize by rememberUpdatedState(windowSize)

    val isSquircle = isSquircleEnabled()

    val shape = remember(cornerRadius, isSquircle) {
        if (isSquircle) {
            SquircleShape(
                cornerRadius = cornerRadius,
                weight = COUIRoundCorner.unspecifiedWeight
            )
        } else {
            RoundedCornerShape(cornerRadius)
        }
    }
    val isDark = COUITheme.colorScheme.isDark()

    // ── Swipe modifier ──────────────────────────────────────────────────────
    val swipeModifier =
        if (swipeToDismiss) {
            // Each gesture adds up raw pointer movement, mirrors it into the offsets, and on
            // release chooses between sliding out and springing back.
            ComposeModifier.pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a drag begin on the action or close button,
                    // even if their click handling has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    var dragX = 0f
                    var dragY = 0f
                    var dragging = false
                    while (true) {
                        // The loop ends when an event carries no changes or the first pointer
                        // lifts; only the first pointer's movement is tracked.
                        val change = awaitPointerEvent().changes.firstOrNull() ?: break
                        if (!change.pressed) break
                        val delta = change.positionChange()
                        dragX += delta.x
                        dragY += delta.y
                        // Once past the touch slop, each move is consumed so parents do not also scroll on the same drag.
                        if (!dragging) dragging = abs(dragX) > viewConfiguration.touchSlop || abs(dragY) > viewConfiguration.touchSlop
                        if (dragging) change.consume()
                        // The offsets follow the finger even before the touch slop is passed, so
                        // small movements also shift the card.
                        val targetX = dragX
                        // 只允许向上拖动
                        val targetY = dragY.coerceAtMost(0f)
                        // snapTo suspends, so each event's update is launched, leaving the loop
                        // free to keep awaiting pointer events.
                        scope.launch {
                            offsetX.snapTo(targetX)
                            offsetY.snapTo(targetY)
                        }
                    }
                    // The size of this element in pixels, as seen by the pointer input.
                    val cardHeight = size.height
                    scope.launch {
                        val windowWidth = currentWindowSize.width
                        // Upward dismissal is checked first and wins when both thresholds are
                        // passed; with a 300px card, dragging up by more than 150px dismisses
                        // upward.
                        when {
                            -offsetY.value > cardHeight / 2f -> {
                                // 向上滑出，直到卡片完全越过窗口顶端
                                val target = -(cardTopInWindow[0] + cardHeight)
                                // Slides until the card's bottom passes the window top.
                                // cardTopInWindow is a plain array filled by onGloballyPositioned,
                                // so updating it never recomposes. With the top at 200px and
                                // height 300px the target is −500px; from −200px, 300px of travel
                                // at 1.75px/ms takes 171ms.
                                offsetY.animateTo(
                                    target,
                                    tween(
                                        durationMillis = (abs(target - offsetY.value) / NOTIFICATION_SLIDING_SPEED).toInt(),
                                        easing = NotificationMoveEase,
                                    )
                                )
                                currentOnDismiss()
                            }
                            // Sideways dismissal needs half the window width, stricter than the
                            // host's third: in a 1080px window, an offset beyond 540px.
                            abs(offsetX.value) > windowWidth / 2f -> {
                                // Slides a full window width in the drag direction; from 600px
                                // that is 480px of travel, or 274ms.
                                val target = sign(offsetX.value) * windowWidth
                                offsetX.animateTo(
                                    target,
                                    tween(
                                        durationMillis = (abs(target - offsetX.value) / NOTIFICATION_SLIDING_SPEED).toInt(),
                                        easing = NotificationMoveEase,
                                    )
                                )
                                currentOnDismiss()
                            }
                            else -> {
                                // Both axes spring back together: X runs in a child coroutine
                                // while Y runs in this one.
                                launch { offsetX.animateTo(0f, NotificationSpringBack) }
                                offsetY.animateTo(0f, NotificationSpringBack)
                            }
                        }
                    }
                }
            }
        } else ComposeModifier

    // ── Layout ──────────────────────────────────────────────────────────────
    // 手势 modifier 放在 graphicsLayer 之后，手势跟随卡片的平移。
    val positionMod =
        modifier
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = NotificationSideMargin, vertical = SnackbarItemVerticalMargin)
            .widthIn(max = maxWidth)
            .fillMaxWidth()
            .onGloballyPositioned { cardTopInWindow[0] = it.positionInWindow().y }
            .graphicsLayer {
                // onGloballyPositioned sits outside this layer, so the recorded top is the resting
                // position and not the dragged one; reading the offsets here redraws the layer
                // without recomposition.
                translationX = offsetX.value
                translationY = offsetY.value
            }
            .then(swipeModifier)
            .dropShadow(shape, if(isDark) SnackbarShadowDark else SnackbarShadowLight)

    Surface(
        modifier = positionMod,
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.titleColor,
    ) {
        // Icon, text column, action and close button share one row, centred vertically except the
        // close button, which aligns to the top; the column's weight takes whatever width the
        // others leave.
        Row(verticalAlignment = Alignment.CenterVertically) {

            // ── Icon ────────────────────────────────────────────────────────
            // square = 44×44，vertical = 36×48，horizontal = 58×44，外加 16dp 边距（右侧 8dp）
            icon?.let {
                val iconSize = when (iconType) {
                    NotificationSnackbarIconType.Square -> DpSize(44.dp, 44.dp)
                    NotificationSnackbarIconType.Vertical -> DpSize(36.dp, 48.dp)
                    NotificationSnackbarIconType.Horizontal -> DpSize(58.dp, 44.dp)
                }
                Box(
                    modifier =
                        ComposeModifier
                            .padding(
                                start = 16.dp,
                                top = 16.dp,
                                end = NotificationContentEndMargin,
                                bottom = 16.dp,
                            )
                            .size(iconSize),
                    contentAlignment = Alignment.Center,
                ) {
                    it()
                }
            }

            // ── Text column ──────────────────────────────────────────────────
            // icon 存在时 start=0，因为 icon 自带了右侧 8dp，避免双重边距
            Column(
                modifier =
                    ComposeModifier
                        .weight(1f)
                        .padding(
                            start = if (icon == null) 16.dp else 0.dp,
                            top = 16.dp,
                            end = NotificationContentEndMargin,
                            bottom = 16.dp,
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Title and subtitle are each capped at two lines with an ellipsis.
                Text(
                    text = title,
                    color = colors.titleColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = COUITheme.textStyles.buttonM,
                )
                // A null or empty subtitle drops the second line together with its 2dp gap.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 2.dp),
                        color = colors.subtitleColor,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = COUITheme.textStyles.bodyXS,
                    )
                }
            }

            // ── Action button ────────────────────────────────────────────────
            if (actionLabel.isNotEmpty()) {
                // An empty actionLabel drops the button entirely; zero minimum sizes let the
                // button shrink to its label and small insets.
                TextButton(
                    text = actionLabel,
                    onClick = onActionClick,
                    modifier = ComposeModifier.widthIn(max = NotificationButtonMaxWidth),
                    minWidth = 0.dp,
                    minHeight = 0.dp,
                    colors = colors.actionColors,
                    insideMargin = ButtonDefaults.insideMarginSmall,
                    textStyle = ButtonDefaults.textStyleSmall(),
                    maxLines = 2,
                )
            }

            // ── Close button ─────────────────────────────────────────────────
            Box(
                modifier =
                    ComposeModifier
                        .align(Alignment.Top)
                        .padding(start = 2.dp, top = 6.dp, end = 6.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .clickable(
                            role = Role.Button,
                            onClick = onDismiss,
                        )
                        .padding(2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The 20dp circular box, with 2dp of inner padding, is the touch target and leaves
                // a 16dp area for the icon.
                Icon(
                    imageVector = COUIIcons.Basic.close,
                    contentDescription = "Close",
                    tint = colors.closeIconColor,
                )
            }
        }
    }
}

/**
 * Adapts SnackbarData: the message becomes the title, a null actionLabel becomes empty so no
 * action button appears, and action clicks, close clicks and swipe dismissal call performAction or
 * dismiss on the data.
 */
@Composable
fun NotificationSnackbar(
    data: SnackbarData,
    modifier: ComposeModifier = ComposeModifier,
    subtitle: String? = null,
    icon: (@Composable () -> Unit)? = null,
    iconType: NotificationSnackbarIconType = NotificationSnackbarIconType.Square,
    swipeToDismiss: Boolean = true,
    maxWidth: Dp = SnackbarDefaults.maxWidth(),
    cornerRadius: Dp = SnackbarDefaults.cornerRadius,
    colors: NotificationSnackbarColors = SnackbarDefaults.notificationSnackbarColors(),
) {
    val scope = rememberCoroutineScope()
    // Read through state so the click lambdas, and the long-lived gesture coroutine that ends in
    // onDismiss, act on the newest data passed in.
    val currentData by rememberUpdatedState(data)
    val title = data.visuals.message
    val actionLabel = data.visuals.actionLabel.orEmpty()
    val onActionClick: () -> Unit = {
        scope.launch {
            // Launched in the composable's scope, which is cancelled if this card leaves the
            // composition.
            currentData.performAction()
        }
    }
    val onDismissClick: () -> Unit = {
        scope.launch {
            currentData.dismiss()
        }
    }

    NotificationSnackbar(
        title = title,
        actionLabel = actionLabel,
        onActionClick = onActionClick,
        onDismiss = onDismissClick,
        modifier = modifier,
        subtitle = subtitle,
        icon = icon,
        iconType = iconType,
        swipeToDismiss = swipeToDismiss,
        maxWidth = maxWidth,
        cornerRadius = cornerRadius,
        colors = colors,
    )
}

/**
 * Builds NotificationSnackbarColors from theme defaults, each of which can be overridden.
 */
@Composable
fun SnackbarDefaults.notificationSnackbarColors(
    containerColor: Color = COUITheme.colorScheme.backgroundTop,
    titleColor: Color = COUITheme.colorScheme.labelPrimary,
    subtitleColor: Color = COUITheme.colorScheme.labelSecondaryVariant,
    closeIconColor: Color = COUITheme.colorScheme.labelTertiary,
    actionColors: TextButtonColors = ButtonDefaults.textButtonColors(),
): NotificationSnackbarColors {
    // Keyed on all five inputs, so the same instance is returned across recompositions until one
    // of them changes.
    return remember(containerColor, titleColor, subtitleColor, closeIconColor, actionColors) {
        NotificationSnackbarColors(
            containerColor = containerColor,
            titleColor = titleColor,
            subtitleColor = subtitleColor,
            closeIconColor = closeIconColor,
            actionColors = actionColors,
        )
    }
}
