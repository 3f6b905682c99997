@file:JvmName("PopupSurfaceKt")

package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Resolves the popup panel's paint. With [materialBlur] and a provider from
 * [LocalPopupMaterialBlur], the panel gets the material blur over a
 * transparent color; otherwise it keeps [backgroundColor].
 */
@Composable
internal fun rememberPopupSurface(
    materialBlur: Boolean,
    backgroundColor: Color,
    materialEffect: Boolean,
    backgroundModifier: Modifier = Modifier,
): PopupSurface {
    // Without materialBlur no provider is read.
    val blur: MaterialBlurProvider? = if (materialBlur) LocalPopupMaterialBlur.current else null
    val dark = COUITheme.colorScheme.isDark
    // The blur spec follows the color scheme.
    val paint = remember(blur, dark) {
        // Null both when materialBlur is off and when no provider is present; either way the panel
        // keeps backgroundColor.
        blur?.materialBlur(ListPopupDefaults.materialBlurSpec(dark), RectangleShape)
    }
    // One surface instance per input set.
    return remember(paint, backgroundColor, backgroundModifier, materialEffect) {
        // When blurred, the paint precedes backgroundModifier in the chain, and the color turns
        // transparent so a plain fill does not cover the blur.
        PopupSurface(
            color = if (paint != null) Color.Transparent else backgroundColor,
            backgroundModifier = if (paint != null) paint.then(backgroundModifier) else backgroundModifier,
            materialEffect = materialEffect,
            blurred = paint != null,
        )
    }
}
