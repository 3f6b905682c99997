/*
 * Mutable holder of capsule settings; only material and fallbackColor are snapshot state, so only
 * writes to those two trigger recomposition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

class SearchBarCapsuleInfo {
    var material: Boolean by mutableStateOf(false)

    var fallbackColor: Color by mutableStateOf(Color.Unspecified)

    var horizontalPaddingPx: Int = -1

    var stateProgress: (() -> Float)? = null

    var actionReachPx: Int = 0
    var outerReachPx: Int = 0

}
