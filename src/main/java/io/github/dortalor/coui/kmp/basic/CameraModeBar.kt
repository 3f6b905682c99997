/*
 * Draws a horizontal camera-style mode picker whose centred capsule stays still while the measured
 * mode labels slide beneath it. On each composition it measures the labels and builds a
 * ModeBarGeometry from their widths and the gap. It hands that geometry, along with commit and
 * haptic callbacks, to a remembered CameraModeBarState, which holds the scroll position (center),
 * the target and previous indices, and the animations. The pointer handler turns taps and
 * horizontal drags into calls on that state. The capsule layout and the Canvas read center only
 * while laying out and drawing, so motion never recomposes. The caller owns the selected index:
 * the state reports commits, and a changed selectedIndex makes the state slide there.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 相机风格的横向模式选择器，胶囊固定在中间，文字在其下方滑动。
 *
 * 文字本身就是指示器：靠近中线的目标档和上一档会从普通色渐变到强调色。
 * 拖动时内容跟随手指，松手时按速度交给状态吸附到某一档；点按可直接选中一档。
 *
 * 所选的模式由调用方持有（受控）；拖动与点按只是通过 [onSelectedIndexChange]
 * 报告新的索引。[materialBlur] 给胶囊上玻璃材质的背景；不设它时胶囊使用不透明的
 * [CameraModeBarColors.capsuleColor]。
 */
