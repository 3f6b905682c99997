package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.TouchMotion

internal object TopAppBarSearchDefaults {
    val TransitionSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.35f,
        0f,
        0.001f,
    )
    /**
     * Same spring as TransitionSpec; the exit spec differs only in its first argument.
     */
    val ResultsEnterSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.35f,
        0f,
        0.001f,
    )
    val ResultsExitSpec: AnimationSpec<Float> = TouchMotion.spring(
        0.1f,
        0f,
        0.001f,
    )
    /**
     * The title shrinks to 80% of its size at the end.
     */
    val TitleEndScale: Float = 0.8f
    val TitleTravel: Dp = 57.dp
    val ResultsOffset: Dp = 108.dp
}
