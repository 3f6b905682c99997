/*
 * Declares one empty RowScope composable value that lays out nothing inside the row.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val switchPreferenceContent: @Composable (RowScope.() -> Unit) = {}
