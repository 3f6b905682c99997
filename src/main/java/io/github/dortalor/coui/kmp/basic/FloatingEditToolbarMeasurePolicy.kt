/*
 * Measures a toolbar capsule, centers it horizontally inside the side padding and vertically
 * inside a container at least the default minimum height, then adds bottom system-bar insets
 * below. The capsule sits on a graphics layer whose translationY scales with the hidden animation,
 * so it slides out without remeasuring.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

private class FloatingEditToolbarMeasurePolicy(
    private val sidePadding: Dp,
    private val defaultWindowInsetsPadding: Boolean,
    private val navigationBars: WindowInsets,
    private val captionBar: WindowInsets,
    private val hidden: Animatable<Float, AnimationVector1D>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val maxWidth = constraints.maxWidth
        val sidePaddingPx = sidePadding.roundToPx()
        // Only the first measurable is measured, with its width capped at max width minus both
        // side paddings, floored at zero.
        val capsulePlaceable = measurables.first().measure(
            Constraints(maxWidth = (maxWidth - sidePaddingPx * 2).coerceAtLeast(0)),
        )
        val bottomInset = if (defaultWindowInsetsPadding) {
            navigationBars.getBottom(this) + captionBar.getBottom(this)
        } else {
            0
        }
        val containerHeight = maxOf(
            capsulePlaceable.height,
            FloatingEditToolbarDefaults.minHeight.roundToPx(),
        )
        val layoutHeight = containerHeight + bottomInset
        val capsuleTop = (containerHeight - capsulePlaceable.height) / 2
        // At hidden = 1 the capsule top lands at the layout bottom; for example, layout 80 and
        // capsuleTop 8 give 72.
        val hideTranslation = (layoutHeight - capsuleTop).toFloat()

        return layout(maxWidth, layoutHeight) {
            capsulePlaceable.placeRelativeWithLayer(
                x = sidePaddingPx + (maxWidth - sidePaddingPx * 2 - capsulePlaceable.width) / 2,
                y = capsuleTop,
            ) {
                translationY = hidden.value * hideTranslation
            }
        }
    }
}
