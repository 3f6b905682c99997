/*
 * Radio button drawn on a canvas as a single ring. Its stroke width and colour animate between the
 * unselected and selected looks over 200 ms. The selected and enabled flags pick the target colour
 * from RadioButtonColors, and an animated fraction blends the ring width.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role

/**
 * A radio button: a thin ring when unselected, a thick ring when selected.
 *
 * With [onClick] null the button takes no input of its own; the parent row handles clicks and
 * semantics.
 */
@Composable
fun RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    colors: RadioButtonColors = RadioButtonDefaults.radioButtonColors(),
    enabled: Boolean = true,
) {
    // 0 when unselected and 1 when selected, animated so the ring thickens or thins gradually.
    val fraction by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(RadioButtonAnimationMillis),
        label = "RadioButtonSelection"
    )
    val color by animateColorAsState(
        targetValue = colors.color(selected, enabled),
        animationSpec = tween(RadioButtonAnimationMillis),
        label = "RadioButtonColor"
    )
    // Only with an onClick does the button get a selectable modifier with the radio role. Without
    // one it has no click handling or semantics of its own.
    val selectableModifier = if (onClick != null) {
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick
        )
    } else {
        Modifier
    }
    Canvas(
        modifier = modifier
            .then(selectableModifier)
            .size(RadioButtonDefaults.Size)
    ) {
        // Linear blend of the two widths. For example, at fraction 0.5 the 1.5 dp and 6 dp widths
        // give a 3.75 dp ring.
        val ringWidth = RadioButtonDefaults.RingWidth.toPx() +
            (RadioButtonDefaults.SelectedRingWidth.toPx() - RadioButtonDefaults.RingWidth.toPx()) * fraction
        // The radius is reduced by half the stroke, so the stroke's outer edge meets the canvas
        // edge. For example, a 20 dp box with a 6 dp ring gives a radius of 7 dp.
        drawCircle(
            color = color,
            radius = (size.minDimension - ringWidth) / 2f,
            style = Stroke(width = ringWidth)
        )
    }
}

private const val RadioButtonAnimationMillis = 200
