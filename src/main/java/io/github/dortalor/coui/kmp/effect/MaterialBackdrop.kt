/*
 * Composition locals for supplying backdrop and popup blur providers; both default to null, so
 * readers must handle absence.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.staticCompositionLocalOf

val LocalMaterialBackdrop =
    staticCompositionLocalOf<MaterialBackdropProvider?> { null }

val LocalPopupMaterialBlur =
    staticCompositionLocalOf<MaterialBlurProvider?> { null }
