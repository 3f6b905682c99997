/*
 * Target layout values that the bar state reads before its animations are initialized.
 */
package io.github.dortalor.coui.kmp.basic

data class FloatingNavigationBarTargets(
    val availableWidth: Int,
    val menuLeft: Float,
    val menuWidth: Float,
    val slotLeft: Float,
    val expansionActive: Boolean,
)
