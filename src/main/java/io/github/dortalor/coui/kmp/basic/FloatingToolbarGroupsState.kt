/*
 * Tracks toolbar groups between recompositions so that a vanished group can stay on screen during
 * its exit animation and a moved group can slide sideways. slots builds the render list from live
 * groups plus retained departed ones; commit then records the live ids and items and moves
 * vanished groups into removing, where they stay until drop. Per layout pass, beginPlacement runs
 * once before placeGroup is called for each group.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 管理悬浮工具条分组的动画状态，包括退场动画缓存与水平位移动画。
 */
@Stable
internal class FloatingToolbarGroupsState {
    /**
     * Stays false until the first commit, so groups shown on the first frame are never marked
     * inserted.
     */
    private var initialized = false
    private var lastLiveIds: List<Int>? = null
    private var committedIds: List<Int> = emptyList()
    private var lastItems: Map<Int, List<FloatingToolbarItem>> = emptyMap()
    /**
     * Groups that are no longer live but are still exiting; it is snapshot state, so composition
     * observes when entries are added or removed.
     */
    private val removing = mutableStateMapOf<Int, List<FloatingToolbarItem>>()

    fun slots(
        groups: List<Pair<Int, List<FloatingToolbarItem>>>,
        animate: Boolean,
    ): List<FloatingToolbarGroupSlot> {
        val liveIds = groups.map { (id, _) -> id }
        val result = ArrayList<FloatingToolbarGroupSlot>(groups.size + removing.size)
        // A group counts as inserted only if it was absent from the last commit and is not one
        // returning while still exiting.
        groups.forEach { (id, items) ->
            result += FloatingToolbarGroupSlot(
                id = id,
                items = items,
                removed = false,
                inserted = initialized && id !in committedIds && id !in removing,
            )
        }

        if (animate) {
            // The ordered set merges newly vanished ids with ids that are still exiting, without
            // duplicates; an id with no retained items is skipped.
            val departedIds = LinkedHashSet<Int>()
            committedIds.forEach { id ->
                if (id !in liveIds) departedIds += id
            }
            removing.keys.forEach { id ->
                if (id !in liveIds) departedIds += id
            }
            departedIds.forEach { id ->
                val retainedItems = removing[id] ?: lastItems[id]
                if (retainedItems != null) {
                    result += FloatingToolbarGroupSlot(
                        id = id,
                        items = retainedItems,
                        removed = true,
                        inserted = false,
                    )
                }
            }
        }
        // Sorting by id places exiting slots back at their former positions among the live ones.
        result.sortBy { it.id }
        return result
    }

    fun commit(
        groups: List<Pair<Int, List<FloatingToolbarItem>>>,
        animate: Boolean,
    ) {
        val liveIds = groups.map { (id, _) -> id }
        if (animate) {
            // Caches the last items of each vanished group so it can still be drawn until drop
            // removes it.
            committedIds.forEach { id ->
                if (id !in liveIds && id !in removing) {
                    lastItems[id]?.let { removing[id] = it }
                }
            }
        } else if (removing.isNotEmpty()) {
            removing.clear()
        }
        // A group that reappears stops exiting and is drawn as live again.
        liveIds.forEach { id ->
            if (removing.containsKey(id)) removing.remove(id)
        }
        committedIds = liveIds
        lastItems = groups.toMap()
        initialized = true
    }

    fun drop(id: Int) {
        if (removing.containsKey(id)) removing.remove(id)
    }

    private val drawn = HashMap<Int, Float>()
    private val allotted = HashMap<Int, Int>()
    private val offsets = HashMap<Int, Animatable<Float, AnimationVector1D>>()
    private var lastWidth = -1

    fun allottedWidth(id: Int): Int? = allotted[id]

    fun drawnX(id: Int): Int? = drawn[id]?.roundToInt()

    fun beginPlacement(
        liveIds: List<Int>,
        width: Int,
        animate: Boolean,
    ): Boolean {
        // The slide starts only when the id order changed while the width stayed the same; for
        // example, a reorder at width 300 animates, but a resize to 320 jumps.
        val moved = lastLiveIds != null && lastLiveIds != liveIds &&
            width == lastWidth && animate
        lastLiveIds = liveIds
        lastWidth = width
        // Removes stale animations once there are more of them than live plus exiting groups.
        if (offsets.size > liveIds.size + removing.size) {
            offsets.keys.retainAll(liveIds.toSet())
        }
        return moved
    }

    fun placeGroup(
        id: Int,
        target: Int,
        allottedWidth: Int,
        moved: Boolean,
        scope: CoroutineScope,
    ): Int {
        allotted[id] = allottedWidth
        if (moved) {
            val previous = drawn[id]
            if (previous != null &&
                abs(previous - target) >= 0.5f
            ) {
                // Starts at the gap between the old and new x and springs to zero; for example,
                // previous 40 and target 100 give -60, so the group slides right from 40.
                val offset =
                    Animatable(previous - target, 0.5f)
                offsets[id] = offset
                scope.launch { offset.animateTo(0f, FloatingToolbarHorizontalSpring) }
            }
        }
        // Adds the offset's current value; drawn keeps the unrounded x as the start point for the
        // next move.
        val current = target + (offsets[id]?.value ?: 0f)
        drawn[id] = current
        return current.roundToInt()
    }
}
