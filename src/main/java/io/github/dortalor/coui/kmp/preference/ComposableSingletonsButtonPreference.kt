/*
 * Provides a reusable no-op RowScope composable lambda; calling it draws no content.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal val buttonPreferenceContent: @Composable (RowScope.() -> Unit) = {}
