/*
 * Groups the colors for the app-info name, version line and copy popup.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.ui.graphics.Color

data class AppInfoPreferenceColors(
    val nameColor: Color,
    val versionColor: Color,
    val copyPopupColor: Color,
    val copyPopupContentColor: Color,
)
