/*
 * Builds a collector of the pager's fractional page position that keeps the strip scrolled in step
 * with the pager and updates which tab is coloured.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

internal fun tabRowPagerPositionCollector(
    strip: TabStripScroller,
    currentGeometry: State<UnderlineTabGeometry>,
    pagerColorIndex: MutableIntState
): FlowCollector<Float> {
    var lastOffset = Float.NaN
    return FlowCollector { position ->
        if (position.isNaN()) {
            lastOffset = Float.NaN
            return@FlowCollector
        }
        // Offset is the fraction past the page, e.g. 2.7 gives 0.7; a jump above 0.5, such as 0.9
        // to 0.1, means a boundary was crossed.
        val offset = position - floor(position)
        // Update the coloured tab when the pager settles on a page or wraps past a page boundary.
        if (offset == 0f || !lastOffset.isNaN() && abs(offset - lastOffset) > 0.5f) {
            pagerColorIndex.intValue =
                position.roundToInt().coerceIn(0, max(0, currentGeometry.value.lastIndex))
        }
        lastOffset = offset
        strip.stop()
        strip.value = currentGeometry.value.scrollTargetFor(position)
    }
}
