package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Fades a shown scroll bar out after a delay: [schedule] replaces any pending fade, [cancel]
 * drops it. Each new opacity goes to [onOpacity].
 */
internal class ScrollBarFadeOut(
    private val coroutineScope: CoroutineScope,
    private val onOpacity: (Float) -> Unit,
) {
    private var job: Job? = null

    fun schedule(delayMillis: Int) {
        job?.cancel()
        job = coroutineScope.launch {
            delay(delayMillis.toLong())
            animate(1f, 0f, animationSpec = tween(ScrollBarDefaults.fadeDurationMillis)) { value, _ ->
                onOpacity(value)
            }
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
