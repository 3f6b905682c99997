/*
 * Renders a recording-duration readout as a row of fixed-size digit cells and drawn colons, with
 * an optional blinking dot and a rounded background. CameraRecordTimer fades the whole row in or
 * out with one Animatable whenever visible changes, and it stays composed until the fade-out
 * reaches zero. CameraRecordTimeParts splits the time into hours, minutes and seconds. Each of
 * these values is split into tens and units for TimerDigit. Each digit is drawn twice, first as a
 * stroked outline and then as a filled glyph on top, so the outline frames the fill.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * 显示录制时长的组件。
 * - [timeMillis] 相机录制的时间。
 * - [visible] 外部动画控制，为true显示，为false隐藏且需要执行隐藏动画。
 * - [countDown] 计时器模式，为true时为倒计时模式，为false时正常为计时模式。
 * - [showBackground] 背景颜色绘制，为true时绘制背景色，为false时无背景色。
 * - [showRecordingDot] 录制指示灯，为一个闪烁的点。
 * - [fontWeight] 字体粗细，默认为Regular。
 * - [colors] [CameraRecordTimerColors]定义颜色。使用[CameraRecordTimerDefaults.cameraRecordTimerColors]获取默认CoUI颜色。
 */
@Composable
fun CameraRecordTimer(
    timeMillis: Long,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    countDown: Boolean = false,
    showBackground: Boolean = true,
    showRecordingDot: Boolean = false,
    fontWeight: FontWeight = CameraRecordTimerDefaults.RegularFontWeight,
    colors: CameraRecordTimerColors = CameraRecordTimerDefaults.cameraRecordTimerColors(),
) {
    // Starts at 0 so the first composition fades in rather than popping in at full opacity.
    val globalAlpha = remember {
        Animatable(0f)
    }

    // Keyed on visible, so a toggle cancels any running fade. The new fade then starts from the
    // current alpha, which means a quick hide-show continues smoothly instead of jumping.
    LaunchedEffect(visible) {
        if (visible) {
            globalAlpha.animateTo(
                1f,
                tween(
                    durationMillis = SHOW_DURATION_MILLIS,
                    delayMillis = SHOW_DELAY_MILLIS,
                    easing = STANDARD_EASING
                )
            )
        } else {
            globalAlpha.animateTo(
                0f,
                tween(
                    durationMillis = HIDE_DURATION_MILLIS,
                    easing = STANDARD_EASING
                )
            )
        }
    }

    // derivedStateOf makes this recompose only when alpha crosses to or from exactly 0, not on
    // every animation frame.
    val isAlphaZero by remember { derivedStateOf { globalAlpha.value == 0f } }

    // While hiding, the row stays in composition so the fade-out can play. Once alpha hits 0 it
    // leaves composition. If visible starts as false, alpha is already 0 and nothing is drawn.
    if (!visible && isAlphaZero) return

    val parts = remember(timeMillis, countDown) {
        CameraRecordTimeParts.of(timeMillis, countDown)
    }
    val density = LocalDensity.current
    // Dividing by fontScale cancels the user's font scaling, so the glyphs stay sized to the fixed
    // digit cells. At fontScale 1.3 the sp value is TextSize/1.3, which multiplies back to
    // TextSize.
    val textStyle = remember(density, fontWeight, colors.contentColor) {
        TextStyle(
            color = colors.contentColor,
            fontSize = (CameraRecordTimerDefaults.TextSize.value / density.fontScale).sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center
        )
    }
    // The same style with a stroke draw style and the stroke colour, used for the outline layer
    // beneath each digit.
    val borderTextStyle = remember(textStyle, density, colors.strokeColor) {
        textStyle.copy(
            color = colors.strokeColor,
            drawStyle = Stroke(
                width = with(density) {
                    CameraRecordTimerDefaults.StrokeWidth.toPx()
                }
            )
        )
    }
    val shape = remember { RoundedCornerShape(CameraRecordTimerDefaults.CornerRadius) }
    val backgroundModifier =
        if (showBackground) Modifier.background(colors.backgroundColor, shape) else Modifier

    // Forces left-to-right so the digits keep their hours:minutes:seconds order in right-to-left
    // locales.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr
    ) {
        Row(
            modifier = modifier
                .graphicsLayer {
                    // Alpha is read inside the layer block, so the fade only redraws the layer and
                    // does not recompose the row.
                    alpha = globalAlpha.value
                }
                .clearAndSetSemantics {
                    contentDescription =
                        parts.toString()
                }
                .then(backgroundModifier)
                .padding(horizontal = CameraRecordTimerDefaults.HorizontalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showRecordingDot) {
                RecordingDot(colors.dotColor)
                Spacer(modifier = Modifier.width(CameraRecordTimerDefaults.RecordingDotGap))
            }
            // The hours cells appear only for a nonzero hour count. For example, 12 hours gives
            // the digits 1 and 2 followed by a colon.
            if (parts.hours > 0) {
                TimerDigit((parts.hours / 10), textStyle, borderTextStyle,Modifier.padding(start = CameraRecordTimerDefaults.HourMarginStart) )
                TimerDigit((parts.hours % 10), textStyle, borderTextStyle)
                TimerColon(colors.contentColor)
            }
            // Minutes always take two cells. For example, 7 minutes renders as 0 and 7.
            TimerDigit((parts.minutes / 10), textStyle, borderTextStyle)
            TimerDigit((parts.minutes % 10), textStyle, borderTextStyle)
            TimerColon(colors.contentColor)
            TimerDigit((parts.seconds / 10), textStyle, borderTextStyle)
            TimerDigit((parts.seconds % 10), textStyle, borderTextStyle)
        }
    }
}

