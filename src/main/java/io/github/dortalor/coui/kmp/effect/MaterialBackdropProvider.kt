/*
 * Contract that turns a backdrop spec and a shape into a Modifier, supplied through
 * LocalMaterialBackdrop.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

interface MaterialBackdropProvider {
    fun materialBackdrop(
        spec: MaterialBackdropSpec,
        shape: Shape,
    ): Modifier
}
