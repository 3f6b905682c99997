package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable

/**
 * Data class representing an entrance card item.
 *
 * @param title The primary title of the item.
 * @param summary Optional summary text.
 * @param type The style of the card (Small or Large).
 * @param icon Optional composable for the icon.
 * @param statusOn Whether the status is on.
 * @param enabled Whether the item is enabled.
 * @param onClick Callback invoked when the item is clicked.
 */
data class CardEntranceItem(
    val title: String,
    val summary: String? = null,
    val type: CardEntranceType = CardEntranceType.Small,
    val icon: (@Composable () -> Unit)? = null,
    val statusOn: Boolean = false,
    val enabled: Boolean = true,
    val onClick: (() -> Unit)? = null,
)
