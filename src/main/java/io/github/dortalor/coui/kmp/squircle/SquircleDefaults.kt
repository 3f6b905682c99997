package io.github.dortalor.coui.kmp.squircle

/**
 * Default shape parameters shared across the Squircle API.
 */
object SquircleDefaults {
    /** Default super-ellipse weight. */
    val Weight: Float = 2.5f

    /** Upper bound for the weight. */
    val WeightMax: Float = 8.0f

    /** Lower bound for the weight. */
    val WeightMin: Float = 1.0f

    /** Weight for fully rounded (capsule) ends. */
    val CapsuleWeight: Float = 1.0f

    /** Default G² weight. */
    val DefaultG2Weight: Float = 2.45f

    /** Sentinel meaning no weight was specified. */
    val UnspecifiedWeight: Float = 0f
}
