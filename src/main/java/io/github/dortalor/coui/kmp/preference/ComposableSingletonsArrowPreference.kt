/*
 * Defines one shared RowScope composable whose body is empty, so invoking it emits nothing.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val arrowPreferenceContent: @Composable (RowScope.() -> Unit) = {}
