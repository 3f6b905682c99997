package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf

private val ActionInitScale = COUISearchBarDefaults.OffExpandBoxInitScale

private val ActionOffsetPx = COUISearchBarDefaults.OffExpandBoxOffsetPx

private val ActionBlurPx = COUISearchBarDefaults.OffExpandBoxBlurPx

private val ActionAlphaRemapProgress = (1f - COUISearchBarDefaults.OffExpandBoxAlphaStartProgress) /
    (1f - COUISearchBarDefaults.AlphaLoadProgress)

val StateChangeSpring: SpringSpec<Float> = COUISearchBarDefaults.StateChangeSpring

private val LocalSearchBarInnerAction =
    staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

private val LocalSearchBarActionInCapsule =
    staticCompositionLocalOf { false }

private val LocalSearchBarStateAnimating =
    staticCompositionLocalOf<(() -> Boolean)?> { null }

private val LocalSearchBarActionTextAlpha =
    staticCompositionLocalOf<(() -> Float)?> { null }

fun searchBarActionFrame(progress: Float, blurred: Boolean): SearchBarActionFrame {
    val actionProgress = progress.coerceIn(0f, 1f)
    // Scale and offset use the unclamped progress, so a spring overshoot past 1 pushes scale above
    // 1 and offset beyond 0. Alphas use the clamped copy, and maxOf keeps blur from turning
    // negative.
    return SearchBarActionFrame(
        scale = ActionInitScale + (1f - ActionInitScale) * progress,
        offsetPx = ActionOffsetPx * (1f - progress),
        capsuleAlpha = if (blurred) {
            // The capsule is fully opaque once progress reaches ActionAlphaRemapProgress. If that
            // value were 0.4, progress 0.2 would give alpha 0.5.
            remapAlphaProgress(
                actionProgress,
                ActionAlphaRemapProgress,
            )
        } else {
            actionProgress
        },
        buttonAlpha = if (blurred) actionProgress else 1f,
        blurPx = if (blurred) maxOf(1f - progress, 0f) * ActionBlurPx else 0f,
    )
}

// Scales progress below the limit linearly onto [0, 1); at or past the limit the result is 1.
private fun remapAlphaProgress(progress: Float, startProgress: Float): Float =
    if (progress < startProgress && startProgress > 0f) {
        // Dividing is safe here because startProgress is above zero. A zero limit gives alpha 1
        // straight away.
        progress / startProgress
    } else {
        1f
    }
