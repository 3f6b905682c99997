/*
 * Collects item calls in call order. CardListGroup reads items only after the content lambda
 * returns and emits one row per entry.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable

internal class CardListGroupScopeImpl : CardListGroupScope {
    val items = mutableListOf<CardListGroupItem>()

    override fun item(key: Any?, showDivider: Boolean, content: @Composable () -> Unit) {
        items.add(CardListGroupItem(key, showDivider, content))
    }
}
