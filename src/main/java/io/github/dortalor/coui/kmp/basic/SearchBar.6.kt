package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Applies the search bar lift, driven by [expanded] and [targetTop].
 */
fun Modifier.searchBarLift(expanded: Boolean, targetTop: Dp = 0.dp): Modifier {
    // Appended last, so modifiers earlier in the chain wrap this lift.
    return this then SearchBarLiftElement(expanded, targetTop)
}
