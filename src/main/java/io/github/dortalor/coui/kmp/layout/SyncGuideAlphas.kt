/*
 * Feeds an offset into the guide's text alphas and button merge: guideTextAlphas runs only on the
 * last two settled pages, while merge always animates toward the offset.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState

// Cross-fades the "next" and "start" texts near the last page, then animates the button merge.
private suspend fun syncGuideAlphas(
    pagerState: PagerState,
    pageCount: Int,
    nextAlpha: MutableFloatState,
    startAlpha: MutableFloatState,
    merge: Animatable<Float, AnimationVector1D>,
    offset: Float,
) {
    when (pagerState.settledPage) {
        // On the last page with offset 0.25, guideTextAlphas receives 0.75; any other settled page
        // leaves both alphas untouched.
        pageCount - 1 if offset < 1f -> guideTextAlphas(1f - offset, fromLast = true, nextAlpha, startAlpha)
        pageCount - 2 if offset > 0f -> guideTextAlphas(offset, fromLast = false, nextAlpha, startAlpha)
    }
    merge.animateTo(offset, animationSpec = MergeSpring)
}
