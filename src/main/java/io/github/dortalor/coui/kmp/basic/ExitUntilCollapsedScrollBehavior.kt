/*
 * Drives a collapsing top app bar from nested scroll events, collapsing it before the content
 * scrolls and expanding it only from whatever scroll the content leaves unconsumed. Pre-scroll,
 * post-scroll and post-fling all route their deltas through moveHeightOffset, which writes
 * TopAppBarState.heightOffset. When a followScope is given, a TopAppBarFollowSpring animates the
 * displayed offset toward that value; otherwise the value is written directly. After a fling,
 * settle either delegates to settleAppBar or snaps a half-collapsed bar to its nearer end.
 * canDragBar and dragBar let a drag on the bar itself reuse the same path.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope

/**
 * Scroll behavior that collapses the top app bar before the content scrolls and expands it
 * again once the content has been scrolled back.
 */
@Stable
internal class ExitUntilCollapsedScrollBehavior(
    override val state: TopAppBarState,
    override val snapAnimationSpec: AnimationSpec<Float>?,
    override val flingAnimationSpec: DecayAnimationSpec<Float>?,
    val canScroll: () -> Boolean = { true },
    private val followScope: CoroutineScope? = null,
) : ScrollBehavior {
    // Created only when followScope is non-null, and moveHeightOffset and settle branch on this.
    private val follower = followScope?.let { TopAppBarFollowSpring(state, it) }

    override val isPinned: Boolean = false
    override var nestedScrollConnection =
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!canScroll()) return Offset.Zero
                if (available.y > 0f) {
                    // Scrolling up.
                    return Offset.Zero
                }

                val previousHeightOffset = state.heightOffset
                // A negative delta is added to the current offset, so an offset of -10 with
                // available.y of -30 requests -40.
                moveHeightOffset(previousHeightOffset + available.y, FollowCollapseSpec)
                // If heightOffset ended up unchanged, the bar absorbed nothing and the whole delta
                // is left for the content.
                return if (previousHeightOffset != state.heightOffset) {
                    // We're in the middle of top app bar collapse or expand.
                    // Consume only the scroll on the Y axis.
                    available.copy(x = 0f)
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (!canScroll()) return Offset.Zero
                // Accumulates the y scroll that the content actually consumed.
                state.contentOffset += consumed.y
                // The collapse case is sized by consumed.y, not by available.y.
                if (available.y < 0f || consumed.y < 0f) {
                    // When scrolling up, just update the height offset
                    val oldHeightOffset = state.heightOffset
                    moveHeightOffset(oldHeightOffset + consumed.y, FollowCollapseSpec)
                    return Offset(
                        x = 0f,
                        y = state.heightOffset - oldHeightOffset
                    )
                }
                // Positive leftover means the content could not scroll further down, so only the
                // remainder expands the bar.
                if (available.y > 0f) {
                    // Adjust the height offset in case the consumed delta Y is less than what was
                    // recorded as available delta Y in the pre-scroll.
                    val oldHeightOffset = state.heightOffset
                    moveHeightOffset(oldHeightOffset + available.y, FollowExpandSpec)
                    return Offset(
                        x = 0f,
                        y = state.heightOffset - oldHeightOffset
                    )
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                return super.onPreFling(available)
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Reset the total content offset to zero when scrolling down with a fling.
                if (available.y > 0f) {
                    // The fling's remaining downward velocity is reported by super and settle
                    // added together.
                    state.contentOffset = 0f
                }
                return super.onPostFling(consumed, available) + settle(available.y)
            }
        }

    // With a follower, the displayed start is captured before heightOffset is written. If the
    // target ended up unchanged, no new follow starts while the spring is running or once the
    // displayed offset already matches.
    fun moveHeightOffset(newOffset: Float, spec: AnimationSpec<Float>) {
        if (follower == null) {
            state.heightOffset = newOffset
            return
        }
        val start = state.displayedHeightOffset
        val before = state.heightOffset
        state.heightOffset = newOffset
        if (state.heightOffset == before) {
            if (follower.isRunning || start == before) return
        }
        follower.follow(start, spec)
    }

    fun canDragBar(): Boolean {
        // True only when the bar has a negative limit and is not yet fully collapsed.
        return canScroll() && state.heightOffsetLimit < 0f && state.heightOffset > state.heightOffsetLimit
    }

    fun dragBar(delta: Float) {
        moveHeightOffset(state.heightOffset + delta, FollowHeaderSpec)
    }

    // This always returns Velocity.Zero when followScope is set, so no fling velocity is consumed
    // on that path.
    suspend fun settle(velocity: Float): Velocity {
        if (followScope == null) {
            return settleAppBar(
                state = state,
                velocity = velocity,
                flingAnimationSpec = flingAnimationSpec,
                snapAnimationSpec = snapAnimationSpec
            )
        }
        // Without a snap spec nothing is animated, and a half-collapsed bar stays where it is.
        val spec = snapAnimationSpec ?: return Velocity.Zero
        val offset = state.heightOffset
        val limit = state.heightOffsetLimit
        // Acts only on a partly collapsed bar, strictly between 0 and the limit.
        if (offset < 0f && offset > limit) {
            val target =
                if (state.collapsedFraction < 0.5f) {
                    0f
                } else {
                    limit
                }
            moveHeightOffset(target, spec)
        }
        return Velocity.Zero
    }
}
