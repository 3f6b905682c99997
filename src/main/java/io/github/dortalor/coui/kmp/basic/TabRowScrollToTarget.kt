package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a coroutine body that reads the geometry and target index only when it runs, not when it
 * is built.
 */
internal fun tabRowScrollToTarget(
    strip: TabStripScroller,
    currentGeometry: State<UnderlineTabGeometry>,
    targetIndex: MutableIntState
): suspend CoroutineScope.() -> Unit = {
    // Jump the strip straight to the current target without animating.
    strip.stop()
    strip.value = currentGeometry.value.scrollTargetFor(targetIndex.intValue.toFloat())
}
