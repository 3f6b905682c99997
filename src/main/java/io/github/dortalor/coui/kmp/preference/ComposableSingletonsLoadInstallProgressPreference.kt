/*
 * Supplies a shared RowScope composable with an empty body, so invoking it adds no UI to the row.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val loadInstallProgressPreferenceContent: @Composable (RowScope.() -> Unit) = {}
