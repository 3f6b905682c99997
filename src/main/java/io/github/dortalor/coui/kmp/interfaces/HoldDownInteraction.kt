package io.github.dortalor.coui.kmp.interfaces

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * A press held from code rather than by a pointer, for example while a menu opened from the
 * component is showing.
 */
sealed interface HoldDownInteraction : Interaction {
    class HoldDown : HoldDownInteraction

    /**
     * Release carries the HoldDown it ends, so both can be paired.
     */
    class Release(val holdDown: HoldDown) : HoldDownInteraction
}

private class HoldDownLock {
    var holdDown: HoldDownInteraction.HoldDown? = null
}

/**
 * Emits [HoldDownInteraction.HoldDown] into [interactionSource] while [triggerBoolean] is true and
 * the matching [HoldDownInteraction.Release] when it turns false or this leaves composition.
 */
@Composable
fun HoldDownObserver(
    triggerBoolean: Boolean,
    interactionSource: MutableInteractionSource,
) {
    val lock = remember(interactionSource) { HoldDownLock() }
    LaunchedEffect(triggerBoolean, interactionSource) {
        val current = lock.holdDown
        if (triggerBoolean && current == null) {
            val holdDown = HoldDownInteraction.HoldDown()
            lock.holdDown = holdDown
            interactionSource.emit(holdDown)
        } else if (!triggerBoolean && current != null) {
            lock.holdDown = null
            interactionSource.emit(HoldDownInteraction.Release(current))
        }
    }
    DisposableEffect(interactionSource) {
        onDispose {
            lock.holdDown?.let { interactionSource.tryEmit(HoldDownInteraction.Release(it)) }
            lock.holdDown = null
        }
    }
}

/**
 * True while this source has a [HoldDownInteraction.HoldDown] without its Release.
 */
@Composable
fun InteractionSource.collectIsHeldDownAsState(): State<Boolean> {
    val isHeldDown = remember { mutableStateOf(false) }
    LaunchedEffect(this) {
        val holdDowns = mutableListOf<HoldDownInteraction.HoldDown>()
        interactions.collect { interaction ->
            when (interaction) {
                is HoldDownInteraction.HoldDown -> holdDowns.add(interaction)
                is HoldDownInteraction.Release -> holdDowns.remove(interaction.holdDown)
            }
            isHeldDown.value = holdDowns.isNotEmpty()
        }
    }
    return isHeldDown
}
