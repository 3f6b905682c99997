/*
 * Bundles the eight colors a lock screen password input draws with, one per visual part.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class LockScreenPasswordInputColors(
    val fieldColor: Color,
    val buttonColor: Color,
    val textColor: Color,
    val hintColor: Color,
    val iconColor: Color,
    val activeIconColor: Color,
    val eyeColor: Color,
    val errorColor: Color,
)
