/*
 * Builds a collapsing top app bar, a single-row top app bar and the scroll behavior that drives
 * the first. COUIScrollBehavior remembers an ExitUntilCollapsedScrollBehavior around a
 * TopAppBarState. TopAppBar reads that state to size the large-title area, writes the measured
 * title height back as heightOffsetLimit, and crossfades the two titles when the displayed offset
 * reaches that limit. Drags on the bar itself go to the same behavior object. settleAppBar flings
 * a leftover velocity into heightOffset and then snaps a partly collapsed bar to the nearer end.
 * SmallTopAppBar shares only the row layout and the window insets.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Connects a top app bar to scrolling content: the content's nested scroll goes through
 * [nestedScrollConnection], which moves [state].
 */
interface ScrollBehavior {
    val state: TopAppBarState
    val isPinned: Boolean
    /**
     * settleAppBar skips its snapping step when it is given a null spec.
     */
    val snapAnimationSpec: AnimationSpec<Float>?
    val flingAnimationSpec: DecayAnimationSpec<Float>?
    val nestedScrollConnection: NestedScrollConnection
}

/** Creates and remembers a [TopAppBarState]; the offsets survive recreation. */
@Composable
fun rememberTopAppBarState(
    initialHeightOffsetLimit: Float = -Float.MAX_VALUE,
    initialHeightOffset: Float = 0f,
    initialContentOffset: Float = 0f
): TopAppBarState = rememberSaveable(saver = TopAppBarState.Saver) {
    // The default limit of -Float.MAX_VALUE is only a starting value: TopAppBar's layout replaces
    // it with the negative of the measured large-title height.
    TopAppBarState(initialHeightOffsetLimit, initialHeightOffset, initialContentOffset)
}

/**
 * The scroll behavior of [TopAppBar]: the large title collapses as the content scrolls up and
 * comes back once the content has been scrolled back to its top. The drawn bar follows the
 * offset with a spring.
 */
@Composable
fun COUIScrollBehavior(
    state: TopAppBarState = rememberTopAppBarState(),
    canScroll: () -> Boolean = { true },
    snapAnimationSpec: AnimationSpec<Float>? = spring(stiffness = Spring.StiffnessMediumLow),
    flingAnimationSpec: DecayAnimationSpec<Float>? = rememberSplineBasedDecay(),
): ScrollBehavior {
    // This scope belongs to this composition, so coroutines launched through it stop when
    // COUIScrollBehavior leaves the composition.
    val followScope = rememberCoroutineScope()
    // Any change of key builds a new behavior, and the canScroll instance is one of the keys. A
    // caller that passes a fresh lambda on each recomposition therefore gets a fresh behavior each
    // time.
    return remember(state, canScroll, snapAnimationSpec, flingAnimationSpec, followScope) {
        ExitUntilCollapsedScrollBehavior(
            state = state,
            snapAnimationSpec = snapAnimationSpec,
            flingAnimationSpec = flingAnimationSpec,
            canScroll = canScroll,
            followScope = followScope
        )
    }
}

/** Spring the drawn bar follows with while the content scroll collapses it. */
internal val FollowCollapseSpec: AnimationSpec<Float> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessHigh)

/** Spring the drawn bar follows with while the content scroll expands it. */
internal val FollowExpandSpec: AnimationSpec<Float> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)

/** Spring the drawn bar follows with while the bar itself is dragged. */
internal val FollowHeaderSpec: AnimationSpec<Float> =
    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 3000f)

/** Fade used when the small and large titles swap. */
internal val TitleCrossfadeSpec: AnimationSpec<Float> = tween(durationMillis = 200)

/**
 * This is the minimum height of the small row, so a tall title or icon can still grow it.
 */
private val TopAppBarSmallHeight = 56.dp
/**
 * The small row uses this value halved twice over: once on the row and once around the title. The
 * large title uses it whole.
 */
private val TopAppBarHorizontalPadding = 16.dp
private val LargeTitleBottomPadding = 12.dp

/**
 * Flings the remaining velocity into the bar, then snaps a partly collapsed bar to whichever end
 * is nearer. Returns the velocity left over.
 */
