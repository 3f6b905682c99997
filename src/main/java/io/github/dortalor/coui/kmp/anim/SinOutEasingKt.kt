/*
 * Easing following sin(x·π/2), rising quickly then flattening at 1.
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.Easing
import kotlin.math.PI
import kotlin.math.sin

val SinOutEasing = Easing { x ->
    sin((x * PI / 2f).toFloat())
}
