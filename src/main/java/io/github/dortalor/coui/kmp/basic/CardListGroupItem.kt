/*
 * Holds one grouped card-list entry: its key, its divider flag and its composable content.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable

internal class CardListGroupItem(
    val key: Any?,
    val showDivider: Boolean,
    val content: @Composable () -> Unit
)
