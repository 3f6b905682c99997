package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * State of the [SnackbarHost]: the snackbars it shows now. [showSnackbar] adds one and suspends
 * until it is dismissed or its action is performed.
 */
@Stable
class SnackbarHostState {
    private var nextId = 0L

    private val entries = mutableStateListOf<SnackbarEntry>()

    /** The snackbars shown now, in the order they were shown. */
    val currentSnackbars: List<SnackbarEntry>
        get() = entries

    /**
     * Shows a snackbar with [message] and suspends until it is dismissed (by its duration, a swipe
     * or the dismiss button) or its action is performed. Cancelling the caller removes it.
     */
    suspend fun showSnackbar(
        message: String,
        actionLabel: String? = null,
        withDismissAction: Boolean = false,
        duration: SnackbarDuration =
            if (actionLabel == null) SnackbarDuration.Short else SnackbarDuration.Indefinite,
    ): SnackbarResult {
        val visuals = SnackbarVisuals(message, actionLabel, withDismissAction, duration)
        var entry: SnackbarEntry? = null
        try {
            return suspendCancellableCoroutine { continuation ->
                val newEntry = SnackbarEntry(nextId++, SnackbarDataImpl(visuals, continuation))
                entry = newEntry
                entries.add(newEntry)
            }
        } finally {
            entry?.let { removeEntry(it) }
        }
    }

    internal fun removeEntry(entry: SnackbarEntry) {
        entries.remove(entry)
    }

    /** One shown snackbar: a stable [id] for the host's list and its [data]. */
    class SnackbarEntry internal constructor(val id: Long, val data: SnackbarData)

    private class SnackbarDataImpl(
        override val visuals: SnackbarVisuals,
        private val continuation: CancellableContinuation<SnackbarResult>,
    ) : SnackbarData {
        override suspend fun performAction() {
            if (continuation.isActive) continuation.resume(SnackbarResult.ActionPerformed)
        }

        override suspend fun dismiss() {
            if (continuation.isActive) continuation.resume(SnackbarResult.Dismissed)
        }
    }
}
