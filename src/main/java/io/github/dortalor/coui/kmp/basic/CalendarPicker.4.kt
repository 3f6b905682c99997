package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
private fun CalendarPickerHeader(
    label: String,
    expanded: Boolean,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onToggleExpanded: () -> Unit,
    colors: CalendarPickerColors,
    textStyle: TextStyle,
) {
    val pressColor = COUITheme.colorScheme.pressBackground
    // Keyed on the press colour, so one indication is shared by both chevrons and the arrow and is
    // rebuilt when the theme colour changes.
    val buttonPress = remember(pressColor) {
        CircularPressIndication(radius = CalendarButtonPressRadius, color = pressColor)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.HeaderHeight)
            .padding(horizontal = CalendarPickerDefaults.HeaderPaddingHorizontal),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Buttons fade out quickly (150 ms) on expand but return over 280 ms with the page easing
        // on collapse; they are disabled whenever expanded, so they never take clicks while fading
        // or hidden.
        val buttonsAlpha by animateFloatAsState(
            targetValue = if (expanded) 0f else 1f,
            animationSpec = if (expanded) {
                tween(
                    durationMillis = 150,
                    easing = CalendarFadeOutEasing,
                )
            } else {
                tween(
                    durationMillis = 280,
                    easing = CalendarPageEasing,
                )
            },
        )
        CalendarChevronButton(
            forward = false,
            visible = canGoBack,
            enabled = !expanded,
            fade = { buttonsAlpha },
            color = colors.headerColor,
            pressIndication = buttonPress,
            onClick = onBack,
        )
        // The label toggles without a ripple; the arrow beside it shows the circular press
        // feedback for the same action.
        Row(
            modifier = Modifier.clickable(
                interactionSource = null,
                indication = null,
                role = Role.Button,
                onClick = onToggleExpanded,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = if (expanded) colors.expandedHeaderColor else colors.headerColor,
                maxLines = 2,
                style = textStyle,
            )
            Canvas(
                modifier = Modifier
                    .semantics { hideFromAccessibility() }
                    .clickable(interactionSource = null, indication = buttonPress, onClick = onToggleExpanded)
                    .size(CalendarPickerDefaults.ArrowSize),
            ) {
                // Flip the arrow vertically while expanded; the path is laid out in a 16x16 box.
                val scaleY = if (expanded) -1f else 1f
                // The flip wraps the path scaling, so it mirrors about the canvas centre rather
                // than the 16x16 path box.
                withTransform({ scale(scaleX = 1f, scaleY = scaleY, pivot = center) }) {
                    withTransform({
                        // A 24 px canvas gives a factor of 1.5, so path point (16, 16) lands at
                        // (24, 24).
                        scale(scaleX = size.width / 16f, scaleY = size.height / 16f, pivot = Offset.Zero)
                    }) {
                        drawPath(path = ArrowPath, color = if (expanded) colors.expandedArrowColor else colors.arrowColor)
                    }
                }
            }
        }
        CalendarChevronButton(
            forward = true,
            visible = canGoForward,
            enabled = !expanded,
            fade = { buttonsAlpha },
            color = colors.headerColor,
            pressIndication = buttonPress,
            onClick = onForward,
        )
    }
}

private val CalendarPageEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private val CalendarFadeOutEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
