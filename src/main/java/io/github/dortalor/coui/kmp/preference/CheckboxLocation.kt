/*
 * Choices for placing the checkbox at the start or end.
 */
package io.github.dortalor.coui.kmp.preference

public enum class CheckboxLocation {
    Start,
    End,
}
