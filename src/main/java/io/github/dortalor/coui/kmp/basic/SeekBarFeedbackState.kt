/*
 * Tracks the last progress step of a seek bar and plays a haptic only when that step changes;
 * reset sets the baseline silently, then perform compares against it.
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlin.math.roundToInt

class SeekBarFeedbackState {
    /**
     * Int.MIN_VALUE marks no baseline yet; progressOf never returns it for a positive resolution.
     */
    private var lastProgress = Int.MIN_VALUE

    // Sets the baseline progress without triggering feedback.
    fun reset(fraction: Float, sections: Int) {
        lastProgress = fraction.progressOf(sections)
    }

    // Plays haptic feedback when the progress step changes: edges always, inner steps only for the Step effect.
    fun perform(
        fraction: Float,
        sections: Int,
        dragging: Boolean,
        effect: SliderDefaults.SliderHapticEffect,
        haptic: (CouiHapticEffect) -> Unit
    ) {
        // Returning here leaves lastProgress unchanged.
        if (effect == SliderDefaults.SliderHapticEffect.None) return
        val resolution = if (sections > 0) sections else SeekBarFeedbackResolution
        val progress = fraction.progressOf(sections)
        if (progress == lastProgress) return
        lastProgress = progress
        // With 4 sections, fraction 0.5 gives step 2, an inner step; steps 0 and 4 are edges and
        // fall through to EdgeShort.
        if (progress != 0 && progress != resolution) {
            if (effect != SliderDefaults.SliderHapticEffect.Step) return
            if (sections > 0) {
                haptic(CouiHapticEffect.Strength)
            } else if (dragging) {
                haptic(CouiHapticEffect.SteppingShort)
            }
            return
        }
        haptic(CouiHapticEffect.EdgeShort)
    }

    private fun Float.progressOf(sections: Int): Int {
        val resolution = if (sections > 0) sections else SeekBarFeedbackResolution
        return (coerceIn(0f, 1f) * resolution).roundToInt()
    }
}