@Composable
private fun TimerDigit(digit: Int, textStyle: TextStyle, borderTextStyle: TextStyle, modifier: Modifier = Modifier) {
    val digitText = digit.toString()
    // The fixed cell size keeps the row width steady while digits of different glyph widths
    // change.
    val boxModifier =
        modifier
            .size(CameraRecordTimerDefaults.DigitWidth, CameraRecordTimerDefaults.DigitHeight)
    Box(modifier = boxModifier, contentAlignment = Alignment.Center) {
        // The outline is drawn first, so the filled text on top hides its inner half.
        BasicText(text = digitText, style = borderTextStyle)
        BasicText(text = digitText, style = textStyle)
    }
}

@Composable
private fun TimerColon(color: Color) {
    Canvas(
        modifier = Modifier
            .size(width = COLON_WIDTH, height = COLON_HEIGHT)
    ) {
        // The radius is 2.67/2 = 1.335dp. Both dots are centred horizontally in the 7dp-wide
        // canvas, at 8.5dp and 15.5dp down the 22dp height, which puts them 7dp apart.
        val radius = (COLON_DOT_SIZE / 2).toPx()
        val centerX = size.width / 2f
        drawCircle(color, radius, Offset(centerX, COLON_TOP_DOT_Y.toPx()))
        drawCircle(color, radius, Offset(centerX, COLON_BOTTOM_DOT_Y.toPx()))
    }
}

@Composable
private fun RecordingDot(color: Color) {
    var visible by remember { mutableStateOf(true) }

    // Keyed on Unit, so the loop starts once and runs until the dot leaves composition, which
    // cancels the coroutine.
    LaunchedEffect(Unit) {
        // Toggles the dot once per blink interval.
        while (true) {
            delay(CameraRecordTimerDefaults.BlinkIntervalMillis.toLong())
            visible = !visible
        }
    }

    // Blinking changes only the alpha, so the dot keeps its space and the digits do not shift.
    Box(
        modifier = Modifier
            .size(CameraRecordTimerDefaults.RecordingDotSize)
            .graphicsLayer { alpha = if (visible) 1f else 0f }
            .background(color, CircleShape)
    )
}

/**
 * Showing waits 150ms and then fades for 400ms, so the timer is fully opaque 550ms after visible
 * turns true. Hiding takes 100ms with no delay.
 */
private const val SHOW_DELAY_MILLIS = 150
private const val SHOW_DURATION_MILLIS = 400
private const val HIDE_DURATION_MILLIS = 100

/**
 * Used for both the show fade and the hide fade.
 */
private val STANDARD_EASING = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * The colon canvas is 7dp wide and 22dp tall. The dot positions below are measured from its top
 * edge.
 */
private val COLON_WIDTH = 7.dp
private val COLON_HEIGHT = 22.dp
private val COLON_DOT_SIZE = 2.67.dp
private val COLON_TOP_DOT_Y = 8.5.dp
private val COLON_BOTTOM_DOT_Y = 15.5.dp
