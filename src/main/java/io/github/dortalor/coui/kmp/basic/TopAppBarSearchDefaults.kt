/*
 * Holds the springs and sizes for the top app bar search transition: one spring shared by the
 * transition and the results entering, a separate exit spring, and distances for the title and
 * results.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.TouchMotion

internal object TopAppBarSearchDefaults {
    val transitionSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.35f,
        0f,
        0.001f,
    )
    /**
     * Same spring as transitionSpec; the exit spec differs only in its first argument.
     */
    val resultsEnterSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.35f,
        0f,
        0.001f,
    )
    val resultsExitSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.1f,
        0f,
        0.001f,
    )
    /**
     * The title ends at 80% of its full size.
     */
    val titleEndScale: Float = 0.8f
    val titleTravel: Dp = 57.dp
    val resultsOffset: Dp = 108.dp
}
