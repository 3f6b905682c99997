/*
 * Enumerates the three roles a popup list can take.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

@Immutable
internal enum class PopupListRole {
    Standalone,
    Main,
    Sub,
}
