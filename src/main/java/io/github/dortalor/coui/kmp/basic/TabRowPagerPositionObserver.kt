/*
 * Returns a suspend block that turns the pager position state into a snapshot flow and feeds each
 * new value to the position collector, keeping strip and coloured tab in step.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope

internal fun tabRowPagerPositionObserver(
    pagerPosition: State<Float>,
    strip: TabStripScroller,
    currentGeometry: State<UnderlineTabGeometry>,
    pagerColorIndex: MutableIntState
): suspend CoroutineScope.() -> Unit = {
    snapshotFlow { pagerPosition.value }
        .collect(tabRowPagerPositionCollector(strip, currentGeometry, pagerColorIndex))
}
