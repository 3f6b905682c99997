/*
 * Plays a staggered entrance animation over twelve key states. For each key it snaps fade and
 * offset to their start values, then launches separate fade and slide animations in the stored
 * scope, and suspends until every launched job finishes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NumericKeyboardState {
    internal val keys = Array(12) { NumericKeyDotState() }
    internal var scope: CoroutineScope? = null

    /**
     * Does nothing if scope is still null, so scope must be assigned before calling.
     */
    suspend fun animateEnter(hasLeftKey: Boolean = false) {
        val currentScope = scope ?: return
        val jobs = mutableListOf<Job>()

        for (index in 0 until 12) {
            // Without a left key, the last two keys move up one stagger slot.
            val staggerIndex =
                when (index) {
                    // Example: without a left key, index 11 uses slot 10, so its slide starts at
                    // 160 ms and its fade at 166 + 160 = 326 ms.
                    10 -> if (hasLeftKey) 10 else 9
                    11 -> if (hasLeftKey) 11 else 10
                    else -> index
                }
            val key = keys[index]
            // Start hidden and shifted before animating in.
            key.enterAlpha.snapTo(0f)
            key.enterTranslate.snapTo(1f)
            jobs +=
                currentScope.launch {
                    key.enterAlpha.animateTo(
                        targetValue = 1f,
                        animationSpec =
                            tween(
                                durationMillis = 167,
                                delayMillis = 166 + staggerIndex * 16,
                                easing = KeyCouiEase,
                            ),
                    )
                }
            jobs +=
                currentScope.launch {
                    key.enterTranslate.animateTo(
                        targetValue = 0f,
                        animationSpec =
                            tween(
                                durationMillis = 500,
                                delayMillis = staggerIndex * 16,
                                easing = KeyCouiInEase,
                            ),
                    )
                }
        }

        // Joining every job makes the caller resume only after the last fade ends.
        jobs.forEach { it.join() }
    }
}