internal suspend fun settleAppBar(
    state: TopAppBarState,
    velocity: Float,
    flingAnimationSpec: DecayAnimationSpec<Float>?,
    snapAnimationSpec: AnimationSpec<Float>?
): Velocity {
    // A fully collapsed or fully expanded bar has nothing to settle.
    if (state.collapsedFraction < 0.01f || state.collapsedFraction == 1f) {
        // Nothing is handed back to the content in this case, not even the incoming velocity.
        return Velocity.Zero
    }
    // Without a fling spec, or with a speed of 1 or less, this value is returned unchanged.
    var remainingVelocity = velocity
    if (flingAnimationSpec != null && abs(velocity) > 1f) {
        var lastValue = 0f
        // The decay runs in its own coordinate from 0, and only the change since the previous
        // frame is applied to heightOffset. This way the bar keeps moving from wherever it already
        // is.
        AnimationState(initialValue = 0f, initialVelocity = velocity)
            .animateDecay(flingAnimationSpec) {
                val delta = value - lastValue
                val initialHeightOffset = state.heightOffset
                state.heightOffset = initialHeightOffset + delta
                // This is how far heightOffset actually moved after the write. It can differ from
                // delta when the state holds the offset back.
                val consumed = abs(initialHeightOffset - state.heightOffset)
                lastValue = value
                // Each frame records the decay's current speed, so the returned velocity is the
                // speed at the frame where the decay stopped or ended.
                remainingVelocity = this.velocity
                // The bar reached an end: stop and leave the rest to the content.
                if (abs(delta - consumed) > 0.5f) cancelAnimation()
            }
    }
    if (snapAnimationSpec != null) {
        // Snapping happens only for an offset strictly between the limit and 0; a bar already at
        // either end is left as it is.
        if (state.heightOffset < 0 && state.heightOffset > state.heightOffsetLimit) {
            // With a collapsedFraction of 0.3, the bar snaps back to 0 (expanded). With 0.7, it
            // snaps to heightOffsetLimit (collapsed).
            AnimationState(initialValue = state.heightOffset).animateTo(
                if (state.collapsedFraction < 0.5f) 0f else state.heightOffsetLimit,
                animationSpec = snapAnimationSpec
            ) { state.heightOffset = value }
        }
    }
    // All leftover velocity is reported on the vertical axis; the horizontal part is always 0.
    return Velocity(0f, remainingVelocity)
}

/**
 * A top app bar with a small title row and, below it, a large title that collapses with
 * [scrollBehavior]. Once the large title is fully collapsed, the small [title] fades in in its
 * place. [largeTitle] defaults to [title].
 */
