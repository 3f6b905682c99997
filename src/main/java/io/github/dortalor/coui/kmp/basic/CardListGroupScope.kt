/*
 * Declares the builder receiver for CardListGroup, where each item call adds one row.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable

interface CardListGroupScope {
    fun item(key: Any? = null, showDivider: Boolean = true, content: @Composable () -> Unit)
}
