package io.github.dortalor.coui.kmp.basic

/**
 * Defines how navigation items are displayed in a navigation bar.
 */
enum class NavigationBarDisplayMode {
    /**
     * Displays both the icon and the text label for navigation items.
     */
    IconAndText,

    /**
     * Displays only the icon for navigation items, without any text labels.
     */
    IconOnly,

    /**
     * Displays only the text label for navigation items, without any icons.
     */
    TextOnly,

    /**
     * Displays the icon for all items and the text label only for the currently selected item.
     */
    IconWithSelectedLabel
}
