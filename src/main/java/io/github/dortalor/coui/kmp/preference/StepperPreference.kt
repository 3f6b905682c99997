/*
 * Builds a preference row that puts a Stepper in the end slot of BasicComponent and forwards the
 * value, bounds, step, colors and enabled state to it. The stepper is wrapped in a private layout
 * modifier that reports a height shorter by the row's vertical inside margin, so a tall stepper
 * reaches into that padding instead of making the row taller.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout

import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Stepper
import io.github.dortalor.coui.kmp.basic.StepperColors
import io.github.dortalor.coui.kmp.basic.StepperDefaults

@Composable
fun StepperPreference(
    value: Int,
    onValueChange: (Int) -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    minValue: Int = StepperDefaults.minValue,
    maxValue: Int = StepperDefaults.maxValue,
    step: Int = 1,
    stepperColors: StepperColors = StepperDefaults.stepperColors(),
    startAction: (@Composable () -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
) {
    // enabled goes both to the row and to the Stepper, so the two are disabled together.
    BasicComponent(
        modifier = modifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            val cellModifier = remember(insideMargin) {
                // The modifier is kept across recompositions and rebuilt only when insideMargin
                // changes.
                Modifier.overlapVerticalPadding(insideMargin)
            }

            Stepper(
                value = value,
                onValueChange = onValueChange,
                modifier = cellModifier,
                minValue = minValue,
                maxValue = maxValue,
                step = step,
                enabled = enabled,
                colors = stepperColors,
            )
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        enabled = enabled,
    )
}

/**
 * Reports a height reduced by the vertical padding so the content can extend
 * into the surrounding padding, keeping it vertically centered.
 */
private fun Modifier.overlapVerticalPadding(
    padding: PaddingValues,
): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minHeight = 0))
    // For example, 16dp top plus 16dp bottom at density 2 gives overlapPx 64.
    val overlapPx = (padding.calculateTopPadding() + padding.calculateBottomPadding())
        .roundToPx()
    // A 100px stepper then reports 36px, and coerceAtLeast keeps the height from going below zero.
    val measuredHeight = (placeable.height - overlapPx).coerceAtLeast(0)

    layout(placeable.width, measuredHeight) {
        // (36 - 100) / 2 = -32, so the stepper is drawn 32px above the reported box and spills out
        // evenly on both sides.
        placeable.place(0, (measuredHeight - placeable.height) / 2)
    }
}
