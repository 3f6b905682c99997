/*
 * Caps a font scale at a chosen level and rescales an sp size so that its rendered size follows
 * the capped scale rather than the system one. suitableFontScale picks the capped factor, and
 * cappedFontSize divides by the current density's font scale and multiplies by that cap.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Font-scale caps used by COUI components, exposed as explicit levels with a
 * suitableFontScale(current, level) mapping.
 */
object COUIFontScale {
    const val G1: Int = 1
    const val G2: Int = 2
    const val G3: Int = 3
    const val G4: Int = 4
    const val G5: Int = 5

    val ScaleLevels: List<Float> = listOf(0.9f, 1f, 1.15f, 1.35f, 1.6f)

    fun suitableFontScale(fontScale: Float, level: Int): Float {
        if (level < G2) return fontScale

        // Levels above G5 are treated as G5. For example, at level G3 a font scale of 1.3 gives
        // 1.15, and at G4 a scale of 2.0 gives min(2.0, 1.35) = 1.35.
        val clampedLevel = level.coerceAtMost(G5)
        return when (clampedLevel) {
            G2 -> if (fontScale < 1.15f) 1f else 1.15f
            G3 -> when {
                fontScale < 1.15f -> 1f
                fontScale < 1.6f -> 1.15f
                else -> 1.35f
            }
            else -> minOf(fontScale, ScaleLevels[clampedLevel - 1])
        }
    }

    @Composable
    fun cappedFontSize(fontSize: TextUnit, level: Int): TextUnit {
        if (!fontSize.isSp) return fontSize

        val currentFontScale = LocalDensity.current.fontScale
        // A non-positive scale would make the division below invalid, so the size is left as it
        // is.
        if (currentFontScale <= 0f) return fontSize

        // At level G4 and a font scale of 2.0, 16sp becomes 16 × 1.35 / 2 = 10.8sp, which Compose
        // then renders like 16sp at scale 1.35.
        return (fontSize.value * suitableFontScale(currentFontScale, level) / currentFontScale).sp
    }
}
