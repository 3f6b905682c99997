/*
 * Carries integer widths for a tab's text, icon and badge.
 */
package io.github.dortalor.coui.kmp.basic

internal class TabContentSpec(
    val textWidth: Int,
    val iconWidth: Int,
    val badgeWidth: Int
)