@Composable
fun TopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    largeTitle: String? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: ScrollBehavior? = null,
    color: Color = COUITheme.colorScheme.backgroundWithCard,
    windowInsets: WindowInsets = TopAppBarWindowInsets,
) {
    // Without a scroll behavior there is no state: the large title keeps its full height and the
    // titles never swap.
    val state = scrollBehavior?.state
    // Collapsed means the drawn offset has reached the measured limit. The limit < 0 check keeps
    // an unmeasured limit of 0 from counting as collapsed.
    val collapsed = state != null && state.heightOffsetLimit < 0f &&
        state.displayedHeightOffset <= state.heightOffsetLimit
    // The starting alphas show the large title and hide the small one, which matches the expanded
    // case the first effect run sees.
    val smallTitleAlpha = remember { Animatable(0f) }
    val largeTitleAlpha = remember { Animatable(1f) }
    // A change in collapsed restarts this effect and cancels the crossfade already running, so a
    // quick back-and-forth always ends on the latest direction.
    LaunchedEffect(collapsed) {
        if (collapsed) {
            launchTitleCrossfade(exitAlpha = largeTitleAlpha, enterAlpha = smallTitleAlpha)
        } else {
            launchTitleCrossfade(exitAlpha = smallTitleAlpha, enterAlpha = largeTitleAlpha)
        }
    }
    // Only this behavior type supports dragging the bar; any other ScrollBehavior implementation
    // leaves the bar without a drag handler.
    val dragBehavior = scrollBehavior as? ExitUntilCollapsedScrollBehavior
    // Each drag delta goes to dragBar only while canDragBar allows it. Letting go passes the
    // release velocity to settle.
    val dragModifier = if (dragBehavior != null) {
        Modifier.draggable(
            orientation = Orientation.Vertical,
            state = rememberDraggableState { delta ->
                if (dragBehavior.canDragBar()) dragBehavior.dragBar(delta)
            },
            onDragStopped = { velocity -> dragBehavior.settle(velocity) }
        )
    } else {
        Modifier
    }

    // The background comes before the insets padding, so the colour also fills behind the status
    // bar. The drag modifier comes before it too, so drags in the inset area are caught.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color)
            .pointerInput(Unit, TopAppBarLayoutTapHandler)
            .then(dragModifier)
            .windowInsetsPadding(windowInsets)
    ) {
        TopAppBarSmallRow(
            navigationIcon = navigationIcon,
            actions = actions,
        ) {
            Text(
                text = title,
                modifier = Modifier.graphicsLayer { alpha = smallTitleAlpha.value },
                style = COUITheme.textStyles.headlineS,
                color = COUITheme.colorScheme.labelPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This box sets the collapsible height. clipToBounds hides whatever part of the title is
        // pushed above the box's shrunken top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds()
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minHeight = 0))
                    // The title is measured with minHeight 0, so fullHeight is its own height and
                    // not a height forced by the parent.
                    val fullHeight = placeable.height
                    // The limit is written only when it differs, which avoids a state write on
                    // every layout pass.
                    val offset = if (state != null) {
                        // The collapsible range is the large title's own height.
                        if (state.heightOffsetLimit != -fullHeight.toFloat()) {
                            state.heightOffsetLimit = -fullHeight.toFloat()
                        }
                        state.displayedHeightOffset.roundToInt()
                    } else {
                        0
                    }
                    // Take fullHeight 100. An offset of -30 gives a height of 70, and -150 gives
                    // 0. A positive offset is capped at the full 100.
                    val height = (fullHeight + offset).coerceIn(0, fullHeight)
                    layout(placeable.width, height) {
                        // The title is placed at height - fullHeight, which keeps its bottom on
                        // the box's bottom. At a height of 70 it sits at y -30 and its top 30 px
                        // are clipped.
                        placeable.place(0, height - fullHeight)
                    }
                }
        ) {
            // Alpha is read inside graphicsLayer, so crossfade frames update only the layer and do
            // not recompose this Text.
            Text(
                text = largeTitle ?: title,
                modifier = Modifier
                    .padding(
                        start = TopAppBarHorizontalPadding,
                        end = TopAppBarHorizontalPadding,
                        bottom = LargeTitleBottomPadding
                    )
                    .graphicsLayer { alpha = largeTitleAlpha.value },
                style = COUITheme.textStyles.displayS,
                color = COUITheme.colorScheme.labelPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * A single-row top app bar with a title, an optional [subtitle] under it, a navigation icon and
 * actions.
 */
@Composable
fun SmallTopAppBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    backgroundColor: Color = COUITheme.colorScheme.backgroundWithCard,
    windowInsets: WindowInsets = TopAppBarWindowInsets,
) {
    // Unlike TopAppBar, this bar attaches no drag handler and no scroll state; its height is just
    // the row's height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .pointerInput(Unit, TopAppBarSmallLayoutTapHandler)
            .windowInsetsPadding(windowInsets)
    ) {
        TopAppBarSmallRow(navigationIcon = navigationIcon, actions = actions) {
            Column {
                Text(
                    text = title,
                    style = COUITheme.textStyles.headlineS,
                    color = COUITheme.colorScheme.labelPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With no subtitle the column holds only the title, and the row centres it
                // vertically on its own.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = COUITheme.textStyles.bodyS,
                        color = COUITheme.colorScheme.labelSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Status bars are combined with the display cutout, and only the top and horizontal sides are
 * kept, so no bottom inset is ever applied.
 */
private val TopAppBarWindowInsets: WindowInsets
    @Composable get() = WindowInsets.statusBars.union(WindowInsets.displayCutout)
        .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

@Composable
private fun TopAppBarSmallRow(
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    title: @Composable () -> Unit,
) {
    // Half the padding goes on the row and half around the title. Without a navigation icon, the
    // title therefore starts 8 + 8 = 16 dp from the edge, in line with the large title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TopAppBarSmallHeight)
            .padding(horizontal = TopAppBarHorizontalPadding / 2),
        verticalAlignment = Alignment.CenterVertically
    ) {
        navigationIcon()
        // weight(1f) gives the title all the width the icon and actions leave free, which pushes
        // the actions to the end.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = TopAppBarHorizontalPadding / 2)
        ) {
            title()
        }
        actions()
    }
}
