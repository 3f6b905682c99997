/*
 * Two sizes for the start margin of a category header.
 */
package io.github.dortalor.coui.kmp.preference

public enum class PreferenceCategoryMarginStartType {
    Small,
    Large
}
