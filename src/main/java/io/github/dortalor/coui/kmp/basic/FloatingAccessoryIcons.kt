/*
 * Crossfades from one vector icon to another, keeping the previous icon in outgoing while it fades
 * out. current and outgoing are Compose state, and the four Animatables hold the fade and scale
 * progress that replace reads and drives. When fullEffect is true, scale animates along with
 * alpha; otherwise scale is held at 1. replace suspends until its animations finish and then
 * clears outgoing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

import io.github.dortalor.coui.kmp.effect.TouchMotion

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class FloatingAccessoryIcons(initial: ImageVector) {
    var current by mutableStateOf(initial)
    var outgoing by mutableStateOf<ImageVector?>(null)

    /**
     * The second argument is the visibility threshold at which each animation counts as settled.
     */
    val incomingAlpha = Animatable(1f, 0.001f)
    val incomingScale = Animatable(1f, 0.001f)
    val outgoingAlpha = Animatable(0f, 0.001f)
    val outgoingScale = Animatable(0f, 0.001f)

    suspend fun replace(icon: ImageVector, fullEffect: Boolean) {
        // Visibility is alpha, times scale under fullEffect; for example, alpha .6 and scale .5
        // give .3.
        val incomingVisibility = incomingAlpha.value * if (fullEffect) incomingScale.value else 1f
        val outgoingVisibility = if (outgoing == null) {
            0f
        } else {
            outgoingAlpha.value * if (fullEffect) outgoingScale.value else 1f
        }
        // The current icon only takes the outgoing slot when it is more visible than the icon already leaving.
        if (outgoing == null || outgoingVisibility < incomingVisibility) {
            outgoing = current
            outgoingAlpha.snapTo(incomingAlpha.value)
            outgoingScale.snapTo(if (fullEffect) incomingScale.value else 1f)
        }
        // A nearly invisible leaving icon skips the crossfade; for example, alpha .04 at scale 1
        // gives .04, so the new icon is shown fully at once.
        if ((outgoingAlpha.value * if (fullEffect) outgoingScale.value else 1f) < .05f) {
            outgoing = null
            outgoingAlpha.snapTo(0f)
            outgoingScale.snapTo(0f)
            current = icon
            incomingAlpha.snapTo(1f)
            incomingScale.snapTo(1f)
            return
        }

        current = icon
        incomingAlpha.snapTo(0f)
        incomingScale.snapTo(if (fullEffect) 0f else 1f)
        val motion = TouchMotion.spring(.5f, .4f, .001f)
        // coroutineScope returns only after all launched animations end; if replace is cancelled,
        // the clear below never runs.
        coroutineScope {
            if (fullEffect) {
                launch { outgoingScale.animateTo(0f, motion) }
                launch { incomingScale.animateTo(1f, motion) }
            }
            launch { outgoingAlpha.animateTo(0f, TouchMotion.spring(if (fullEffect) .15f else .1f, 0f, .001f)) }
            launch { incomingAlpha.animateTo(1f, TouchMotion.spring(if (fullEffect) .2f else .15f, 0f, .001f)) }
        }
        outgoing = null
    }
}
