/*
 * Holds six lens bar colours: container and content colours for normal and selected items, a
 * pressed selected container colour and a suffix colour.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
public data class CameraLensBarColors(
    public val containerColor: Color,
    public val selectedContainerColor: Color,
    public val pressedSelectedContainerColor: Color,
    public val contentColor: Color,
    public val selectedContentColor: Color,
    public val suffixColor: Color,
)
