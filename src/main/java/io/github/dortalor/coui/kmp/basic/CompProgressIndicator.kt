/*
 * Draws a rotating progress spinner, optionally with a caption, laid out according to the chosen
 * indicator type. It first picks a large or small diameter from the type. It then derives the ring
 * and stroke sizes from that diameter, using the two ratios at the end of the file. Finally it
 * branches into a plain column, a row with the caption to the right, or a column with the caption
 * below. Every branch passes the same color, sizes and paused flag to RotatingProgressIndicator,
 * so the branches differ only in where the caption goes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
fun CompProgressIndicator(
    modifier: Modifier = Modifier,
    paused: Boolean = false,
    type: CompProgressIndicatorType = CompProgressIndicatorType.Large,
    text: String? = null,
    color: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    textColor: Color = CompProgressIndicatorDefaults.textColor(),
    textStyle: TextStyle = COUITheme.textStyles.bodyS
) {
    // Only Large and LargeWithTextVertical count as large, so SmallWithTextHorizontal and
    // SmallWithTextVertical get the small diameter, just like Small.
    val isLarge =
        type == CompProgressIndicatorType.Large ||
            type == CompProgressIndicatorType.LargeWithTextVertical
    val diameter =
        if (isLarge) {
            CompProgressIndicatorDefaults.largeSize
        } else {
            CompProgressIndicatorDefaults.smallSize
        }
    // An empty string is treated like null, so a caption of "" lays out no Text and none of its
    // padding, leaving only the spinner.
    val displayText = text?.takeIf { it.isNotEmpty() }

    when (type) {
        // These two types never show a caption, even when text is non-null.
        CompProgressIndicatorType.Small,
        CompProgressIndicatorType.Large -> {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Ring and stroke scale with the diameter: a diameter of 112 gives a ring of 104
                // and a stroke of 8, and a diameter of 56 gives 52 and 4.
                RotatingProgressIndicator(
                    color = color,
                    size = diameter,
                    ringSize = diameter * RotatingSpinnerRingRatio,
                    strokeWidth = diameter * RotatingSpinnerStrokeRatio,
                    paused = paused
                )
            }
        }

        // The caption sits after the spinner on one line and is cut with an ellipsis when the row
        // is too narrow.
        CompProgressIndicatorType.SmallWithTextHorizontal -> {
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RotatingProgressIndicator(
                    color = color,
                    size = diameter,
                    ringSize = diameter * RotatingSpinnerRingRatio,
                    strokeWidth = diameter * RotatingSpinnerStrokeRatio,
                    paused = paused
                )
                // The start padding is attached to the Text itself, so the gap disappears along
                // with the caption when there is no text.
                displayText?.let {
                    Text(
                        modifier = Modifier.padding(
                            start = CompProgressIndicatorDefaults.horizontalTextSpacing
                        ),
                        text = it,
                        color = textColor,
                        style = textStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }

        CompProgressIndicatorType.LargeWithTextVertical,
        CompProgressIndicatorType.SmallWithTextVertical -> {
            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                RotatingProgressIndicator(
                    color = color,
                    size = diameter,
                    ringSize = diameter * RotatingSpinnerRingRatio,
                    strokeWidth = diameter * RotatingSpinnerStrokeRatio,
                    paused = paused
                )
                // The caption goes below the spinner, with a top gap that depends on isLarge and a
                // fixed bottom margin and minimum width, and it wraps to at most two lines before
                // the ellipsis.
                displayText?.let {
                    Text(
                        modifier = Modifier
                            .padding(
                                top = if (isLarge) {
                                    CompProgressIndicatorDefaults.largeVerticalTextSpacing
                                } else {
                                    CompProgressIndicatorDefaults.smallVerticalTextSpacing
                                },
                                bottom = CompProgressIndicatorDefaults.verticalTextBottomMargin
                            )
                            .widthIn(min = CompProgressIndicatorDefaults.verticalTextMinWidth),
                        text = it,
                        color = textColor,
                        style = textStyle,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
            }
        }
    }
}

// Ring and stroke sizes relative to the indicator diameter.
private const val RotatingSpinnerRingRatio = 104f / 112f

/**
 * This ratio and the ring ratio add up to exactly 1, so ringSize plus strokeWidth always equals
 * the diameter.
 */
private const val RotatingSpinnerStrokeRatio = 8f / 112f
