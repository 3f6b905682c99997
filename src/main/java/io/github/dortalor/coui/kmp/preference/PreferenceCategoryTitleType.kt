/*
 * Title sizes; PreferenceCategory also derives the default title color from these.
 */
package io.github.dortalor.coui.kmp.preference

public enum class PreferenceCategoryTitleType {
    Small,
    Medium,
    Large
}
