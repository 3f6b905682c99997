package io.github.dortalor.coui.kmp.basic

/** The composition-guide patterns a [CameraGridOverlay] can draw. */
enum class CameraGridType {
    Grid,
    Diagonal,
    /**
     * This type is never cut by a level state's region.
     */
    GoldenSpiral,
    Symmetry,
}
