/*
 * Pull-to-refresh built on nested scrolling: downward scroll that the content leaves over moves a
 * pull offset. The state turns that offset into a stage, which drives an indicator ring, a stage
 * text and the content's vertical shift. A fling at release either starts a refresh, if the
 * threshold was reached, or springs the pull back. The composable then follows isRefreshing: a
 * refresh started by the caller pins the indicator at the threshold, and the end of refreshing
 * shows the done stage briefly before returning to Idle.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.delay

/** Stages of a pull-to-refresh, in the order a refresh goes through them. */
enum class RefreshState {
    /**
     * Nothing pulled; the indicator is not composed.
     */
    Idle,
    Pulling,
    ThresholdReached,
    Refreshing,
    /**
     * Shown for a fixed hold after refreshing ends, while the offset springs back.
     */
    RefreshComplete,
}

/**
 * State of a [PullToRefresh]. While [refreshState] is not [RefreshState.Idle], the overscroll of
 * the content below leaves the vertical axis to the refresh.
 */
@Stable
class PullToRefreshState internal constructor(
    internal val refreshThreshold: Float,
) {
    /**
     * Written by the scroll connection and by PullToRefresh. As Compose state, it recomposes
     * readers when it changes.
     */
    var refreshState: RefreshState by mutableStateOf(RefreshState.Idle)
        internal set

    /** How far, in pixels, the content is pulled down. */
    var pullOffset: Float by mutableFloatStateOf(0f)
        /**
         * Changed only through dragBy and animateOffsetTo.
         */
        private set

    /** Pull distance as a fraction of the refresh threshold, 0 to 1. */
    val pullProgress: Float get() = (pullOffset / refreshThreshold).coerceIn(0f, 1f)

    /**
     * Moves the pull by delta, never below zero, sets the stage from the new offset and returns
     * the distance actually moved. For example, at 30 px a delta of -50 stops at 0, returns -30
     * and sets Idle. The scroll callbacks call it only in the Idle, Pulling and ThresholdReached
     * stages.
     */
    internal fun dragBy(delta: Float): Float {
        val before = pullOffset
        val after = (before + delta).coerceAtLeast(0f)
        pullOffset = after
        refreshState = when {
            after <= 0f -> RefreshState.Idle
            after >= refreshThreshold -> RefreshState.ThresholdReached
            else -> RefreshState.Pulling
        }
        return after - before
    }

    /**
     * Springs the offset to target and suspends until the spring settles. It leaves the stage
     * unchanged.
     */
    internal suspend fun animateOffsetTo(target: Float) {
        animate(pullOffset, target, animationSpec = spring(stiffness = Spring.StiffnessMediumLow)) { value, _ ->
            pullOffset = value
        }
    }

    internal val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Pushing up while pulled shrinks the pull before the content scrolls.
            if (source == NestedScrollSource.UserInput && available.y < 0f &&
                (refreshState == RefreshState.Pulling || refreshState == RefreshState.ThresholdReached)
            ) {
                // The finger delta is halved into pull units, and the pull actually given back is
                // doubled again, so only that share is consumed. For example, pulled 20 px and
                // pushing up 60, it consumes 40 and leaves 20 for the content.
                return Offset(0f, dragBy(available.y / PullResistance) * PullResistance)
            }
            return Offset.Zero
        }

        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
            // Pull left over at the content's top moves the refresh, at half the finger's speed.
            if (source == NestedScrollSource.UserInput && available.y > 0f &&
                (refreshState == RefreshState.Idle || refreshState == RefreshState.Pulling ||
                    refreshState == RefreshState.ThresholdReached)
            ) {
                // The whole leftover is reported as consumed, while the pull moves by half of it.
                dragBy(available.y / PullResistance)
                return Offset(0f, available.y)
            }
            return Offset.Zero
        }

        // Runs at release. Past the threshold it starts the refresh and holds the indicator at the
        // threshold; short of it the pull springs back to 0. Both cases consume the whole
        // velocity, so the content does not fling. In other stages the velocity passes through.
        override suspend fun onPreFling(available: Velocity): Velocity {
            return when (refreshState) {
                RefreshState.ThresholdReached -> {
                    // Refreshing is set before the callback. When isRefreshing then turns true,
                    // the effect in PullToRefresh finds Refreshing and does not start the
                    // threshold animation again.
                    refreshState = RefreshState.Refreshing
                    onRefreshStart?.invoke()
                    animateOffsetTo(refreshThreshold)
                    available
                }
                RefreshState.Pulling -> {
                    animateOffsetTo(0f)
                    // Idle is set only after the spring back, so the indicator fades out with the
                    // offset instead of vanishing at once.
                    refreshState = RefreshState.Idle
                    available
                }
                else -> Velocity.Zero
            }
        }
    }

    /**
     * Set by PullToRefresh on each composition; null before then.
     */
    internal var onRefreshStart: (() -> Unit)? = null
}

