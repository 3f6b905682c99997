/*
 * Data-class wrapper that turns a card-list group index into a key compared by value.
 */
package io.github.dortalor.coui.kmp.basic

internal data class CardListGroupIndexKey(val index: Int)
