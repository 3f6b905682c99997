package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Menangani satu gerakan sentuhan pada pola kunci.
 * Menyerahkan pelacakan titik dan garis seret ke [PatternTouch].
 *
 * @param padH Bantalan horizontal area pola.
 * @param padV Bantalan vertikal area pola.
 * @param state Pengontrol Pola Kunci untuk menyimpan/memperbarui jalur secara dinamis.
 * @param scope Cakupan koroutin lokal untuk memicu animasi garis secara asinkron.
 * @param currentStealth Status kondisi tersembunyi (true/false).
 * @param currentHapticEnabled Status mengaktifkan respon getaran sentuhan.
 * @param currentHaptic Pemicu umpan balik haptik.
 * @param currentOnStart Callback saat pola dimulai.
 * @param currentOnAdded Callback saat sel ditambahkan ke pola.
 * @param currentOnCleared Callback saat gerakan dibatalkan dan pola yang sedang digambar dihapus.
 * @param currentOnDetected Callback dengan pola akhir saat sentuhan dilepas.
 */
internal suspend fun AwaitPointerEventScope.awaitLockPatternGesture(
    padH: Float,
    padV: Float,
    state: LockPatternState,
    scope: CoroutineScope,
    currentStealth: State<Boolean>,
    currentHapticEnabled: State<Boolean>,
    currentHaptic: State<(CouiHapticEffect) -> Unit>,
    currentOnStart: State<() -> Unit>,
    currentOnAdded: State<(List<LockPatternCell>) -> Unit>,
    currentOnCleared: State<() -> Unit>,
    currentOnDetected: State<(List<LockPatternCell>) -> Unit>
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Built from the current size on every gesture, so a resize between gestures is picked up.
    val grid = PatternGrid(size.width.toFloat(), size.height.toFloat(), padH, padV)
    // Stealth is read once per gesture; haptic and callbacks read their State when invoked, so
    // they always use the latest values.
    val touch = PatternTouch(
        state = state,
        grid = grid,
        scope = scope,
        stealth = currentStealth.value,
        onHit = { if (currentHapticEnabled.value) currentHaptic.value(CouiHapticEffect.Switch) },
        onStart = { currentOnStart.value() },
        onAdded = { currentOnAdded.value(it) }
    )
    down.consume()
    touch.down(down.position)
    var cancelled = false
    var ev = awaitPointerEvent()
    loop@ while (true) {
        // Falls back to the first change when the original pointer is absent from the event.
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: ev.changes.first()
        when {
            !ch.pressed -> { ch.consume(); break@loop }
            // Sudah dikonsumsi oleh pihak lain: gerakan dibatalkan.
            ch.isConsumed -> { cancelled = true; break@loop }
        }
        touch.move(ch); ch.consume(); ev = awaitPointerEvent()
    }
    // A consumed change discards the pattern, and onCleared fires only if a pattern was in
    // progress.
    if (cancelled) {
        if (state.inProgress) {
            state.inProgress = false
            state.reset()
            currentOnCleared.value()
        }
    } else if (state.cells.isNotEmpty()) {
        // A release with no cells reports nothing; otherwise drag lines stop and the pattern is
        // reported.
        state.inProgress = false
        state.dots.forEach { dot ->
            dot.lineJob?.cancel()
            scope.launch { dot.lineEnd.snapTo(Offset.Unspecified) }
        }
        currentOnDetected.value(state.pattern)
    }
}