/** The [PullToRefreshState] of the enclosing [PullToRefresh], or null outside one. */
val LocalPullToRefreshState = compositionLocalOf<PullToRefreshState?> { null }

/**
 * The threshold is converted to pixels with the current density. A change in that pixel value
 * creates a new state, which starts again at Idle with no offset.
 */
@Composable
fun rememberPullToRefreshState(refreshThreshold: Dp = PullToRefreshThreshold): PullToRefreshState {
    val thresholdPx = with(LocalDensity.current) { refreshThreshold.toPx() }
    return remember(thresholdPx) { PullToRefreshState(thresholdPx) }
}

/**
 * Pull-to-refresh around scrolling [content]: pulling down at the top past the threshold and
 * releasing calls [onRefresh] and holds the indicator until [isRefreshing] turns false again.
 * The indicator shows the stage through [refreshTexts] (pulling, release, refreshing, done).
 */
@Composable
fun PullToRefresh(
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    pullToRefreshState: PullToRefreshState = rememberPullToRefreshState(),
    color: Color = PullToRefreshDefaults.color,
    circleSize: Dp = PullToRefreshDefaults.circleSize,
    refreshTexts: List<String> = PullToRefreshDefaults.refreshTexts,
    refreshTextStyle: TextStyle = PullToRefreshDefaults.refreshTextStyle,
    content: @Composable () -> Unit,
) {
    val state = pullToRefreshState
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    // Assigned on each recomposition. Through rememberUpdatedState the lambda always calls the
    // newest onRefresh.
    state.onRefreshStart = { currentOnRefresh() }

    // A change of isRefreshing cancels the running block, so a hold or spring in progress stops
    // and the new value is handled from whatever stage is current.
    LaunchedEffect(state, isRefreshing) {
        if (isRefreshing) {
            // A refresh started by the caller shows the indicator too.
            if (state.refreshState != RefreshState.Refreshing) {
                state.refreshState = RefreshState.Refreshing
                state.animateOffsetTo(state.refreshThreshold)
            }
        } else if (state.refreshState == RefreshState.Refreshing) {
            // Shows the done stage for RefreshCompleteHoldMillis with the offset still at the
            // threshold, then springs back. Idle comes last, so the indicator stays composed while
            // it fades.
            state.refreshState = RefreshState.RefreshComplete
            delay(RefreshCompleteHoldMillis)
            state.animateOffsetTo(0f)
            state.refreshState = RefreshState.Idle
        }
    }

    // Unspecified falls back to the theme primary.
    val indicatorColor = if (color == Color.Unspecified) COUITheme.colorScheme.primary else color
    // A missing entry gives null, which hides the text.
    val stageText = when (state.refreshState) {
        RefreshState.Idle, RefreshState.Pulling -> refreshTexts.getOrNull(0)
        RefreshState.ThresholdReached -> refreshTexts.getOrNull(1)
        RefreshState.Refreshing -> refreshTexts.getOrNull(2)
        RefreshState.RefreshComplete -> refreshTexts.getOrNull(3)
    }

    // Clipping keeps the content, shifted down by the pull, from drawing outside the box.
    Box(
        modifier = modifier
            .clipToBounds()
            .nestedScroll(state.nestedScrollConnection)
    ) {
        // Composed only outside Idle. Its alpha follows pullProgress, so it fades in over the
        // first threshold of pull.
        if (state.refreshState != RefreshState.Idle) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .graphicsLayer { alpha = state.pullProgress },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val refreshing = state.refreshState == RefreshState.Refreshing
                // The ring starts at the top, at -90°. For example, a pull of half the threshold
                // gives a 180° sweep.
                Canvas(modifier = Modifier.size(circleSize)) {
                    // The ring fills with the pull and stays full while refreshing.
                    drawArc(
                        color = indicatorColor,
                        startAngle = -90f,
                        sweepAngle = if (refreshing) 360f else 360f * state.pullProgress,
                        useCenter = false,
                        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
                if (stageText != null) {
                    Text(
                        text = stageText,
                        modifier = Modifier.padding(top = 6.dp),
                        color = COUITheme.colorScheme.labelSecondary,
                        style = refreshTextStyle
                    )
                }
            }
        }
        // The shift is applied in a graphics layer, so the content moves at draw time without a
        // new layout.
        Box(modifier = Modifier.graphicsLayer { translationY = state.pullOffset }) {
            // Code inside the content reads this state through LocalPullToRefreshState.
            CompositionLocalProvider(LocalPullToRefreshState provides state) {
                content()
            }
        }
    }
}

/**
 * Finger travel per pixel of pull: a value of 2 moves the pull at half the finger's speed.
 */
private const val PullResistance = 2f
private const val RefreshCompleteHoldMillis = 600L
/**
 * Default pull at which pullProgress reaches 1 and the ThresholdReached stage begins.
 */
private val PullToRefreshThreshold = 72.dp
