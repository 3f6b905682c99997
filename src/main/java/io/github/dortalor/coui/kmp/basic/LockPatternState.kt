package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the state of a lock pattern: the selected cells, the display mode and the
 * per-dot animation state.
 */
class LockPatternState {

    /** Snapshot copy of the selected cells. */
    val pattern: List<LockPatternCell> get() = cells.toList()

    /** Selected cells, in selection order. */
    internal val cells = mutableStateListOf<LockPatternCell>()

    var displayMode by mutableStateOf(LockPatternDisplayMode.Correct)
        private set

    /** Lookup of selected cells, indexed by row and column. */
    internal val selected = Array(3) { BooleanArray(3) }

    /** Bumped on every [cells] mutation so readers of [selected] recompose. */
    internal var selectionVersion by mutableIntStateOf(0)

    internal var inProgress by mutableStateOf(false)

    internal var progress by mutableStateOf(Offset.Unspecified)

    internal var pathAlpha by mutableFloatStateOf(1f)

    internal var animateElapsed by mutableLongStateOf(0L)

    /** Bumped each time [LockPatternDisplayMode.Wrong] is set. */
    internal var wrongToken by mutableIntStateOf(0)

    /** Bumped each time [LockPatternDisplayMode.FingerprintNoMatch] is set. */
    internal var fingerprintToken by mutableIntStateOf(0)

    internal var handledWrongToken = 0

    internal var handledFingerprintToken = 0

    internal var wrongHaptic = false

    internal var wrongJob: Job? = null

    internal var fingerprintJob: Job? = null

    /** Set when a clear is requested while [wrongJob] is still active. */
    internal var pendingClear = false

    internal var scope: CoroutineScope? = null

    internal val dots: Array<LockPatternDotState> = Array(9) { LockPatternDotState() }

    /**
     * Row-major index: row 1, column 2 gives dot 5. Row and column must be in 0..2.
     */
    internal fun dot(cell: LockPatternCell): LockPatternDotState =
        dots[cell.row * 3 + cell.column]

    internal val animateLookup = Array(3) { BooleanArray(3) }

    fun setDisplayMode(mode: LockPatternDisplayMode, hapticFeedback: Boolean = true) {
        if (mode == LockPatternDisplayMode.Animate) {
            // Animate throws IllegalStateException on an empty pattern.
            check(cells.isNotEmpty()) {
                "you must have a pattern to animate if you want to set the display mode to animate"
            }
            // Restart the animation from its beginning.
            animateElapsed = 0L
        }
        displayMode = mode
        if (mode == LockPatternDisplayMode.Wrong) {
            // Haptics only make sense when more than one dot was drawn.
            wrongHaptic = hapticFeedback && cells.size > 1
            // A token change is seen even when the mode was already Wrong.
            wrongToken++
        }
        if (mode == LockPatternDisplayMode.FingerprintNoMatch) {
            fingerprintToken++
        }
    }

    fun setPattern(mode: LockPatternDisplayMode, pattern: List<LockPatternCell>) {
        // Drop any deferred clear and stop running feedback, so neither acts on the new pattern.
        pendingClear = false
        wrongJob?.cancel()
        fingerprintJob?.cancel()
        dots.forEach {
            it.innerOverride = 0f
            it.hideDot = false
        }
        cells.clear()
        cells.addAll(pattern)
        // Clear the old marks before marking the new cells.
        clearLookup()
        pattern.forEach { selected[it.row][it.column] = true }
        pathAlpha = 1f
        // The plain arrays are not observed, so bump the version after changing them.
        selectionVersion++
        setDisplayMode(mode)
    }

    /** Clears the pattern, or defers the clear until the running wrong feedback ends. */
    fun clearPattern() {
        // Wrong feedback is still running, so the clear is deferred until it ends.
        if (wrongJob?.isActive == true) {
            pendingClear = true
        } else {
            reset()
        }
    }

    /** Plays the staggered dot entrance animation and suspends until it completes. */
    suspend fun animateEnter() {
        // Without a scope nothing is animated and this returns at once.
        val scope = this.scope ?: return
        val jobs = dots.mapIndexed { index, dot ->
            dot.enterAlpha.snapTo(0f)
            dot.enterTranslate.snapTo(1f)
            // Each dot starts 16 ms after the previous one. Dot 8 starts translating at 128 ms and
            // fading in at 128 + 166 = 294 ms.
            val stagger = index * 16
            listOf(
                scope.launch {
                    dot.enterAlpha.animateTo(1f, tween(167, stagger + 166, CouiEase))
                },
                scope.launch {
                    dot.enterTranslate.animateTo(0f, tween(500, stagger, CouiInEase))
                },
            )
        }
        // Wait on every launched job so the caller resumes only after the slowest animation. The
        // last dot's translate finishes at 8 * 16 + 500 = 628 ms.
        jobs.flatten().forEach { it.join() }
    }

    internal fun clearLookup() {
        for (r in 0 until 3) {
            for (c in 0 until 3) {
                selected[r][c] = false
            }
        }
    }

    internal fun reset() {
        pathAlpha = 1f
        dots.forEach { it.innerOverride = -1f }
        cells.clear()
        clearLookup()
        selectionVersion++
        displayMode = LockPatternDisplayMode.Correct
    }
}
