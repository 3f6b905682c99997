package io.github.dortalor.coui.kmp.basic

private suspend fun removePreviousChipTabPage(
    previous: ChipTabContentPage,
    pages: MutableList<ChipTabContentPage>,
) {
    // The fade only runs when the page is still visible, and the page is removed only after the
    // fade finishes.
    if (previous.alpha.value > 0f) previous.alpha.animateTo(0f, ChipTabPageFadeOutSpring)
    pages.remove(previous)
}
