/*
 * Builds a Compose spring from a damping ratio and a response period, with stiffness
 * (2π/response)²; e.g. response 0.5 gives about 157.9.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import kotlin.math.PI

fun <T> folmeSpring(damping: Float, response: Float, visibilityThreshold: T? = null): SpringSpec<T> {
    val omega = (2 * PI / response)
    val stiffness = (omega * omega).toFloat()
    return spring(damping, stiffness, visibilityThreshold)
}
