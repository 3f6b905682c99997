/*
 * Hides the software keyboard when the sheet is not shown but the IME bottom inset is still above
 * zero; with a null controller it does nothing.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density

@Suppress("UnusedPrivateMember")
private suspend fun hideKeyboardIfHidden(
    show: Boolean,
    imeInsets: WindowInsets,
    hostDensity: Density,
    keyboardController: SoftwareKeyboardController?,
) {
    if (!show && imeInsets.getBottom(hostDensity) > 0) {
        keyboardController?.hide()
    }
}
