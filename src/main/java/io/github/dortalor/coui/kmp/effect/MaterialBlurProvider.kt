/*
 * Contract that turns a blur spec and a shape into a Modifier, supplied through
 * LocalPopupMaterialBlur.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

interface MaterialBlurProvider {
    fun materialBlur(
        spec: MaterialBlurSpec,
        shape: Shape,
    ): Modifier
}
