/*
 * Animates a rolling number: update compares the old and new formatted text, then either rolls the
 * whole number through wholeFrom, wholeDirection and wholeProgress, or rolls each changed digit
 * through places. Every animation runs from 0 to 1 in the caller's scope.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 保存滚动数字的目标值、整体滚动状态与每一位独立的滚动动画。
internal class RollingNumberState(initial: Int, initialPadding: Int) {
    var target by mutableIntStateOf(initial)
    var padding by mutableIntStateOf(initialPadding)
    var wholeFrom by mutableIntStateOf(initial)
    var wholeDirection by mutableIntStateOf(1)
    val wholeProgress = Animatable(1f)
    val places = List(10) { RollingPlace() }

    fun update(value: Int, newPadding: Int, rollOnesDigit: Boolean, scope: CoroutineScope) {
        val oldTarget = target
        val oldText = formatRolling(oldTarget, padding)
        val newText = formatRolling(value, newPadding)
        padding = newPadding
        // Padding is stored before this return, so a change to padding alone starts no animation.
        if (oldTarget == value) return

        val direction = if (value >= oldTarget) 1 else -1
        target = value
        // A change in text length or sign cannot be shown digit by digit, so the whole number
        // rolls instead.
        if (oldText.length != newText.length || (oldTarget < 0) != (value < 0)) {
            wholeFrom = oldTarget
            wholeDirection = direction
            // This ends any digit rolls that are still running.
            places.forEach { scope.launch { it.progress.snapTo(1f) } }
            scope.launch {
                wholeProgress.snapTo(0f)
                wholeProgress.animateTo(
                    1f,
                    tween(RollingNumberDefaults.rollDurationMillis, easing = ROLL_EASING),
                )
            }
            return
        }

        var divisor = 1L
        // Widening to Long first matters because abs(Int.MIN_VALUE) stays negative.
        val digits = abs(oldTarget.toLong())
        val nextDigits = abs(value.toLong())
        val length = newText.trimStart('-').length
        for (index in 0 until length) {
            val from = ((digits / divisor) % 10).toInt()
            val to = ((nextDigits / divisor) % 10).toInt()
            divisor *= 10
            // Example: 129 to 131 at equal length rolls the tens from 2 to 3 and the ones from 9
            // to 1, but not the hundreds; without rollOnesDigit the ones stay put.
            if (from == to || (index == 0 && !rollOnesDigit)) continue
            val place = places[index]
            place.from = from
            place.direction = direction
            scope.launch {
                place.progress.snapTo(0f)
                place.progress.animateTo(
                    1f,
                    tween(RollingNumberDefaults.rollDurationMillis, easing = ROLL_EASING),
                )
            }
        }
    }
}
