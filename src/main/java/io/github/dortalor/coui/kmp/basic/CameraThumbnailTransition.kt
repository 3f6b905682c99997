package io.github.dortalor.coui.kmp.basic

/**
 * Animation mode used when the thumbnail painter changes.
 */
enum class CameraThumbnailTransition {
    /**
     * Show the updated painter immediately without animating.
     */
    None,

    /**
     * Animate the change. A change arriving early in a running animation of this kind
     * keeps that animation going instead of restarting it.
     */
    ScaleIn,

    /**
     * Animate the change in reverse; every change restarts the animation.
     */
    ScaleOut,
}
