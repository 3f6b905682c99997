/*
 * Derives crossfade alphas for two texts from one shared progress value; neither alpha changes
 * until progress passes 0.5.
 */
package io.github.dortalor.coui.kmp.basic

object TwoTextButtonDefaults {
    val TextFadeStartProgress = 0.5f
    val TextFadeEndProgress = 0.85f
    val TextFadeRange = 0.35f

    /**
     * Stays at 1 through 0.5, then falls linearly to 0 at 0.85; for example, at 0.7 the alpha is
     * (0.85 - 0.7) / 0.35 ≈ 0.43.
     */
    fun outgoingTextAlpha(progress: Float): Float {
        return if (progress > TextFadeStartProgress) {
            ((TextFadeEndProgress - progress) / TextFadeRange).coerceIn(0f, 1f)
        } else {
            1f
        }
    }

    fun incomingTextAlpha(progress: Float): Float =
        ((progress - TextFadeStartProgress) / (1f - TextFadeStartProgress)).coerceIn(0f, 1f)
}
