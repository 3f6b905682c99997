package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The popup panel's paint: its background [color], the [backgroundModifier]
 * chain (carrying the material blur when [blurred]) and whether the material
 * effect is on.
 */
internal class PopupSurface(
    val color: Color,
    val backgroundModifier: Modifier,
    val materialEffect: Boolean,
    val blurred: Boolean = false,
)
