/*
 * Renders an integer as fixed-width digit cells that slide, tilt and fade from the old value to
 * the new one. RollingNumber works out the colour and style, measures "0" and "-" to size the
 * cells, and passes each change of value, padding or rollOnesDigit to a RollingNumberState. While
 * the state's whole-number progress is below 1, the old and new numbers are drawn as two stacked
 * rows. Otherwise RollingPlaces animates each digit cell from its own progress. formatRolling
 * builds both the visible text and the accessibility description.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import kotlin.math.abs

internal val ROLL_EASING = CubicBezierEasing(0.6f, 0.0f, 0.3f, 1.0f)

private const val MAX_PLACES = 10

@Composable
fun RollingNumber(
    value: Int,
    modifier: Modifier = Modifier,
    rollOnesDigit: Boolean = false,
    minDigits: Int = 1,
    color: Color = Color.Unspecified,
    style: TextStyle = COUITheme.textStyles.bodyXL,
    rollDistance: Dp = Dp.Unspecified,
) {
    // Colour precedence is the explicit colour, then the style's own colour, then the ambient
    // content colour.
    val resolvedColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    val resolvedStyle = remember(style, resolvedColor) {
        style.merge(TextStyle(color = resolvedColor, textAlign = TextAlign.Center))
    }
    // minDigits is clamped to 1..10, so 0 becomes 1 and 15 becomes 10.
    val padding = minDigits.coerceIn(1, MAX_PLACES)
    val scope = rememberCoroutineScope()
    // The state has no remember keys, so it is built once from the first value. Later changes
    // reach it only through update.
    val state = remember { RollingNumberState(value, padding) }
    LaunchedEffect(value, padding, rollOnesDigit) {
        // The remembered composition scope is passed to update rather than the effect's own
        // coroutine scope.
        state.update(value, padding, rollOnesDigit, scope)
    }

    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Every digit cell uses the width of "0", and the sign cell uses the width of "-". This keeps
    // cell widths independent of which digits are shown.
    val metrics = remember(resolvedStyle, density) {
        val zero = textMeasurer.measure("0", resolvedStyle).size
        val minus = textMeasurer.measure("-", resolvedStyle).size
        with(density) {
            RollingCellSize(
                digitWidth = zero.width.toDp(),
                signWidth = minus.width.toDp(),
                height = zero.height.toDp(),
            )
        }
    }
    // Explicit distance first, then the font size, then the measured cell height.
    val distancePx = with(density) {
        when {
            // Dp.Unspecified is NaN, so any real rollDistance wins.
            !rollDistance.value.isNaN() -> rollDistance.toPx()
            // Em-based or unspecified font sizes fall back to the measured cell height.
            resolvedStyle.fontSize.isSp -> resolvedStyle.fontSize.toPx()
            else -> metrics.height.toPx()
        }
    }

    // Layout is forced left-to-right so the digits keep their order under a right-to-left layout
    // direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Box(
            modifier = modifier.clearAndSetSemantics { contentDescription = formatRolling(value, padding) },
            contentAlignment = Alignment.Center,
        ) {
            val wholeProgress = state.wholeProgress.value
            if (wholeProgress < 1f) {
                // With direction 1 and progress 0.25, the old row sits at offset -0.25 and the new
                // row at 0.75. At progress 1 they reach -1 and 0.
                val factor = state.wholeDirection * wholeProgress
                RollingRow(
                    text = formatRolling(state.wholeFrom, state.padding),
                    style = resolvedStyle,
                    metrics = metrics,
                    modifier = Modifier.rollingLayer(-factor, distancePx, metrics.height),
                )
                RollingRow(
                    text = formatRolling(state.target, state.padding),
                    style = resolvedStyle,
                    metrics = metrics,
                    modifier = Modifier.rollingLayer(state.wholeDirection * (1f - wholeProgress), distancePx, metrics.height),
                )
            } else {
                RollingPlaces(state, resolvedStyle, metrics, distancePx)
            }
        }
    }
}

@Composable
private fun RollingPlaces(
    state: RollingNumberState,
    style: TextStyle,
    metrics: RollingCellSize,
    distancePx: Float,
) {
    val target = state.target
    // The absolute value is taken as a Long so that Int.MIN_VALUE does not overflow.
    val magnitude = abs(target.toLong()).toString().padStart(state.padding, '0')
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (target < 0) {
            RollingGlyph("-", style, Modifier.size(metrics.signWidth, metrics.height))
        }
        magnitude.forEachIndexed { index, char ->
            // Places are indexed from the ones digit upwards.
            val place = magnitude.length - 1 - index
            // state.places must hold an entry for every place index produced from magnitude.
            val digit = state.places[place]
            val progress = digit.progress.value
            Box(Modifier.size(metrics.digitWidth, metrics.height), contentAlignment = Alignment.Center) {
                if (progress < 1f) {
                    val factor = digit.direction * progress
                    RollingGlyph(
                        text = digit.from.toString(),
                        style = style,
                        modifier = Modifier.rollingLayer(-factor, distancePx, metrics.height),
                    )
                    RollingGlyph(
                        text = char.toString(),
                        style = style,
                        modifier = Modifier.rollingLayer(digit.direction * (1f - progress), distancePx, metrics.height),
                    )
                } else {
                    // A settled digit is drawn once, with no layer transform.
                    RollingGlyph(char.toString(), style)
                }
            }
        }
    }
}

@Composable
private fun RollingRow(
    text: String,
    style: TextStyle,
    metrics: RollingCellSize,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        text.forEach { char ->
            val width = if (char == '-') metrics.signWidth else metrics.digitWidth
            RollingGlyph(char.toString(), style, Modifier.size(width, metrics.height))
        }
    }
}

@Composable
private fun RollingGlyph(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        BasicText(text = text, style = style, softWrap = false, maxLines = 1)
    }
}

// Shifts, tilts and fades a glyph by offset (in units of distancePx), pivoting around the cell's centre.
private fun Modifier.rollingLayer(offset: Float, distancePx: Float, height: Dp): Modifier =
    graphicsLayer {
        // Offset is in units of distancePx. An offset of 0.5 with a distance of 40px moves the
        // glyph 20px.
        val shift = offset * distancePx
        translationY = shift
        rotationX = RollingNumberDefaults.rollAngle * offset
        // Alpha is 1 at offset 0 and reaches 0 once |offset| is 1 or more.
        alpha = (1f - abs(offset)).coerceIn(0f, 1f)
        val heightPx = height.toPx()
        // The pivot is moved against the shift so the rotation stays centred on the cell's resting
        // centre. A 20px shift in a 40px cell gives pivot Y 0. A zero height keeps the plain
        // centre to avoid dividing by zero.
        transformOrigin = TransformOrigin(0.5f, if (heightPx > 0f) 0.5f - shift / heightPx else 0.5f)
    }

internal fun formatRolling(value: Int, padding: Int): String {
    // For example, (5, 3) gives "005" and (-12, 1) gives "-12". The sign is never counted toward
    // the padding.
    val magnitude = abs(value.toLong()).toString().padStart(padding, '0')
    return if (value < 0) "-$magnitude" else magnitude
}
