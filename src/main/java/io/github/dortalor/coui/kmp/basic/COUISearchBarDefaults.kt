package io.github.dortalor.coui.kmp.basic

/**
 * Motion values of the search bar's outside action ("off-expand box") as it appears with the
 * expanded state: it grows from [OffExpandBoxInitScale], slides in from [OffExpandBoxOffsetPx],
 * unblurs from [OffExpandBoxBlurPx] and fades in between the two alpha progresses.
 */
internal object COUISearchBarDefaults {
    /** Scale of the action at progress 0. */
    const val OffExpandBoxInitScale: Float = 0.8f

    /** Horizontal offset of the action, in pixels, at progress 0. */
    const val OffExpandBoxOffsetPx: Float = 36f

    /** Blur radius of the action, in pixels, at progress 0. */
    const val OffExpandBoxBlurPx: Float = 10f

    /** Progress at which the action's alpha starts to rise. */
    const val OffExpandBoxAlphaStartProgress: Float = 0.8f

    /** Progress over which the capsule's alpha loads. */
    const val AlphaLoadProgress: Float = 0.5f
}
