/*
 * Renders a numeric stepper as a row with a minus button, a fixed-width value label and a plus
 * button. Each button clamps `value ± step` into the range with `stepperNext` and calls
 * `onValueChange` only when the result differs, with a haptic tick first. The composable keeps no
 * value of its own, so the caller must pass the new value back in. `StepperButton` routes tap,
 * accessibility click, confirm-key release and long-press auto-repeat into the same `onStep`
 * lambda, and draws its glyph on a canvas.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun Stepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    minValue: Int = StepperDefaults.minValue,
    maxValue: Int = StepperDefaults.maxValue,
    step: Int = 1,
    enabled: Boolean = true,
    colors: StepperColors = StepperDefaults.stepperColors()
) {
    // These are read through updated state because the step lambdas run inside long-lived handlers
    // (the repeat coroutine, the gesture loop keyed only on `enabled`). Without this, auto-repeat
    // would keep stepping from the value, range and callback of an earlier composition.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentMin by rememberUpdatedState(minValue)
    val currentMax by rememberUpdatedState(maxValue)
    val currentStep by rememberUpdatedState(step)
    val haptic = rememberCouiHaptic()
    val currentHaptic by rememberUpdatedState(haptic)
    // These flags use this composition's values and drive each button's enabled state and colour.
    // At `value == minValue` the minus button is disabled, which also stops a running auto-repeat
    // through `currentEnabled`.
    val canDecrease = enabled && value > minValue
    val canIncrease = enabled && value < maxValue
    val textStyle = StepperDefaults.textStyle()
    // The label is sized for whichever bound has more characters, counting the minus sign. For
    // example, min -100 (4 chars) against max 99 (2 chars) picks -100, so the width fits four of
    // the widest digit.
    val indicatorWidth = rememberStepperIndicatorWidth(
        maxValue = if (stepperIndicatorChars(minValue) > stepperIndicatorChars(maxValue)) minValue else maxValue,
        textStyle = textStyle
    )

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(StepperDefaults.spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StepperButton(
            symbol = StepperSymbol.Minus,
            enabled = canDecrease,
            buttonColor = colors.buttonColor,
            contentColor = colors.contentColor(canDecrease),
            onStep = {
                val current = currentValue
                val next = stepperNext(current, -currentStep, currentMin, currentMax)
                if (next != current) {
                    currentHaptic(CouiHapticEffect.Strength)
                    currentOnValueChange(next)
                }
            }
        )
        // A fixed width keeps the plus button from shifting as the number of digits changes.
        Box(modifier = Modifier.width(indicatorWidth), contentAlignment = Alignment.Center) {
            Text(
                text = value.toString(),
                style = textStyle,
                color = colors.contentColor,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        StepperButton(
            symbol = StepperSymbol.Plus,
            enabled = canIncrease,
            buttonColor = colors.buttonColor,
            contentColor = colors.contentColor(canIncrease),
            onStep = {
                val current = currentValue
                val next = stepperNext(current, currentStep, currentMin, currentMax)
                if (next != current) {
                    currentHaptic(CouiHapticEffect.Strength)
                    currentOnValueChange(next)
                }
            }
        )
    }
}

/**
 * The sum is widened to `Long` so `value + delta` cannot overflow. For example, `Int.MAX_VALUE - 1
 * + 5` is clamped to `max` before `toInt`, and the result always fits because it lies in `[min,
 * max]`. `coerceIn` throws if `min > max`.
 */
internal fun stepperNext(value: Int, delta: Int, min: Int, max: Int): Int {
    return (value.toLong() + delta).coerceIn(min.toLong(), max.toLong()).toInt()
}

/**
 * Counts characters of the decimal form, sign included, so -50 gives 3 and 7 gives 1.
 */
internal fun stepperIndicatorChars(maxValue: Int): Int {
    return maxValue.toString().length
}

@Composable
private fun rememberStepperIndicatorWidth(
    maxValue: Int,
    textStyle: androidx.compose.ui.text.TextStyle
): Dp {
    val textMeasurer = rememberTextMeasurer(cacheSize = 12)
    val density = LocalDensity.current

    // Keyed on the bound, style, density and measurer, so stepping the value never triggers new
    // measurements.
    return remember(maxValue, textStyle, density, textMeasurer) {
        // Pick the digit that renders widest so the indicator never resizes while stepping.
        var widestDigit = 1
        // A digit replaces the current pick only when strictly wider, so on ties the earliest
        // digit wins.
        var widest = 0
        for (digit in 0 until 10) {
            val digitWidth = textMeasurer.measure(digit.toString(), textStyle, maxLines = 1).size.width
            if (digitWidth > widest) {
                widest = digitWidth
                widestDigit = digit
            }
        }
        // For a bound of 999 this measures three copies of the widest digit.
        val text = widestDigit.toString().repeat(stepperIndicatorChars(maxValue))
        val width = with(density) {
            textMeasurer.measure(text, textStyle, maxLines = 1).size.width.toDp()
        }
        // Floored at the default minimum so short ranges still get a usable label width.
        maxOf(width, StepperDefaults.indicatorMinWidth)
    }
}

