/*
 * Restarts a key's press scale at 1 and grows it to 2.15 over 100 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween

internal suspend fun animateKeyPressScale(key: NumericKeyDotState) {
    key.normalScale.snapTo(1f)
    key.normalScale.animateTo(2.15f, tween(100, 0, KeyCouiOutEase))
}
