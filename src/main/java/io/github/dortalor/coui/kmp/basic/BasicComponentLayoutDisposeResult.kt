/*
 * Disposal handle that detaches a card list item state when its effect leaves composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.DisposableEffectResult

private class BasicComponentLayoutDisposeResult(
    private val listItem: CardListItemState,
) : DisposableEffectResult {
    override fun dispose() {
        listItem.detach()
    }
}
