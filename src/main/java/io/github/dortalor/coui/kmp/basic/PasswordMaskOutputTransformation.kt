package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer

/**
 * Shows every character as a bullet; only the displayed output is changed.
 */
private object PasswordMaskOutputTransformation : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        // One bullet per character keeps offsets aligned between text and display.
        val masked = "\u2022".repeat(length)
        replace(0, length, masked)
    }
}
