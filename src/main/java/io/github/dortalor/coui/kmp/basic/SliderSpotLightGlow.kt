package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset

/** Lets the slider's spotlight glow at [position]. */
internal suspend fun glowSpotLight(motion: SliderMotionState, position: Offset) {
    // Only forwards the position to the motion state's spotlight.
    motion.spotLight.glow(position)
}
