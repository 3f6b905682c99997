/*
 * Moves wrapped content along one axis by an overscroll offset that is fed from nested scroll and
 * fling events, then springs it back to rest. The node delegates to a nested-scroll node that uses
 * itself as the connection and owns a dispatcher, so each pre/post scroll and fling phase can
 * first forward to the parent and then act on what remains. Drag deltas and fling velocities go to
 * whichever of the two axis objects matches isVertical, and each axis reports back through
 * onOffsetChanged, which invalidates placement. Spring-back and reverse-fling animations run as
 * one cancellable job, and any new user scroll cancels it. The active/inactive overscroll flag is
 * published to the overScrollState composition local.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollDispatcher
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScrollModifierNode
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatingNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidatePlacement
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.Velocity
import io.github.dortalor.coui.kmp.basic.LocalPullToRefreshState
import io.github.dortalor.coui.kmp.basic.PullToRefreshState
import io.github.dortalor.coui.kmp.basic.RefreshState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.round
import kotlin.math.sign

/**
 * Delegating overscroll node that plugs into the nested-scroll system and steps aside for an
 * active pull-to-refresh on the vertical axis.
 *
 * It ties together three objects:
 *
 * - [COUIOverScrollAxis]
 * - the content placement offset
 * - [NestedScrollDispatcher]
 *
 * It moves the wrapped content by the current axis offset and coordinates the nested-scroll
 * phases with the parent.
 */
