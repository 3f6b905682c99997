/*
 * Interaction types for touch-select enter and exit, where each Exit carries its matching Enter.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.interaction.Interaction

/**
 * 用于描述触摸选中进入/退出的Interaction
 */
sealed interface COUITouchSelectInteraction : Interaction {
    class Enter() : COUITouchSelectInteraction
    class Exit(val enter: Enter) : COUITouchSelectInteraction
}
