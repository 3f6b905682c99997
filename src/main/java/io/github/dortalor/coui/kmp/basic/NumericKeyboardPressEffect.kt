package io.github.dortalor.coui.kmp.basic

/** How a pressed [NumericKeyboard] key answers: a ripple circle, or a press scale with light. */
enum class NumericKeyboardPressEffect {
    Ripple,
    Light,
}
