/*
 * Builds the suspend block that moves the tab indicator to a newly selected tab. The indicator is
 * described by start edges fromLeft/fromRight, the tab targetIndex, and progress from 0 to 1
 * between them. The block moves the start edges to where the indicator sits now, retargets, and
 * animates progress while the strip scrolls to the new tab. previousIndex holds the tab being left
 * while that slide runs and is set to -1 when the slide finishes or is skipped.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.min

/** Easing of the indicator's slide and of the strip's scroll to a newly selected tab. */
internal val IndicatorEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

internal fun tabRowIndicatorAnimation(
    selectedTabIndex: Int,
    progress: Animatable<Float, AnimationVector1D>,
    strip: TabStripScroller,
    scope: CoroutineScope,
    currentGeometry: State<UnderlineTabGeometry>,
    targetIndex: MutableIntState,
    pagerDragging: MutableState<Boolean>,
    previousIndex: MutableIntState,
    fromLeft: MutableFloatState,
    fromRight: MutableFloatState
): suspend CoroutineScope.() -> Unit = {
    val geo = currentGeometry.value
    if (targetIndex.intValue != selectedTabIndex && !geo.isEmpty) {
        if (pagerDragging.value) {
            // The pager already moves the indicator; just settle on the new tab.
            targetIndex.intValue = selectedTabIndex
            previousIndex.intValue = -1
            progress.snapTo(1f)
        } else {
            // Start from wherever the indicator currently is, even mid-animation.
            val p = progress.value
            // Interpolating at the current progress gives the indicator's present edges, so a
            // slide interrupted halfway continues from where it stopped.
            fromLeft.floatValue = lerp(fromLeft.floatValue, geo.indicatorLeft(targetIndex.intValue), p)
            fromRight.floatValue = lerp(fromRight.floatValue, geo.indicatorRight(targetIndex.intValue), p)
            // The slide lasts 150 ms plus 50 ms per tab crossed, capped at 300 ms: one tab takes
            // 200 ms, three or more take 300 ms.
            val duration = min(300, abs(selectedTabIndex - targetIndex.intValue) * 50 + 150)
            previousIndex.intValue = targetIndex.intValue
            targetIndex.intValue = selectedTabIndex
            progress.snapTo(0f)
            strip.animateTo(
                scope,
                geo.scrollTargetFor(selectedTabIndex.toFloat()),
                tween(durationMillis = 300, easing = IndicatorEasing)
            )
            // This suspends until the slide ends, so previousIndex is reset only afterwards.
            progress.animateTo(1f, tween(durationMillis = duration, easing = IndicatorEasing))
            previousIndex.intValue = -1
        }
    } else {
        // Reached when the index is unchanged or the geometry is empty, so the indicator just
        // takes the tab without sliding.
        targetIndex.intValue = selectedTabIndex
        progress.snapTo(1f)
    }
}
