/*
 * Groups seven colors for top tips; as a data class, it supports value equality and copy for
 * changing single colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

data class TopTipsColors(
    val containerColor: Color,
    val titleColor: Color,
    val contentColor: Color,
    val actionColor: Color,
    val actionContentColor: Color,
    val closeButtonColor: Color,
    val closeIconColor: Color
)
