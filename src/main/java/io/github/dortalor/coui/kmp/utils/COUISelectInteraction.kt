/*
 * Interaction types for selecting and unselecting, where each Unselect carries the Select it ends.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.interaction.Interaction

/**
 * 用于描述选中/取消选中的Interaction
 */
sealed interface COUISelectInteraction : Interaction {
    class Select() : COUISelectInteraction
    class Unselect(val select: Select) : COUISelectInteraction
}
