/*
 * Crossfades two title alpha animations in the receiver scope, fading one to 0 and the other to 1
 * in parallel with TitleCrossfadeSpec.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchTitleCrossfade(
    exitAlpha: Animatable<Float, AnimationVector1D>,
    enterAlpha: Animatable<Float, AnimationVector1D>,
): Job {
    launch {
        exitAlpha.animateTo(targetValue = 0f, animationSpec = TitleCrossfadeSpec)
    }
    // Only the fade-in job is returned, and cancelling it leaves the sibling fade-out running.
    return launch {
        enterAlpha.animateTo(targetValue = 1f, animationSpec = TitleCrossfadeSpec)
    }
}
