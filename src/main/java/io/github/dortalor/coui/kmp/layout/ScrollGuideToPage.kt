/*
 * Animates the guide pager to a target page with the shared ProgramScrollSpec.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollGuideToPage(pagerState: PagerState, target: Int) {
    pagerState.animateScrollToPage(target, animationSpec = ProgramScrollSpec)
}
