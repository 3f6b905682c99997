/*
 * Holds an item's enabled flag as observable state and its click action as a plain field.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class FloatingEditToolbarItemHandle {
    var enabled by mutableStateOf(true)
    var onClick: () -> Unit = {}
}
