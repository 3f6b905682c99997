/*
 * Lists the five material choices a button can take, including Auto.
 */
package io.github.dortalor.coui.kmp.basic

enum class ButtonMaterial {
    Auto,
    None,
    Primary,
    Secondary,
    Transparent
}