internal class OverscrollNode(
    isVertical: Boolean,
    nestedScrollToParent: Boolean
) : DelegatingNode(), CompositionLocalConsumerModifierNode, LayoutModifierNode, NestedScrollConnection {

    /**
     * Read on every event through the axis getter, so changing it redirects deltas to the other
     * axis; change it through update so stale state is reset.
     */
    var isVertical: Boolean = isVertical
    /**
     * When false, nothing is dispatched to the parent and parentConsumed is always zero.
     */
    var nestedScrollToParent: Boolean = nestedScrollToParent
    
    /**
     * Passed to the delegated nested-scroll node; every dispatch call below reaches the parent
     * through it.
     */
    private val dispatcher = NestedScrollDispatcher()

    /**
     * Offsets whose magnitude is at or below this count as rest, e.g. 0.8 is inactive while 1.5 is
     * active.
     */
    private val offsetThreshold = 1f

    /**
     * Window container length along the active axis in pixels; it is passed to drag, dragBack and
     * springBack as the screen size.
     */
    internal var scrollRange: Float = 0f
        private set
        
    /**
     * These three values are the cache key for scrollRange; update clears the density entry to
     * force a recompute.
     */
    private var cachedScrollRangeDensity = null as Density?
    private var cachedScrollRangeWindowInfo = null as WindowInfo?
    private var cachedScrollRangeContainerSize = null as DpSize?
    private var nestedScrollDelegated = false

    /**
     * Last placed offset rounded to whole pixels, so placement is only invalidated when the
     * visible position actually changes.
     */
    private var lastPlacedOffset = 0f

    /**
     * Passed to both axes as their offset callback. Example: 3.4 rounds to 3, so if 3 was already
     * placed nothing happens, while 3.6 rounds to 4 and triggers a new placement pass.
     */
    internal fun onOffsetChanged(value: Float) {
        val rounded = round(value)
        if (rounded != lastPlacedOffset) {
            lastPlacedOffset = rounded
            if (isAttached) {
                // Only placement is redone, not measure; the layer block in measure reads offset
                // again.
                invalidatePlacement()
            }
        }
    }

    /**
     * Called on attach, on every measure and after an axis change. Example: an 800 dp tall
     * container at density 2.5 gives a vertical range of 2000 px.
     */
    private fun updateScrollRange() {
        val currentDensity = this.density
        val currentWindowInfo = this.windowInfo
        
        // Avoid re-calculation if the environment hasn't changed
        val currentContainerSize = currentWindowInfo.containerDpSize
        // The orientation is not part of this key, so a change of isVertical alone would return
        // here unless update clears the cache first.
        if (currentDensity == cachedScrollRangeDensity && currentWindowInfo == cachedScrollRangeWindowInfo &&
            currentContainerSize == cachedScrollRangeContainerSize
        ) {
            return
        }
        
        cachedScrollRangeDensity = currentDensity
        cachedScrollRangeWindowInfo = currentWindowInfo
        cachedScrollRangeContainerSize = currentContainerSize
        
        scrollRange = with(currentDensity) {
            if (isVertical) currentWindowInfo.containerDpSize.height.toPx() else currentWindowInfo.containerDpSize.width.toPx()
        }
    }

    /**
     * Resets both axes, not just the active one, so switching orientation leaves no leftover
     * offset on the other axis. The composition local is only read while attached.
     */
    private fun resetState() {
        verticalAxis.reset()
        horizontalAxis.reset()
        if (isAttached) {
            overScrollState.isOverScrollActive = false
        }
    }

    /**
     * Writes the flag only when it changes, which avoids redundant state writes on every scroll
     * event.
     */
    internal fun updateOverScrollState() {
        if (!isAttached) {
            return
        }
        val isActive = kotlin.math.abs(offset) > offsetThreshold
        if (overScrollState.isOverScrollActive != isActive) {
            overScrollState.isOverScrollActive = isActive
        }
    }
    
    /**
     * Only a change of orientation cancels the animation and resets; a change of
     * nestedScrollToParent alone keeps the current offset.
     */
    fun update(isVertical: Boolean, nestedScrollToParent: Boolean) {
        var resetNeeded = false
        if (this.isVertical != isVertical) {
            resetNeeded = true
            animationJob?.cancel()
            resetState()
        }
        this.isVertical = isVertical
        this.nestedScrollToParent = nestedScrollToParent
        if (resetNeeded && isAttached) {
            // Clearing one cache entry makes the key differ, so updateScrollRange measures along
            // the new axis.
            cachedScrollRangeDensity = null
            updateScrollRange()
        }
    }

    /**
     * These read the current composition locals on each access; they are valid only while
     * attached, which is why callers check isAttached.
     */
    private val density: Density get() = currentValueOf(LocalDensity)
    private val overScrollState: OverScrollState get() = currentValueOf(LocalOverScrollState)
    private val windowInfo: WindowInfo get() = currentValueOf(LocalWindowInfo)
    private val pullToRefreshState: PullToRefreshState? get() = currentValueOf(LocalPullToRefreshState)

    /**
     * Holds the one running spring-back or reverse-fling animation; each new animation or user
     * scroll cancels it first.
     */
    private var animationJob: Job? = null

    private val verticalAxis = COUIOverScrollAxis(
        VerticalSpringBackTensionMultiple,
        ::onOffsetChanged
    )

    private val horizontalAxis = COUIOverScrollAxis(
        HorizontalSpringBackTensionMultiple,
        ::onOffsetChanged
    )

    /**
     * The single switch point for orientation; offset and every drag go through it.
     */
    private val axis: COUIOverScrollAxis get() = if (isVertical) verticalAxis else horizontalAxis
    val offset: Float get() = axis.offset

    override fun onAttach() {
        super.onAttach()
        updateScrollRange()
        // The flag keeps a detach and reattach from delegating a second nested-scroll node.
        if (!nestedScrollDelegated) {
            nestedScrollDelegated = true
            delegate(nestedScrollModifierNode(this, dispatcher))
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears any offset so a reattached node starts at rest.
        resetState()
    }

    private fun startSpringBack(velocity: Float, overFling: Boolean) {
        animationJob?.cancel()
        // An over-fling is allowed to start from rest; a plain spring-back with nothing to undo
        // only resets.
        if (!overFling && kotlin.math.abs(offset) <= offsetThreshold) {
            resetState()
            return
        }
        // Binds the animation to the axis active now, even if isVertical changes while it runs.
        val capturedAxis = axis
        animationJob = coroutineScope.launch {
            capturedAxis.startSpringBackAnimation(velocity, overFling, this@OverscrollNode)
        }
    }

    /**
     * True only for a vertical node while a refresh state is provided and is not Idle, so a
     * horizontal node never steps aside.
     */
    private fun shouldBypassForPullToRefresh(): Boolean =
        pullToRefreshState != null &&
            pullToRefreshState?.refreshState != RefreshState.Idle &&
            isVertical

    /**
     * When the inner scroll has consumed [consumedDelta] in the same direction as the residual
     * overscroll offset, that offset is stale and is unwound by the consumed amount.
     */
    private fun unwindStaleOffset(consumedDelta: Float) {
        if (kotlin.math.abs(offset) <= offsetThreshold) return
        // Example: offset 30 and the inner list consumed +5 in the same direction, so dragBack(-5)
        // pulls the offset toward rest.
        if (consumedDelta != 0f && sign(consumedDelta) == sign(offset)) {
            axis.dragBack(-consumedDelta, scrollRange)
        }
    }

    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        // Measure keeps the cached range current when density or window size changes.
        updateScrollRange()
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) {
            // The layer reads offset when placement runs, so onOffsetChanged only needs to
            // invalidate placement.
            placeable.placeWithLayer(0, 0) {
                if (isVertical) {
                    translationY = round(offset)
                } else {
                    translationX = round(offset)
                }
                // Clipping keeps translated content inside the node's own bounds.
                clip = true
            }
        }
    }

    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (!isAttached) return Offset.Zero
        updateOverScrollState()
        // During a refresh, or for non-touch sources such as fling, the parent handles the event
        // and this node takes nothing itself.
        if (shouldBypassForPullToRefresh() || source != NestedScrollSource.UserInput) {
            return dispatcher.dispatchPreScroll(available, source)
        }

        // A new touch drag interrupts any spring-back or reverse fling that is running.
        animationJob?.cancel()

        val parentConsumed = if (nestedScrollToParent) {
            dispatcher.dispatchPreScroll(available, source)
        } else Offset.Zero
        
        val realAvailable = Offset(
            available.x - parentConsumed.x,
            available.y - parentConsumed.y
        )

        val delta = if (isVertical) realAvailable.y else realAvailable.x
        // Only a drag against the offset shrinks it first. Example: offset +40 and delta -10 calls
        // dragBack(-10), and the amount it returns is added to the parent's share on the active
        // axis.
        if (kotlin.math.abs(offset) > offsetThreshold && delta != 0f && sign(delta) != sign(offset)) {
            val consumed = axis.dragBack(delta, scrollRange)
            updateOverScrollState()
            return if (isVertical) Offset(parentConsumed.x, parentConsumed.y + consumed) else Offset(parentConsumed.x + consumed, parentConsumed.y)
        }
        
        return parentConsumed
    }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (!isAttached) return Offset.Zero
        updateOverScrollState()
        val shouldBypass = shouldBypassForPullToRefresh()
        if (shouldBypass || source != NestedScrollSource.UserInput) {
            // Stale offset is unwound only when no animation already owns the offset.
            if (animationJob?.isActive != true) {
                unwindStaleOffset(if (isVertical) consumed.y else consumed.x)
            }
            return dispatcher.dispatchPostScroll(consumed, available, source)
        }

        animationJob?.cancel()
        // Runs before the parent dispatch so that content the inner scroller moved first reduces
        // any stale offset.
        unwindStaleOffset(if (isVertical) consumed.y else consumed.x)

        val parentConsumed = if (nestedScrollToParent) {
            dispatcher.dispatchPostScroll(consumed, available, source)
        } else Offset.Zero

        val realAvailable = Offset(
            available.x - parentConsumed.x,
            available.y - parentConsumed.y
        )

        val delta = if (isVertical) realAvailable.y else realAvailable.x
        // Whatever the parent left over on the active axis becomes overscroll drag.
        axis.drag(delta, scrollRange)

        updateOverScrollState()
        // The node claims all of the available delta on the active axis, so none is left over for
        // anything above it; on the cross axis only the parent's share is reported.
        return if (isVertical) {
            Offset(parentConsumed.x, available.y)
        } else {
            Offset(available.x, parentConsumed.y)
        }
    }

    override suspend fun onPreFling(available: Velocity): Velocity {
        if (!isAttached) return Velocity.Zero
        updateOverScrollState()
        // Fling is handed to the parent only if no overscroll is showing; an offset left while
        // refreshing is still springed back here.
        if (shouldBypassForPullToRefresh() && !overScrollState.isOverScrollActive) {
            return dispatcher.dispatchPreFling(available)
        }

        animationJob?.cancel()

        val parentConsumed = if (nestedScrollToParent) {
            dispatcher.dispatchPreFling(available)
        } else Velocity.Zero
        
        val realAvailable = Velocity(
            available.x - parentConsumed.x,
            available.y - parentConsumed.y
        )

        val velocity = if (isVertical) realAvailable.y else realAvailable.x
        // With no offset to undo, the node returns only the parent's share and leaves the fling to
        // the inner scroller.
        if (kotlin.math.abs(offset) > offsetThreshold) {
            if (COUIOverScrollRelease.isReverseFling(offset, velocity)) {
                val capturedAxis = axis
                var leftover = 0f
                val job = coroutineScope.launch {
                    leftover = capturedAxis.runReverseFlingAnimation(velocity, this@OverscrollNode)
                }
                animationJob = job
                // Waits for the reverse fling so its leftover is known before reporting.
                job.join()
                
                // Example: velocity -2000 with leftover -500 reports -1500 as consumed. A
                // cancelled job reports the full velocity.
                val consumed = if (job.isCancelled) velocity else velocity - leftover
                return parentConsumed + (if (isVertical) Velocity(0f, consumed) else Velocity(consumed, 0f))
            } else {
                // A fling that does not count as reverse starts a spring-back and claims all of
                // the remaining velocity on the active axis.
                startSpringBack(COUIOverScrollRelease.springBackVelocity(offset, velocity), false)
                return parentConsumed + (if (isVertical) Velocity(0f, realAvailable.y) else Velocity(realAvailable.x, 0f))
            }
        }
        
        return parentConsumed
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        if (!isAttached) return Velocity.Zero
        updateOverScrollState()
        if (shouldBypassForPullToRefresh() && !overScrollState.isOverScrollActive) {
            return dispatcher.dispatchPostFling(consumed, available)
        }

        val parentConsumed = if (nestedScrollToParent) {
            dispatcher.dispatchPostFling(consumed, available)
        } else Velocity.Zero
        
        val realAvailable = Velocity(
            available.x - parentConsumed.x,
            available.y - parentConsumed.y
        )
        
        val velocity = if (isVertical) realAvailable.y else realAvailable.x

        // A reverse fling or spring-back started in onPreFling keeps running; the node claims
        // nothing more.
        if (animationJob?.isActive == true) {
            return parentConsumed
        } else {
            when {
                // A showing offset springs back from zero velocity, because the fling's own
                // velocity was already handled in pre-fling.
                kotlin.math.abs(offset) > offsetThreshold -> startSpringBack(0f, false)
                // At rest, leftover velocity above the minimum turns into an over-fling with that
                // velocity.
                kotlin.math.abs(velocity) > MIN_OVER_FLING_VELOCITY -> startSpringBack(velocity, true)
                else -> {
                    resetState()
                    return parentConsumed
                }
            }
        }
        // Reached only after a spring-back starts; the remaining velocity on the active axis is
        // claimed.
        return parentConsumed + (if (isVertical) Velocity(0f, velocity) else Velocity(velocity, 0f))
    }

    private companion object {
        /** Minimum leftover fling velocity that starts an over-fling when no overscroll offset is present. */
        const val MIN_OVER_FLING_VELOCITY = 1f
    }
}

/** Springs [this] axis back to rest and then refreshes the node's overscroll state. */
private suspend fun COUIOverScrollAxis.startSpringBackAnimation(
    velocity: Float,
    overFling: Boolean,
    node: OverscrollNode
) {
    // Uses the node's current scroll range as the screen size.
    springBack(velocity = velocity, overFling = overFling, screenSize = node.scrollRange)
    // Runs after springBack returns, so the flag reflects the final offset.
    node.updateOverScrollState()
}

/** Flings [this] axis back toward rest; returns the velocity left after crossing rest. */
private suspend fun COUIOverScrollAxis.runReverseFlingAnimation(
    velocity: Float,
    node: OverscrollNode
): Float {
    // The leftover becomes the velocity onPreFling reports as not consumed.
    val leftover = flingBack(velocity)
    node.updateOverScrollState()
    return leftover
}
