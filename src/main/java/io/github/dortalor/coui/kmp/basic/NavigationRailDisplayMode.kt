/*
 * Ways a navigation rail can show its items' icons and labels.
 */
package io.github.dortalor.coui.kmp.basic

enum class NavigationRailDisplayMode {
    IconAndText,
    IconOnly,
    TextOnly,
    IconWithSelectedLabel,
}
