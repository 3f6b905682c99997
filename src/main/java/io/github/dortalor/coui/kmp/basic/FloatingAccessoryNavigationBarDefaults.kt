/*
 * Default values: a fixed 56 dp accessory size, and an icon tint that must be read inside
 * composition from COUITheme's labelPrimary color.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingAccessoryNavigationBarDefaults {
    val accessorySize: Dp = 56.dp

    @Composable
    fun iconTint(): Color = COUITheme.colorScheme.labelPrimary
}