@Composable
public fun CameraModeBar(
    modes: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraModeBarColors = CameraModeBarDefaults.cameraModeBarColors(),
) {
    // An empty list is rejected up front because later code clamps indices into 0..count-1 and
    // indexes modes and layouts directly.
    require(modes.isNotEmpty()) { "CameraModeBar needs at least one mode" }
    val count = modes.size
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val haptic = rememberCouiHaptic()
    val scope = rememberCoroutineScope()

    val textMeasurer = rememberTextMeasurer()
    // Keyed on density, so a change in font scale rebuilds the style and, through it, every
    // measured label.
    val textStyle =
        remember(density) {
            TextStyle(
                fontSize = cameraTextSize(CameraModeBarDefaults.TextSize, density.fontScale),
                fontWeight = FontWeight.Medium,
            )
        }
    // A label may use the capsule's maximum width less the padding on both sides; a negative
    // result is clamped to zero when measuring.
    val maxTextWidth =
        with(density) {
            (CameraModeBarDefaults.CapsuleMaxWidth - 2 * CameraModeBarDefaults.CapsulePadding)
                .roundToPx()
        }
    // Each mode is measured in list order, ellipsized to one line, so an index means the same item
    // in the geometry, the capsule width and the Canvas.
    val layouts =
        remember(modes, textStyle, maxTextWidth, textMeasurer) {
            modes.map { mode ->
                textMeasurer.measure(
                    text = mode,
                    style = textStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    constraints =
                        Constraints(maxWidth = maxTextWidth.coerceAtLeast(0)),
                )
            }
        }
    val gapPx = with(density) { CameraModeBarDefaults.ItemGap.toPx() }
    val geometry =
        remember(layouts, gapPx) { ModeBarGeometry.of(layouts.map { it.size.width.toFloat() }, gapPx) }

    val state = remember { CameraModeBarState() }
    val currentOnChange = rememberUpdatedState(onSelectedIndexChange)
    val currentHaptic = rememberUpdatedState(haptic)
    // Held as State so the gesture loop and onCommit read the caller's latest value without
    // restarting; an out-of-range index is clamped, e.g. 7 with five modes becomes 4.
    val currentSelected = rememberUpdatedState(selectedIndex.coerceIn(0, count - 1))
    // The keys are the two State holders, which stay the same, so this lambda is built once yet
    // still sees current values; it drops a commit of the index the caller already has.
    val onCommit = remember(currentSelected, currentOnChange) {
        { index: Int -> if (index != currentSelected.value) currentOnChange.value(index) }
    }
    val onTargetDragged =
        remember(currentHaptic) {
            {
                currentHaptic.value(CouiHapticEffect.Strength)
            }
        }
    // Reassigned on every composition so the state always calls the newest callbacks.
    state.onCommit = onCommit
    state.onTargetDragged = onTargetDragged

    // A new geometry makes the old content positions stale, so the state snaps to the caller's
    // index with no animation.
    if (state.geometry != geometry) {
        state.geometry = geometry
        state.jumpTo(selectedIndex.coerceIn(0, count - 1))
    }
    // Runs again only when selectedIndex changes; a change that arrives during a drag is ignored
    // so it does not fight the finger, and an index equal to the current target starts no slide.
    LaunchedEffect(selectedIndex) {
        val target = selectedIndex.coerceIn(0, count - 1)
        if (target != state.target && !state.dragging) state.slideTo(scope, target)
    }

    val capsuleShape = CircleShape
    val blurSpec =
        remember(density, colors) {
            MaterialBlurSpec(
                blurRadiusPx = with(density) { CameraModeBarDefaults.BlurRadius.toPx() },
                mixColor = colors.blurMixColor,
                blendColor = colors.blurBlendColor,
                blendMode = MaterialBlurBlendMode.GlowOverlay,
            )
        }
    // Null when no blur provider is given, which selects the opaque fallback below.
    val blurModifier = materialBlur?.materialBlur(blurSpec, capsuleShape)
    val capsuleBackground =
        if (blurModifier != null) {
            // The shadow radius is half the capsule height, matching the fully rounded ends of
            // CircleShape.
            blurModifier.cameraInnerShadow(
                CameraInnerShadows.panel,
                CameraModeBarDefaults.CapsuleHeight / 2,
            )
        } else {
            Modifier.background(colors.capsuleColor, capsuleShape)
        }

    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(CameraModeBarDefaults.Height)
                .selectableGroup()
                .semantics { stateDescription = modes[state.target.coerceIn(0, count - 1)] }
                .pointerInput(enabled, geometry, layoutDirection) {
                    // With enabled false the handler stays idle; because enabled is a key,
                    // enabling it again restarts this block.
                    if (!enabled) return@pointerInput
                    // In RTL, content runs opposite to screen x, so finger offsets and velocity
                    // are mirrored with this sign.
                    val sign = if (layoutDirection != LayoutDirection.Rtl) 1f else -1f
                    val touchExtension = CameraModeBarDefaults.TouchExtension.toPx()
                    awaitEachGesture {
                        // requireUnconsumed = false lets the bar see a down even if another
                        // handler already consumed it.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        val tracker = VelocityTracker()
                        tracker.addPosition(down.uptimeMillis, down.position)
                        var dragging = false
                        var moved = false
                        var startCenter = state.center
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the tracked pointer is absent from an event, the gesture is
                            // abandoned.
                            val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                            if (change.changedToUp()) {
                                if (dragging) {
                                    change.consume()
                                    tracker.addPosition(change.uptimeMillis, change.position)
                                    state.endDrag(scope, tracker.calculateVelocity().x)
                                } else if (
                                    !moved &&
                                    !change.isConsumed &&
                                    change.uptimeMillis - down.uptimeMillis < viewConfiguration.longPressTimeoutMillis
                                ) {
                                    // A tap counts only if the finger stayed within touch slop,
                                    // nobody consumed the release and it ended before the
                                    // long-press timeout.
                                    change.consume()
                                    // Maps the touch into content coordinates: with center 300,
                                    // width 400 and x 250, LTR gives 300 + 50 = 350 and RTL gives
                                    // 250.
                                    val content = state.center + sign * (change.position.x - size.width / 2f)
                                    // A negative hit means a miss; touchExtension widens each
                                    // label's hit area, and taps during an animation are dropped.
                                    val hit = geometry.hitTest(content, touchExtension)
                                    if (hit >= 0 && !state.animating) state.tapTo(scope, hit)
                                }
                                return@awaitEachGesture
                            }
                            // Another handler, such as a scrolling parent, took the pointer; a
                            // drag in progress is ended with zero velocity so the state still
                            // settles on an index.
                            if (change.isConsumed) {
                                if (dragging) state.endDrag(scope, 0f)
                                return@awaitEachGesture
                            }
                            // Every move is tracked, even before a drag starts, so the release
                            // velocity covers the whole gesture.
                            tracker.addPosition(change.uptimeMillis, change.position)
                            val offset = change.position.x - down.position.x
                            val verticalDelta = change.position.y - down.position.y
                            val absOffsetX = abs(offset)
                            val absOffsetY = abs(verticalDelta)
                            // Once either axis passes touch slop, moved rules out the tap path,
                            // even if no drag ever starts.
                            if (absOffsetX > viewConfiguration.touchSlop || absOffsetY > viewConfiguration.touchSlop) {
                                moved = true
                            }

                            // The upward-swipe exit applies only before a drag starts: more than
                            // 30 px up, under 150 px sideways, and at least as vertical as
                            // horizontal.
                            if (!dragging) {
                                // 向上滑交还给父级，而不被吞掉。
                                if (verticalDelta < 0 &&
                                    absOffsetY > MODE_BAR_VERTICAL_SWIPE_PX &&
                                    absOffsetX < MODE_BAR_VERTICAL_SWIPE_MAX_DX_PX &&
                                    absOffsetY >= absOffsetX
                                ) {
                                    return@awaitEachGesture // 不 consume，让它冒泡给祖先
                                }
                                // A drag starts once offset × 0.67 reaches 10 px, about 14.9 px of
                                // finger travel; until then events stay unconsumed.
                                if (abs(offset * MODE_BAR_DRAG_RATIO) < MODE_BAR_MIN_DRAG_PX) continue
                                dragging = true
                                // beginDrag receives the caller's index, not the state's target,
                                // and startCenter is read again afterwards so the drag is measured
                                // from the position the state then has.
                                state.beginDrag(currentSelected.value)
                                startCenter = state.center
                            }
                            change.consume()
                            // The total finger offset since the down is scaled by 0.67, so on the
                            // first drag event content already shifts at least 10 px from
                            // startCenter; in LTR a rightward finger lowers center.
                            val content = startCenter - sign * offset * MODE_BAR_DRAG_RATIO
                            val velocity = sign * tracker.calculateVelocity().x
                            // A quarter of the bar width is passed as the third argument.
                            state.drag(content, velocity, size.width / 4f)
                        }
                    }
                },
    ) {
        // 胶囊宽度跟随当前中心处的文字宽度；尺寸在布局阶段读取，宽度变化不会触发重组。
        Box(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .layout { measurable, _ ->
                        val capsuleWidth =
                            (geometry.textWidthAt(state.center) + 2f * CameraModeBarDefaults.CapsulePadding.toPx())
                                .roundToInt()
                                .coerceAtLeast(0)
                        val height = CameraModeBarDefaults.CapsuleHeight.roundToPx()
                        // Constraints.fixed forces the background modifier to exactly the computed
                        // capsule size.
                        val placeable = measurable.measure(Constraints.fixed(capsuleWidth, height))
                        layout(capsuleWidth, height) { placeable.place(0, 0) }
                    }
                    .then(capsuleBackground),
        )

        Canvas(
            modifier =
                Modifier.matchParentSize().graphicsLayer {
                    // DstOut 的边缘渐隐只作用于文字层，不影响胶囊
                    compositingStrategy = CompositingStrategy.Offscreen
                },
        ) {
            val viewWidth = size.width
            val centerX = viewWidth / 2f
            val rtl = layoutDirection == LayoutDirection.Rtl
            // center is read in the draw phase, so scrolling only redraws the Canvas.
            val current = state.center
            val stroke = CameraModeBarDefaults.TextStrokeWidth.toPx()
            val farDistance = CameraModeBarDefaults.HighlightStartDistance.toPx()
            val nearDistance = CameraModeBarDefaults.HighlightEndDistance.toPx()
            val target = state.target
            val previous = state.previous
            for (i in 0 until count) {
                val layout = layouts[i]
                val distance = geometry.centers[i] - current
                // In RTL, item positions are mirrored around the middle so that index order runs
                // right to left.
                val itemCenterX = if (rtl) centerX - distance else centerX + distance
                // Labels wholly outside the bar are skipped; at width 400, a 60 px label centred
                // at -31 ends at -1 and is not drawn.
                if (itemCenterX + layout.size.width / 2f < 0f || itemCenterX - layout.size.width / 2f > viewWidth) continue
                val topLeft =
                    Offset(
                        itemCenterX - layout.size.width / 2f,
                        (size.height - layout.size.height) / 2f,
                    )
                // Only the target and the previous item can light up, so labels swept past in
                // mid-slide keep the plain colour.
                val highlight =
                    if (i == target || i == previous) {
                        highlightFraction(abs(distance), farDistance, nearDistance)
                    } else {
                        0f
                    }
                // The stroke outline is drawn under every label, whatever its highlight.
                drawText(layout, color = colors.textStrokeColor, topLeft = topLeft, drawStyle = Stroke(width = stroke)) // 包边
                // Between 0 and 1 the plain body is drawn and the accent is laid over it at alpha
                // highlight, giving a cross-fade; at 1 only the accent remains.
                if (highlight < 1f) drawText(layout, color = colors.textColor, topLeft = topLeft) // 字身色
                if (highlight > 0f) drawText(layout, color = colors.selectedTextColor, topLeft = topLeft, alpha = highlight)
            }

            // Capped at half the width so the two fades meet at most at the middle; a width of
            // zero skips them.
            val fade = CameraModeBarDefaults.EdgeFadeWidth.toPx().coerceAtMost(centerX)
            if (fade > 0f) {
                // DstOut erases text where the brush is opaque: fully at the left edge, falling to
                // nothing at fade px in.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            0f to Color.Black,
                            1f to Color.Transparent,
                            startX = 0f,
                            endX = fade,
                        ),
                    size = Size(fade, size.height),
                    blendMode = BlendMode.DstOut,
                )
                // The mirrored gradient clears the right edge the same way.
                drawRect(
                    brush =
                        Brush.horizontalGradient(
                            0f to Color.Transparent,
                            1f to Color.Black,
                            startX = viewWidth - fade,
                            endX = viewWidth,
                        ),
                    topLeft = Offset(viewWidth - fade, 0f),
                    size = Size(fade, size.height),
                    blendMode = BlendMode.DstOut,
                )
            }
        }
    }
}

