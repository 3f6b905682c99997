/*
 * Enumerates three text field modes: Rectangle, Line and None.
 */
package io.github.dortalor.coui.kmp.basic

enum class TextFieldMode {
    Rectangle,
    Line,
    None
}
