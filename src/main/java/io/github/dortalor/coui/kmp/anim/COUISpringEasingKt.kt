/*
 * Builds a Compose spring with stiffness (2π/response)² and damping ratio 1 − bounce floored at 0;
 * a response of 0 is treated as 1.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import kotlin.math.PI

fun <T> couiSpring(response: Float, bounce: Float = 0f, visibilityThreshold: T? = null): SpringSpec<T> {
    val omega = 2.0f * PI.toFloat() / if (response == 0f) 1f else response
    return spring(
        dampingRatio = (1.0f - bounce).coerceAtLeast(0.0f),
        stiffness = omega * omega,
        visibilityThreshold = visibilityThreshold
    )
}
