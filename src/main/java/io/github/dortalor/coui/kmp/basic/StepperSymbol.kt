package io.github.dortalor.coui.kmp.basic

/**
 * Symbol shown on a stepper button.
 */
private enum class StepperSymbol {
    /** Use a minus symbol. */
    Minus,
    /** Use a plus symbol. */
    Plus
}
