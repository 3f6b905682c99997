/*
 * Lists three tooltip anchor kinds: normal, toolbar and navigation.
 */
package io.github.dortalor.coui.kmp.basic

enum class TooltipAnchorType {
    Normal,
    Toolbar,
    Navigation,
}
