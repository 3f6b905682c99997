package io.github.dortalor.coui.kmp.basic

/**
 * Symbol shown on a stepper button.
 */
internal enum class StepperSymbol {
    /** Use a minus symbol. */
    Minus,
    /** Use a plus symbol. */
    Plus
}
