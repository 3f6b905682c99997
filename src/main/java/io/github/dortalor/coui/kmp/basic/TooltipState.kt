package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.BasicTooltipDefaults
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * The state that controls the visibility of a [TooltipBox].
 */
@Stable
interface TooltipState {
    /** Its target is true while the tooltip is shown and false once it is asked to hide. */
    val transition: MutableTransitionState<Boolean>

    /** Whether the tooltip's popup is in the composition, including its exit animation. */
    val isVisible: Boolean

    /** A persistent tooltip stays until it is dismissed; otherwise it hides after a while. */
    val isPersistent: Boolean

    /** Shows the tooltip and suspends until it is dismissed or its time runs out. */
    suspend fun show(mutatePriority: MutatePriority = MutatePriority.Default)

    /** Hides the tooltip. */
    fun dismiss()

    /** Cancels a pending [show] when the tooltip leaves the composition. */
    fun onDispose()
}

/**
 * Keeps the popup while the exit animation runs: [TooltipAnimatedContent] holds the exit with
 * [setExitHold] and ends it with [finishExit]; every [dismiss] is counted in [dismissRequests].
 */
@Stable
internal class TooltipStateImpl(
    initialIsVisible: Boolean,
    override val isPersistent: Boolean,
    private val mutatorMutex: MutatorMutex,
) : TooltipState {
    override val transition: MutableTransitionState<Boolean> = MutableTransitionState(initialIsVisible)

    private var holdingExit by mutableStateOf(initialIsVisible)

    var dismissRequests by mutableIntStateOf(0)
        private set

    private var job: CancellableContinuation<Unit>? = null

    override val isVisible: Boolean
        get() = transition.targetState || holdingExit

    fun setExitHold(hold: Boolean) {
        holdingExit = hold
    }

    fun finishExit() {
        holdingExit = false
    }

    @OptIn(ExperimentalFoundationApi::class)
    override suspend fun show(mutatePriority: MutatePriority) {
        val cancellableShow: suspend () -> Unit = {
            suspendCancellableCoroutine { continuation ->
                transition.targetState = true
                job = continuation
            }
        }
        mutatorMutex.mutate(mutatePriority) {
            try {
                if (isPersistent) {
                    cancellableShow()
                } else {
                    withTimeout(BasicTooltipDefaults.TooltipDuration) { cancellableShow() }
                }
            } finally {
                if (mutatePriority != MutatePriority.PreventUserInput) dismiss()
            }
        }
    }

    override fun dismiss() {
        transition.targetState = false
        dismissRequests++
    }

    /** Hides the tooltip without its exit animation. */
    fun dismissImmediately() {
        transition.targetState = false
        holdingExit = false
    }

    override fun onDispose() {
        job?.cancel()
    }
}
