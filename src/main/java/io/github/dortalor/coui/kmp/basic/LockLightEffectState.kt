/*
 * Animates two values between 0 and 1 as the pressed state changes. animate runs both animations
 * concurrently and suspends until both finish.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class LockLightEffectState {
    val inner = Animatable(0f)
    val outer = Animatable(0f)

    suspend fun animate(pressed: Boolean) = coroutineScope {
        val target = if (pressed) 1f else 0f
        launch {
            inner.animateTo(target, LightSpringFast)
        }
        launch {
            // On release, the outer value uses a different spec from the inner one.
            outer.animateTo(target, if (pressed) LightSpringFast else LightSpringSlow)
        }
    }
}
