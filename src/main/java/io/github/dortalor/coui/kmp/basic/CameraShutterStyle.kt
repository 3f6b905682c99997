package io.github.dortalor.coui.kmp.basic

/** Preset appearance variants for the camera shutter button. */
enum class CameraShutterStyle {
    /**
     * Glass is the default style. Accent swaps in the orange photo gradient. Ring makes both ring
     * colors white.
     */
    Glass,
    Accent,
    Ring,
}