@Composable
private fun StepperButton(
    symbol: StepperSymbol,
    enabled: Boolean,
    buttonColor: Color,
    contentColor: Color,
    onStep: () -> Unit
) {
    // One source is shared by focus, hover, press scale, focus stroke and indication. Press
    // interactions are emitted by hand from the pointer loop below.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val currentOnStep by rememberUpdatedState(onStep)
    // The semantics click, key handler and repeat loop read `enabled` through this, so they see
    // changes made after they were set up.
    val currentEnabled by rememberUpdatedState(enabled)
    val scope = rememberCoroutineScope()

    Box(
        modifier = Modifier
            .semantics {
                role = Role.Button
                contentDescription = if (symbol == StepperSymbol.Plus) "+" else "-"
                if (!enabled) disabled()
                // Returns whether the click was handled, so a disabled button reports `false` and
                // does not step.
                onClick {
                    if (currentEnabled) currentOnStep()
                    currentEnabled
                }
            }
            .onKeyEvent { event ->
                val isConfirmKey = event.key == Key.Enter ||
                    event.key == Key.NumPadEnter ||
                    event.key == Key.DirectionCenter
                // Acts on key release only, so holding the key steps once. Other events return
                // `false` and stay unconsumed.
                if (isConfirmKey && event.type == KeyEventType.KeyUp && currentEnabled) {
                    currentOnStep()
                    true
                } else false
            }
            .focusable(enabled = enabled, interactionSource = interactionSource)
            .couiPressScale(pressed = pressed)
            .size(StepperDefaults.buttonSize)
            .couiFocusStroke(interactionSource = interactionSource, shape = CircleShape, enabled = enabled)
            .clip(CircleShape)
            .background(color = buttonColor)
            .hoverable(interactionSource = interactionSource, enabled = enabled)
            .pointerInput(enabled) {
                // Keying on `enabled` restarts this block when it flips. Disabled buttons return
                // at once and never emit presses.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    // `requireUnconsumed = false` lets the button start a press even when the down
                    // was already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val press = PressInteraction.Press(down.position)
                    interactionSource.tryEmit(press)
                    var repeatLongPressed = false
                    val longPressTimeout = viewConfiguration.longPressTimeoutMillis
                    // After a long press, keep stepping until the pointer is lifted.
                    val repeatJob = scope.launch {
                        delay(longPressTimeout)
                        repeatLongPressed = true
                        while (isActive && currentEnabled) {
                            currentOnStep()
                            delay(StepperDefaults.repeatIntervalMillis)
                        }
                    }
                    var completed = false
                    var pastTouchSlop = false

                    try {
                        while (true) {
                            // The `Final` pass lets ancestors such as scrollers see and consume
                            // the event first.
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            // If this pointer has left the event, the gesture ends as a cancel.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.changedToUp()) {
                                // A tap counts only if the pointer stayed within slop, no repeat
                                // ran, and nothing consumed the up. A long press that repeated
                                // three times adds no fourth step on release.
                                completed = !pastTouchSlop && !repeatLongPressed && !change.isConsumed
                                if (completed) change.consume()
                                break
                            }
                            // Movement consumed by someone else, such as a scroll, cancels the
                            // press.
                            if (change.positionChangedIgnoreConsumed() && change.isConsumed) break
                            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                                pastTouchSlop = true
                                // Moving past slop stops a pending repeat, but once repeating has
                                // begun, movement does not stop it until lift.
                                if (!repeatLongPressed) repeatJob.cancel()
                            }
                        }
                    } finally {
                        // This also runs if the gesture coroutine is cancelled, for example when
                        // `enabled` changes. It stops the repeat and ends the press so the pressed
                        // state cannot stick.
                        repeatJob.cancel()
                        interactionSource.tryEmit(
                            if (completed) PressInteraction.Release(press)
                            else PressInteraction.Cancel(press)
                        )
                    }
                    // The tap step runs after `Release` is emitted and outside the `try`.
                    if (completed) currentOnStep()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The indication is drawn on an overlay filling the button; it is `null` when disabled, so
        // there is no press or hover highlight.
        Box(
            Modifier
                .matchParentSize()
                .indication(
                    interactionSource = interactionSource,
                    indication = if (enabled) LocalIndication.current else null
                )
        )
        Canvas(modifier = Modifier.size(StepperDefaults.glyphSize)) {
            val strokeWidth = StepperDefaults.glyphStrokeWidth.toPx()
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            // Stroke width is subtracted so the round caps stay inside the canvas. With a 12px
            // canvas and a 2px stroke, `halfLength` is 5, so the line runs from 1 to 11 and the
            // 1px caps reach 0 and 12.
            val halfLength = (size.minDimension - strokeWidth) / 2f
            drawLine(
                color = contentColor,
                start = Offset(centerX - halfLength, centerY),
                end = Offset(centerX + halfLength, centerY),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round
            )
            // Only plus adds the vertical bar; minus is the horizontal line alone.
            if (symbol == StepperSymbol.Plus) {
                drawLine(
                    color = contentColor,
                    start = Offset(centerX, centerY - halfLength),
                    end = Offset(centerX, centerY + halfLength),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
