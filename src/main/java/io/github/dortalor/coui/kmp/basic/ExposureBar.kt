/*
 * Draws a fixed-size exposure panel holding a draggable tick ruler with the current value, plus an
 * optional reset button in the top-left corner that reports `defaultIndex`. The panel uses a
 * material blur when a provider is given, otherwise a plain fill and border. `ScaleBar` keeps a
 * remembered `ScaleBarState`, refreshed on every recomposition with the tick count, spacing,
 * tolerance and change callback. A `LaunchedEffect` pushes the caller's `selectedIndex` into that
 * state, and `scaleBarDrag` feeds it drag gestures. The `Canvas` then reads the state's scroll and
 * overscroll to place the ticks and label. The caller owns the index: every change only goes out
 * through `onSelectedIndexChange`.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.Reset
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt

// 数字可视墨迹高度占字号的比例。
private const val DIGIT_INK_RATIO = 0.7f

/**
 * Cosine ease that maps 0 to 0, 0.5 to 0.5 and 1 to 1, slow at both ends (accelerate, then
 * decelerate).
 */
internal val AccelerateDecelerateEasing = Easing { t -> cos((1f + t) * PI.toFloat()) / 2f + 0.5f }

/**
 * 曝光控制栏：一行可拖动的刻度尺 + 当前档位数值 + 左上角重置按钮，刻度尺由 [ScaleBar] 实现。
 *
 * @param values 刻度项显示文案（从左到右）。
 * @param selectedIndex 当前档位索引（在 [values] 中的下标）。
 * @param onSelectedIndexChange 切换档位时回调，参数为新的绝对档位索引。
 * @param defaultIndex 重置按钮回到的档位，默认居中。
 * @param showResetButton 是否显示重置按钮，默认 true。
 * @param materialBlur 传入后使用材质模糊背景，未传入时使用普通背景与描边。
 * @param colors 配色主题。
 */
@Composable
fun ExposureBar(
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    values: List<String> = ExposureBarDefaults.values,
    defaultIndex: Int = values.size / 2,
    showResetButton: Boolean = true,
    materialBlur: MaterialBlurProvider? = null,
    colors: ExposureBarColors = ExposureBarDefaults.exposureBarColors(),
) {
    val shape = remember { RoundedCornerShape(ExposureBarDefaults.cornerRadius) }
    val density = LocalDensity.current
    // Keyed on density and colors, so the blur radius is converted to pixels again whenever the
    // density changes.
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            with(density) { ExposureBarDefaults.blurRadius.toPx() },
            colors.blurMixColor,
            colors.blurBlendColor,
            MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // With no provider this is null, so the elvis below falls back to a solid `containerColor`
    // fill with a `borderColor` outline.
    val blurredBar = materialBlur?.materialBlur(blurSpec, shape)
    val containerBackground = blurredBar ?: Modifier
        .background(colors.containerColor, shape)
        .border(ExposureBarDefaults.borderWidth, colors.borderColor, shape)
    // The caller's modifier comes first and the fixed width and height follow, so the background
    // and inner shadow always cover exactly the bar's own size.
    Box(
        modifier
            .width(ExposureBarDefaults.width)
            .height(ExposureBarDefaults.height)
            .then(containerBackground)
            .cameraInnerShadow(CameraInnerShadows.panel, ExposureBarDefaults.cornerRadius),
    ) {
        // The index passes straight through, so the ruler only shows a new value once the caller
        // feeds it back as `selectedIndex`.
        ScaleBar(
            labels = values,
            selectedIndex = selectedIndex,
            onSelectedIndexChange = onSelectedIndexChange,
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = ExposureBarDefaults.scaleBarHorizontalMargin),
            enabled = enabled,
            majorTickInterval = ExposureBarDefaults.majorTickInterval,
            valueTextSize = ExposureBarDefaults.valueTextSize,
            colors = colors.scaleBarColors,
        )

        if (showResetButton) {
            // The button dims while the bar already sits on the default. For example, five labels
            // give a default `defaultIndex` of 5 / 2 = 2, so the button is disabled while
            // `selectedIndex` is 2.
            val resetEnabled = enabled && selectedIndex != defaultIndex
            ExposureResetButton(
                resetEnabled = resetEnabled,
                onReset = { onSelectedIndexChange(defaultIndex) },
                colors = colors,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(
                        start = ExposureBarDefaults.resetButtonMarginStart,
                        top = ExposureBarDefaults.resetButtonMarginTop,
                    ),
            )
        }
    }
}

