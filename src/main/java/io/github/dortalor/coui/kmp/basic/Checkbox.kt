/*
 * Draws an animated tri-state checkbox on a Canvas. An outlined ring fades out as a rounded box
 * fades in, and a check mark or a bar is drawn on the box. Four Animatables hold the fill, the
 * mark's drawing progress and two pop scales. A LaunchedEffect keyed on state compares the new
 * state with the previous one, chooses the transition and runs its animations in parallel. The
 * Canvas reads those values every frame, using pixel geometry built for CheckboxDefaults.Size.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A checkbox showing [state]: a ring when off, a filled box with a check mark when on, and a
 * filled box with a bar when indeterminate.
 *
 * With [onClick] null the checkbox takes no input of its own; the parent row handles clicks and
 * semantics.
 */
@Composable
fun Checkbox(
    state: ToggleableState,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    colors: CheckboxColors = CheckboxDefaults.checkboxColors(),
    enabled: Boolean = true,
) {
    // The starting values match the first state, so nothing animates on entry. Fill is 1 for On
    // and for Indeterminate, but the mark starts fully drawn only for On.
    val fill = remember { Animatable(if (state == ToggleableState.Off) 0f else 1f) }
    val markProgress = remember { Animatable(if (state == ToggleableState.On) 1f else 0f) }
    val boxScale = remember { Animatable(1f) }
    val glyphScale = remember { Animatable(1f) }
    // The glyph of the last non-off state stays drawn while the box fades out.
    var shownGlyph by remember { mutableStateOf(state) }
    // Holds the state the effect last saw, so the effect can tell which transition it is handling.
    // On first composition from equals state, and the effect returns without animating.
    var previousState by remember { mutableStateOf(state) }

    LaunchedEffect(state) {
        val from = previousState
        previousState = state
        if (from == state) return@LaunchedEffect
        // Turning Off leaves shownGlyph as it was, so the old mark or bar fades out with the box
        // instead of switching.
        if (state != ToggleableState.Off) shownGlyph = state
        // Only durationMillis is used from avd, for the fill and mark animations. Off→On, On→Off
        // and Off→Indeterminate have their own entries, and every other change uses
        // PartToUnselected.
        val avd = when {
            from == ToggleableState.Off && state == ToggleableState.On -> CheckboxShapeAvd.UnselectedToSelected
            from == ToggleableState.On && state == ToggleableState.Off -> CheckboxShapeAvd.SelectedToUnselected
            from == ToggleableState.Off -> CheckboxShapeAvd.UnselectedToPart
            else -> CheckboxShapeAvd.PartToUnselected
        }
        // coroutineScope waits for every launched animation. If state changes again,
        // LaunchedEffect cancels this run and starts over from the current animated values.
        coroutineScope {
            launch {
                fill.animateTo(
                    if (state == ToggleableState.Off) 0f else 1f,
                    tween(avd.durationMillis, easing = CouiCheckboxEasing)
                )
            }
            when (state) {
                ToggleableState.On -> {
                    launch {
                        // The mark is drawn again from nothing whenever On is entered, whether it
                        // comes from Off or from Indeterminate.
                        markProgress.snapTo(0f)
                        markProgress.animateTo(1f, tween(avd.durationMillis, easing = CouiCheckboxEasing))
                    }
                    // Coming from Off, the box and the mark both pop. Coming from another filled
                    // state, only the glyph pops.
                    if (from == ToggleableState.Off) {
                        launch { boxScale.runBoxPop() }
                        launch { glyphScale.runMarkSettlePop() }
                    } else {
                        launch { glyphScale.runMarkPop() }
                    }
                }
                ToggleableState.Indeterminate -> {
                    if (from == ToggleableState.Off) {
                        launch { boxScale.runBoxPop() }
                        launch { glyphScale.runBarRisePop() }
                    } else {
                        launch { glyphScale.runBarPop() }
                    }
                }
                // Turning Off runs only the fill fade launched above.
                ToggleableState.Off -> Unit
            }
        }
    }

    val sizePx = with(LocalDensity.current) { CheckboxDefaults.Size.toPx() }
    // The geometry is rebuilt only when the pixel size changes, for example after a density
    // change.
    val geometry = remember(sizePx) { CheckboxShapeGeometry(sizePx) }
    val ringColor = colors.ringColor(enabled)
    val boxColor = colors.boxColor(enabled)
    val markColor = colors.checkmarkColor(enabled)
    // Without onClick no toggle modifier is added, so this checkbox supplies no click handling and
    // no checkbox role.
    val toggleModifier = if (onClick != null) {
        Modifier.triStateToggleable(
            state = state,
            enabled = enabled,
            role = Role.Checkbox,
            onClick = onClick
        )
    } else {
        Modifier
    }

    Canvas(
        modifier = modifier
            .then(toggleModifier)
            .size(CheckboxDefaults.Size)
    ) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val filled = fill.value.coerceIn(0f, 1f)
        val ring = if (enabled) geometry.restRing else geometry.restDisabledRing
        // Example: at fill 0.6 the ring is drawn at alpha 0.4 and the box at 0.6. At fill 1 the
        // ring is skipped entirely.
        if (filled < 1f) {
            drawRoundRect(
                color = ringColor,
                topLeft = ring.topLeft,
                size = ring.size,
                cornerRadius = ring.cornerRadius,
                style = geometry.ringStroke,
                alpha = 1f - filled
            )
        }
        if (filled > 0f) {
            // A shown bar always uses partFill, whether or not the checkbox is enabled. Otherwise
            // enabled chooses between the rest box and the disabled box.
            val box = when {
                shownGlyph == ToggleableState.Indeterminate -> geometry.partFill
                enabled -> geometry.restFill
                else -> geometry.restDisabledFill
            }
            // The glyph is scaled inside the box's scale, both about the centre, so the glyph's
            // total scale is boxScale × glyphScale.
            scale(boxScale.value, center) {
                drawRoundRect(
                    color = boxColor,
                    topLeft = box.topLeft,
                    size = box.size,
                    cornerRadius = box.cornerRadius,
                    alpha = filled
                )
                scale(glyphScale.value, center) {
                    if (shownGlyph == ToggleableState.Indeterminate) {
                        // The bar is a rectangle dashLength long and dashWidth thick, centred
                        // vertically on dashStart.
                        drawRect(
                            color = markColor,
                            topLeft = Offset(geometry.dashStart.x, geometry.dashStart.y - geometry.dashWidth / 2f),
                            size = Size(geometry.dashLength, geometry.dashWidth),
                            alpha = filled
                        )
                    } else {
                        drawPath(
                            path = geometry.check.path(markProgress.value),
                            color = markColor,
                            alpha = filled,
                            style = geometry.checkStroke
                        )
                    }
                }
            }
        }
    }
}
