/*
 * Immutable value bundling an integer available width with float menu and side offsets and two
 * side-active flags.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

@Immutable
internal data class FloatingAccessoryBarTargets(
    val availableWidth: Int,
    val menuLeft: Float,
    val menuWidth: Float,
    val startLeft: Float,
    val endLeft: Float,
    val startActive: Boolean,
    val endActive: Boolean,
)
