/*
 * Keeps a single empty row-scoped composable instance; invoking it composes no children.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val switchLoadingPreferenceContent: @Composable (RowScope.() -> Unit) = {}
