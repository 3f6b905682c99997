/*
 * Holds the per-item state of a card list item: how many times it is attached, whether it is
 * selected, where it sits in its group, divider settings and an animated pressHide fraction.
 * attach and detach keep a count, and dropping to zero also clears selection.
 * hideDividersWhilePressed collects interactions from a source and springs pressHide toward 1
 * while any press or touch enter is open, otherwise toward 0. When that collection ends or is
 * cancelled, pressHide goes back to 0.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.utils.COUITouchInteraction
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class CardListItemState {
    /**
     * A count rather than a flag, so overlapping attach calls each need a matching detach before
     * isAttached turns false.
     */
    private var attached by mutableIntStateOf(0)

    var selected by mutableStateOf(false)
    var position by mutableStateOf(CardListPosition.None)
    var dividerStart by mutableIntStateOf(-1)
    var dividerSuppressed by mutableStateOf(false)
    /**
     * Stays in 0..1 and is written only by hideDividersWhilePressed.
     */
    var pressHide by mutableFloatStateOf(0f)
        private set
    private var pressHideVelocity = 0f

    val isAttached: Boolean
        get() = attached > 0

    fun attach() {
        attached += 1
    }

    fun detach() {
        attached -= 1
        // Extra detach calls clamp at zero, so attach once and detach twice gives 0, not -1, and
        // deselects the item.
        if (attached <= 0) {
            attached = 0
            selected = false
        }
    }

    suspend fun hideDividersWhilePressed(interactionSource: InteractionSource) {
        try {
            coroutineScope {
                val activePresses = mutableListOf<PressInteraction.Press>()
                val activeHovers = mutableListOf<COUITouchInteraction.Enter>()
                var pendingAnimation: Job? = null
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> activePresses += interaction
                        is PressInteraction.Release -> activePresses -= interaction.press
                        is PressInteraction.Cancel -> activePresses -= interaction.press
                        is COUITouchInteraction.Enter -> activeHovers += interaction
                        is COUITouchInteraction.Exit -> activeHovers -= interaction.enter
                        else -> return@collect
                    }
                    // Every open press or enter must close before the target falls back to 0.
                    val target = if (activePresses.isNotEmpty() || activeHovers.isNotEmpty()) 1f else 0f
                    // Only one animation drives pressHide at a time; the new one starts from the
                    // current value and velocity, so reversing mid-spring stays smooth.
                    pendingAnimation?.cancel()
                    pendingAnimation = launch {
                        animate(
                            initialValue = pressHide,
                            targetValue = target,
                            initialVelocity = pressHideVelocity,
                            animationSpec = DividerPressHideSpring,
                        ) { value, velocity ->
                            pressHide = value.coerceIn(0f, 1f)
                            pressHideVelocity = velocity
                        }
                        // Runs only if the spring settles without cancellation, so the next
                        // animation starts from rest.
                        pressHideVelocity = 0f
                    }
                }
            }
        } finally {
            // Cancellation of the collector lands here, leaving dividers fully shown.
            pressHide = 0f
            pressHideVelocity = 0f
        }
    }
}