/**
 * 曝光栏的重置按钮：点击时图标旋转并触发 [onReset]；[resetEnabled] 为 false 时不可点击并降低透明度。
 */
@Composable
private fun ExposureResetButton(
    resetEnabled: Boolean,
    onReset: () -> Unit,
    colors: ExposureBarColors,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // The rotation is unbounded and never reset, so the angle keeps growing by `resetSpinDegrees`
    // with each tap.
    val rotation = remember { Animatable(0f) }
    // Fades between full opacity and `resetDisabledAlpha` over 200 ms whenever `resetEnabled`
    // flips.
    val alpha by animateFloatAsState(
        targetValue = if (resetEnabled) 1f else ExposureBarDefaults.resetDisabledAlpha,
        animationSpec = tween(200),
    )
    // The click lambda is built once per composition. Reading through this updated state makes it
    // call the latest `onReset`.
    val currentOnReset by rememberUpdatedState(onReset)

    // `graphicsLayer` alpha sits before the background, so the circle, shadow and icon fade
    // together. `indication = null` removes the press ripple, and `enabled = resetEnabled` blocks
    // taps while dimmed.
    Box(
        modifier = modifier
            .size(ExposureBarDefaults.resetButtonSize)
            .graphicsLayer { this.alpha = alpha }
            .background(colors.resetButtonColor, CircleShape)
            .cameraInnerShadow(CameraInnerShadows.menuIcon, ExposureBarDefaults.resetButtonSize / 2)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = resetEnabled,
                role = Role.Button,
                onClick = {
                    scope.launch {
                        // 在当前角度基础上累积旋转。
                        rotation.animateTo(
                            targetValue = rotation.value + ExposureBarDefaults.resetSpinDegrees,
                            animationSpec = ExposureBarDefaults.spinAnimation,
                        )
                    }
                    currentOnReset()
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Reading `rotation.value` inside the `graphicsLayer` block lets the spin update the layer
        // during each frame without recomposing the icon.
        Icon(
            imageVector = COUIIcons.Basic.Reset,
            contentDescription = null,
            modifier = Modifier
                .size(ExposureBarDefaults.resetIconSize)
                .graphicsLayer { rotationZ = rotation.value },
            tint = colors.resetIconColor,
        )
    }
}

/**
 * 可横向拖动的档位刻度尺：一排带 major/minor 配色的刻度条、可选的居中指针与当前档位数值，
 * 拖出边界时按过度滚动量拉伸刻度间距。
 *
 * @param labels 各刻度项显示文案（从左到右），至少 1 项。
 * @param selectedIndex 当前档位（在 [labels] 中的下标），越界会被夹到 [0, labels.size-1]。外部档位变化
 * 会平滑滑动到新档；拖动中的外部值被忽略。
 * @param onSelectedIndexChange 档位被改变时回调，参数为新的绝对档位索引。
 * @param showIndicator 是否绘制居中的指针竖线。
 * @param majorTickInterval 段索引 `i % majorTickInterval == 0` 的刻度用 major 色。
 * @param valueSuffix 数值后拼接的后缀。
 * @param valueTextSize 档位数值的字号。
 * @param enabled 是否可交互，false 时不响应拖动与无障碍调整。
 * @param colors 配色。
 */
@Composable
fun ScaleBar(
    labels: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showIndicator: Boolean = true,
    majorTickInterval: Int = ScaleBarDefaults.MajorTickInterval,
    valueSuffix: String? = "",
    valueTextSize: Dp = ScaleBarDefaults.ValueTextSize,
    colors: ScaleBarColors = ScaleBarDefaults.scaleBarColors(),
) {
    // An empty list would make `coerceIn(0, count - 1)` get a maximum below its minimum, and
    // `labels[...]` would fail in semantics and drawing, so the check fails fast instead.
    require(labels.isNotEmpty()) { "ScaleBar needs at least one label" }
    val count = labels.size

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()
    val textMeasurer = rememberTextMeasurer()

    // `intervalPx` is tick width plus gap. The gap switches to `SmallTickGap` once the count
    // exceeds `DenseCount`.
    val tickWidthPx = with(density) { ScaleBarDefaults.TickWidth.toPx() }
    // 档位较多时使用较小的刻度间距。
    val tickGapPx = with(density) {
        (if (count > ScaleBarDefaults.DenseCount) ScaleBarDefaults.SmallTickGap else ScaleBarDefaults.MediumTickGap).toPx()
    }
    // 相邻刻度的中心距 = 刻度宽 + 间距（像素）。
    val intervalPx = tickWidthPx + tickGapPx

    // The initial index is clamped only here. For example, `selectedIndex` 12 with 5 labels starts
    // at 4. Later changes arrive through the `LaunchedEffect` below, not through this initializer.
    val state = remember { ScaleBarState(selectedIndex.coerceIn(0, count - 1)) }
    // 每次重组同步易变参数。
    state.count = count
    state.interval = intervalPx
    // Half the tick width, rounded down to whole pixels. For example, a 3 px tick gives 1 px.
    state.tolerance = floor(tickWidthPx / 2f)
    // The state keeps `onIndexChange` between recompositions. The updated-state wrappers make it
    // call the newest callback and haptic without reassigning it.
    val currentOnChange by rememberUpdatedState(onSelectedIndexChange)
    val currentHaptic by rememberUpdatedState(haptic)
    // User-driven changes trigger a `Strength` haptic before reporting. Programmatic changes
    // report silently.
    val onIndexChange = { index: Int, fromUser: Boolean ->
        // 仅用户操作时振动，程序滑动静音。
        if (fromUser) currentHaptic(CouiHapticEffect.Strength)
        currentOnChange(index)
    }
    state.onIndexChange = onIndexChange

    // 跟随外部档位；档数或间距变化同样重新同步。
    LaunchedEffect(selectedIndex, count, intervalPx) {
        val target = selectedIndex.coerceIn(0, count - 1)
        // The state jumps without animation on first layout, or when count or spacing differ from
        // what it last synced. Otherwise it animates only when the target differs from the last
        // reported index and no drag is running. So an echo of the bar's own report causes no
        // extra slide, and a drag is never interrupted.
        if (state.syncedCount != count || state.syncedInterval != intervalPx || !state.laidOut) {
            // 首次布局或档数/间距变化：直接跳到目标档。
            state.jumpTo(target)
        } else if (target != state.reportedIndex && !state.dragging) {
            // 外部改变了档位且不在拖动中：平滑滑到新档。
            state.animateTo(scope, target)
        }
    }

    // Dividing by `fontScale` cancels the user's font scaling, so the label keeps `valueTextSize`
    // in dp. For example, 20 dp at scale 1.3 becomes about 15.4 sp, which renders as 20 dp. `tnum`
    // selects tabular digits, so the label width stays steady as digits change.
    val valueStyle = remember(valueTextSize, density, colors.valueColor) {
        TextStyle(
            color = colors.valueColor,
            fontSize = (valueTextSize.value / density.fontScale).sp,
            fontWeight = FontWeight.Medium,
            fontFeatureSettings = "tnum",
        )
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(ScaleBarDefaults.Height)
            // 离屏合成，使指针的 BlendMode.Clear 只清除本层的刻度像素。
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .semantics {
                // 播报当前显示值与 0..count-1 的进度范围；仅启用时允许无障碍调整。
                stateDescription = labels[state.nearestIndex()] + valueSuffix.orEmpty()
                // The upper bound is held at least 1 so a single label doesn't give a 0..0 range.
                // `count - 2` steps expose every index in between: 5 labels give 0..4 with 3
                // steps.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = state.nearestIndex().toFloat(),
                    range = 0f..maxOf(count - 1, 1).toFloat(),
                    steps = maxOf(count - 2, 0),
                )
                if (enabled) {
                    // The requested value is rounded and clamped, so 2.6 becomes 3. It goes
                    // straight to the caller without haptics or animation. The ruler moves once
                    // the caller passes it back and the `LaunchedEffect` animates it.
                    setProgress { target ->
                        val repaired = target.roundToInt().coerceIn(0, count - 1)
                        currentOnChange(repaired)
                        true
                    }
                }
            }
            .pointerInput(enabled, layoutDirection) {
                // Keying on `enabled` and layout direction restarts this block when either
                // changes. When disabled it returns at once, so no gesture is consumed.
                if (!enabled) return@pointerInput
                // RTL 下拖动方向取反。
                val sign = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
                // Each gesture runs `scaleBarDrag` in turn. `sign` flips horizontal movement under
                // RTL to match the mirrored drawing.
                awaitEachGesture {
                    scaleBarDrag(state = state, scope = scope, sign = sign)
                }
            },
    ) {
        // Marks that a draw has happened. Until then the `LaunchedEffect` jumps to the target
        // instead of animating.
        state.laidOut = true
        val width = size.width
        val centerX = width / 2f
        val centerY = size.height / 2f
        val rtl = layoutDirection == LayoutDirection.Rtl
        // 刻度半宽取整到像素，至少 0.5px。
        val barHalf = floor(tickWidthPx / 2f).coerceAtLeast(0.5f)
        val fadeWidth = ScaleBarDefaults.FadeWidth.toPx()
        val tickTop = centerY + ScaleBarDefaults.TickTop.toPx()
        val tickBottom = centerY + ScaleBarDefaults.TickBottom.toPx()
        // Ticks spread by half the overscroll while the whole row shifts by the full amount in
        // `physicalX`.
        val overscrollOffset = state.overscroll * 0.5f

        for (i in 0 until count) {
            // 过度滚动时按其一半拉伸刻度间距。
            val posX = if (overscrollOffset > 0f) {
                i * (intervalPx + overscrollOffset)
            } else {
                i * intervalPx + (count - 1 - i) * overscrollOffset
            }
            val physicalX = centerX + state.overscroll + state.scroll + posX
            // Positions are computed left to right and mirrored across the width under RTL.
            val x = if (rtl) width - physicalX else physicalX
            // Ticks more than half a bar beyond either edge are skipped.
            if (x < -barHalf || x > width + barHalf) continue

            // 两端在 fadeWidth 内渐隐。
            val alpha = when {
                // Linear fade at both ends. For example, with a 20 px fade width, a tick at x = 5
                // gets alpha 0.25.
                x < fadeWidth -> x / fadeWidth
                x > width - fadeWidth -> (width - x) / fadeWidth
                else -> 1f
            }.coerceIn(0f, 1f)
            if (alpha <= 0f) continue

            // Index 0 is always major, and so is every `majorTickInterval`-th tick after it.
            val isMajor = i % majorTickInterval == 0
            val base = if (isMajor) colors.majorTickColor else colors.minorTickColor
            val color = base.copy(alpha = base.alpha * alpha)
            drawRect(
                color = color,
                topLeft = Offset(x - barHalf, tickTop),
                size = Size(barHalf * 2f, tickBottom - tickTop),
            )
        }

        // Because the layer is offscreen, the Clear rectangle removes the tick pixels under the
        // indicator first. A translucent `indicatorColor` therefore never blends with a tick
        // beneath it.
        if (showIndicator) {
            val indicatorTop = centerY + ScaleBarDefaults.IndicatorTop.toPx()
            val indicatorBottom = centerY + ScaleBarDefaults.IndicatorBottom.toPx()
            val topLeft = Offset(centerX - barHalf, indicatorTop)
            val indicatorSize = Size(barHalf * 2f, indicatorBottom - indicatorTop)
            // 先清除指针处的刻度，再绘制指针颜色。
            drawRect(
                color = Color.Black,
                topLeft = topLeft,
                size = indicatorSize,
                blendMode = BlendMode.Clear,
            )
            drawRect(
                color = colors.indicatorColor,
                topLeft = topLeft,
                size = indicatorSize,
            )
        }

        // 当前档位数值，水平居中。
        val valueLayout = textMeasurer.measure(labels[state.nearestIndex()] + valueSuffix.orEmpty(), valueStyle)
        // 以数字的可视墨迹高度（字号 × DIGIT_INK_RATIO）在数值带内垂直居中。
        val digitInkHeight = valueStyle.fontSize.toPx() * DIGIT_INK_RATIO
        // Centers the digit ink height inside the value band. For example, a 20 px font gives 14
        // px of ink, so a 24 px band leaves 5 px above it.
        val valueInkTop = centerY + ScaleBarDefaults.ValueBandTop.toPx() +
            (ScaleBarDefaults.ValueBandHeight.toPx() - digitInkHeight) / 2f
        // Subtracting `firstBaseline` places the text baseline at the bottom of the ink box, since
        // `drawText` positions from the layout's top edge.
        val valueY = valueInkTop + digitInkHeight - valueLayout.firstBaseline
        // Half the measured width is subtracted so the label stays centered on the indicator
        // whatever its length.
        drawText(
            textLayoutResult = valueLayout,
            topLeft = Offset(centerX - valueLayout.size.width / 2f, valueY),
        )
    }
}
