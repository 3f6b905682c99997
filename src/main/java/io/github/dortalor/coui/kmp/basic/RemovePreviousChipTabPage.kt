package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.spring

/** Fade-out of the page a chip tab leaves; damped, so the alpha never dips below 0. */
private val ChipTabPageFadeOutSpring = spring<Float>(dampingRatio = 1f, stiffness = 400f)

private suspend fun removePreviousChipTabPage(
    previous: ChipTabContentPage,
    pages: MutableList<ChipTabContentPage>,
) {
    // The fade only runs when the page is still visible, and the page is removed only after the
    // fade finishes.
    if (previous.alpha.value > 0f) previous.alpha.animateTo(0f, ChipTabPageFadeOutSpring)
    pages.remove(previous)
}
