package io.github.dortalor.coui.kmp.popup

import kotlinx.coroutines.Job

/**
 * Holds the deferred "open the menu" coroutine [Job] scheduled by an anchor, so it can be
 * cancelled or replaced later.
 */
internal class ClickSelectPendingOpen {
    /**
     * Null when no open is scheduled; holds at most one job at a time.
     */
    var job: Job? = null
}
