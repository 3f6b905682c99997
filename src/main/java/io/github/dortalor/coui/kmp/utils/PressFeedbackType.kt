/*
 * Lists the press feedback styles None, Tint, Sink and Tilt as a closed set.
 */
package io.github.dortalor.coui.kmp.utils

enum class PressFeedbackType {
    None,
    Tint,
    Sink,
    Tilt,
}
