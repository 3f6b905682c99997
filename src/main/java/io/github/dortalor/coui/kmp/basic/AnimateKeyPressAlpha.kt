/*
 * Restarts a key's press circle from invisible and fades it up to maxAlpha over 100 ms.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.tween

internal suspend fun animateKeyPressAlpha(key: NumericKeyDotState, maxAlpha: Float) {
    key.normalAlpha.snapTo(0f)
    key.normalAlpha.animateTo(maxAlpha, tween(100, 0, KeyCouiOutEase))
}
