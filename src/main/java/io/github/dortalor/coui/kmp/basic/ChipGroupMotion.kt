/*
 * Tracks one motion object per chip key and counts relayout requests in Compose state. sync
 * creates the motion for a key on first use with getOrPut, then forwards the target and scope to
 * it. The callback it passes raises the counter, and observeRelayout reads that counter. retain
 * drops and cancels motions whose keys are no longer present.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.CoroutineScope

internal class ChipGroupMotion {

    var hasLaidOut: Boolean = false
    private val items = mutableMapOf<Any, ChipGroupItemMotion>()
    /**
     * This is snapshot state, so a composition or layout that reads it through observeRelayout is
     * invalidated when sync's callback increments it.
     */
    private var relayoutRequests by mutableIntStateOf(0)

    var lastAvailableWidth = -1

    fun observeRelayout(): Int = relayoutRequests

    fun isShown(key: Any): Boolean = items[key]?.shown == true

    fun sync(
        key: Any,
        target: IntOffset?,
        animate: Boolean,
        scope: CoroutineScope,
    ): ChipGroupItemMotion {
        val motion = items.getOrPut(key) { ChipGroupItemMotion(animate) }
        motion.sync(
            target,
            animate,
            scope,
        ) { relayoutRequests += 1 }

        return motion
    }

    fun retain(
        chipKeys: List<Any>,
        hasButtons: Boolean,
    ) {
        // The two extra entries are the expand and collapse buttons; for example, 3 chips with
        // buttons give 5, and the scan is skipped when the map already holds that many.
        val expectedSize = chipKeys.size + if (hasButtons) 2 else 0
        if (items.size == expectedSize) return

        val stableKeys = chipKeys.toHashSet()
        if (hasButtons) {
            stableKeys += ChipGroupExpandButtonKey
            stableKeys += ChipGroupCollapseButtonKey
        }

        val iterator = items.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key !in stableKeys) {
                // Each motion is cancelled before its entry is removed.
                entry.value.cancel()
                iterator.remove()
            }
        }
    }
}