/** 字号 [size] 在 [fontScale] 下的 sp 值，缩放不超过 [CameraModeBarDefaults.maxFontScale]。 */
internal fun cameraTextSize(size: Dp, fontScale: Float): TextUnit {
    // The rendered size is size × min(fontScale, MaxFontScale), because dividing by fontScale
    // cancels the scaling that sp gets when drawn; 14 dp at fontScale 2 with a cap of 1.5 gives
    // 10.5 sp, drawn like 21 dp.
    val clampedScale = minOf(fontScale, CameraModeBarDefaults.MaxFontScale)
    return (size.value * clampedScale / fontScale).sp
}

/** 高亮渐变的缓动曲线。 */
private val ModeBarHighlightEasing = CubicBezierEasing(0f, 0f, 0.1f, 1f)

/**
 * 距中线 [distance] 处的高亮比例（0–1）：不小于 [farDistance] 时为 0，
 * 达到 [nearDistance] 时为 1，其间按缓动曲线过渡。
 */
private fun highlightFraction(distance: Float, farDistance: Float, nearDistance: Float): Float {
    if (distance >= farDistance) return 0f
    // Far 40, near 20 and distance 30 give linear 0.5 before easing; distances under near give
    // more than 1 and return full highlight.
    val linear = (farDistance - distance) / (farDistance - nearDistance)
    return if (linear >= 1f) 1f else ModeBarHighlightEasing.transform(linear)
}

/**
 * Pixel thresholds for the upward swipe that is handed back to the parent.
 */
private const val MODE_BAR_VERTICAL_SWIPE_PX = 30f
private const val MODE_BAR_VERTICAL_SWIPE_MAX_DX_PX = 150f
/**
 * Content moves 0.67 px per px of finger travel, and a drag begins once that scaled offset reaches
 * MODE_BAR_MIN_DRAG_PX.
 */
private const val MODE_BAR_DRAG_RATIO = 0.67f
private const val MODE_BAR_MIN_DRAG_PX = 10f
private const val MODE_BAR_FAST_FLING_VELOCITY = 5500f
private const val MODE_BAR_DIRECTION_VELOCITY = 3f
private const val MODE_BAR_FLING_MULTIPLIER = 3
private const val MODE_BAR_SWITCH_HYSTERESIS_PX = 28f

/**
 * A damping ratio just under 1 gives a slide with barely any overshoot.
 */
internal val ModeBarSlideSpring: SpringSpec<Float> = spring(dampingRatio = 0.95f, stiffness = 438.65f)
