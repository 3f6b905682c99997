/*
 * Two placement options, Start or End, for a radio button.
 */
package io.github.dortalor.coui.kmp.preference

public enum class RadioButtonLocation {
    Start,
    End
}
