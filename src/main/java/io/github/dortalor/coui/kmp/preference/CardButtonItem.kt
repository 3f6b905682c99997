package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable

/**
 * One card of a [CardButtonPreferenceGroup].
 */
data class CardButtonItem(
    val title: String,
    val onClick: (() -> Unit)?,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
)
