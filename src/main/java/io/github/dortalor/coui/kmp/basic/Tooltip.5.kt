package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.min
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be assigned before any bubble is shown with a shadow in the light scheme. Reading a
 * lateinit property before assignment throws UninitializedPropertyAccessException.
 */
private lateinit var TooltipShadowLight: Shadow

private lateinit var TooltipShadowDark: Shadow

/**
 * When enabled, this merges descendants into one accessibility node. It exposes a long-click
 * action that shows the tooltip in the given scope, and returning true reports the action as
 * handled.
 */
private fun Modifier.tooltipAnchorSemantics(
    enabled: Boolean,
    state: TooltipState,
    scope: CoroutineScope,
): Modifier =
    if (enabled) {
        semantics(mergeDescendants = true) {
            onLongClick(label = "Show tooltip") {
                scope.launch { state.show() }
                true
            }
        }
    } else {
        this
    }

@Composable
fun TooltipScope.TooltipBubble(
    modifier: Modifier = Modifier,
    style: TooltipStyle = TooltipStyle.Default,
    mode: TooltipMode = TooltipMode.Tooltips,
    containerColor: Color = TooltipDefaults.tooltipColors(
        style = style,
        mode = mode
    ).containerColor,
    maxWidth: Dp = TooltipDefaults.maxWidth(style),
    cornerRadius: Dp = TooltipDefaults.cornerRadius,
    content: @Composable () -> Unit,
) {
    // Any TooltipScope other than CouiTooltipScopeImpl yields null here. In that case there is no
    // layout state, no stored metrics and no placement, so the shape has no arrow.
    val tooltipScope = this as? CouiTooltipScopeImpl

    val state = tooltipScope?.layoutState
    val density = LocalDensity.current
    val insetOffset = TooltipDefaults.windowInset(style, mode)
    val insetWidth = insetOffset.width
    val insetHeight = insetOffset.height
    val metrics = remember(density, insetWidth, insetHeight) {
        // The same dp inset values fill both the inset and raw inset fields. Only the token-based
        // sizes are scaled by density.
        TooltipMetrics.of(density.density, insetWidth.value, insetHeight.value, insetWidth.value, insetHeight.value)
    }
    state?.setMetrics(metrics)
    val maxWidthPx = with(density) { maxWidth.roundToPx() }
    val minWidthPx = with(density) { TooltipDefaults.minWidth(style, mode).roundToPx() }
    val isImage = style == TooltipStyle.Image

    val placement = state?.placement
    val isSquircleEnabled = isSquircleEnabled()
    // Rebuilt whenever placement moves or changes the arrow. Without a placement the arrow is null
    // and its offset is zero.
    val shape = remember(
        insetWidth,
        insetHeight,
        cornerRadius,
        placement?.arrow,
        placement?.arrowTopLeft,
        isSquircleEnabled,
    ) {
        TooltipBubbleShape(
            insetWidth = insetWidth,
            insetHeight = insetHeight,
            cornerRadius = cornerRadius,
            arrow = placement?.arrow,
            arrowTopLeft = placement?.arrowTopLeft ?: Offset.Zero,
            enableSquircle = isSquircleEnabled
        )
    }

    val transitionState = tooltipScope?.state?.transition
    // Without a tooltip scope or transition, the bubble counts as shown. Otherwise the shadow
    // follows the transition's target, so it is dropped as soon as hiding starts.
    val isShow = if (tooltipScope != null && transitionState != null) {
        transitionState.targetState
    } else {
        true
    }

    val isDark = COUITheme.colorScheme.isDark()
    // The shadow uses the same shape as the background, so it follows the arrow outline.
    val shadowModifier = if (isShow) {
        Modifier.dropShadow(
            shape = shape,  // <--- shadow 要求非空 Shape
            shadow = if (isDark) TooltipShadowDark else TooltipShadowLight
        )
    } else {
        Modifier
    }

    // The background fills the whole box including the insets. Padding covers only the top and
    // sides, and the content is clipped to its own rounded corners inside that padding.
    val bubblePlated: @Composable () -> Unit = {
        Box(
            modifier = shadowModifier
                .background(color = containerColor, shape = shape)
                .padding(top = insetHeight, start = insetWidth, end = insetWidth)
                .clip(RoundedCornerShape(cornerRadius)),
        ) {
            content()
        }
    }
    // The slot value doubles as the subcompose slot id, so Main and Probe get separate
    // compositions.
    val placedSlot by remember { mutableStateOf(TooltipBubbleSlot.Main) }
    val mainContent: @Composable () -> Unit = {
        bubblePlated()
    }
    val probeContent: @Composable () -> Unit = {
        bubblePlated()
    }

    val measurePolicy = remember<SubcomposeMeasureScope.(Constraints) -> MeasureResult>(
        isImage, minWidthPx, state, maxWidthPx, metrics
    ) {
        { constraints ->
            // 按当前放置的槽位测量并放置气泡
            state?.setMetrics(metrics)
            // The bubble never grows past the caller's max width or the incoming constraint. For
            // example, 280dp at density 2 gives 560px, and a 400px constraint wins. min() also
            // handles unbounded constraints.
            val bubbleMaxWidth = min(maxWidthPx, constraints.maxWidth)
            // Image bubbles are pinned to the full allowed width. Other styles clamp the minimum
            // to the maximum, because Constraints rejects a minWidth larger than its maxWidth.
            val bubbleMinWidth = if (isImage) bubbleMaxWidth else min(minWidthPx, bubbleMaxWidth)
            // minHeight is forced to 0 so the bubble wraps its content height even when the parent
            // imposes a minimum height.
            val bubbleConstraints = constraints.copy(
                minWidth = bubbleMinWidth,
                maxWidth = bubbleMaxWidth,
                minHeight = 0,
            )
            val slotContent = if (placedSlot == TooltipBubbleSlot.Main) mainContent else probeContent
            val placeables = subcompose(placedSlot, slotContent).map { it.measure(bubbleConstraints) }
            // An empty subcomposition gives a 0×0 layout.
            val width = placeables.maxOfOrNull { it.width } ?: 0
            val height = placeables.maxOfOrNull { it.height } ?: 0
            // All placeables share the origin, so the layout size is the largest of each
            // dimension.
            layout(width, height) {
                placeables.forEach { it.place(0, 0) }
            }
        }
    }
    SubcomposeLayout(modifier = modifier, measurePolicy = measurePolicy)
}

@OptIn(ExperimentalTime::class)
internal object TooltipAnimationSpecs {
    val FadeInSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f),
    )

    /**
     * A control-point y above 1 makes the scale overshoot its target briefly before settling.
     */
    val ScaleInSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.38f, 1.21f, 0.22f, 1.0f),
    )

    val FadeOutSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f),
    )

    /**
     * Uses the same accelerating curve as the fade-out, so both exit animations stay in step.
     */
    val ScaleOutSpec: FiniteAnimationSpec<Float> = tween(
        durationMillis = MotionTokens.DurationShortMedium1,
        easing = CubicBezierEasing(0.3f, 0.0f, 0.8f, 0.15f),
    )
}

@Immutable
private data class TooltipWindowInset(
    val width: Dp,
    val height: Dp,
)

@Immutable
private data class TooltipMetrics(
    val widthInsetPx: Float,
    val heightInsetPx: Float,
    val rawWidthInsetPx: Float,
    val rawHeightInsetPx: Float,
    val bubbleRadiusPx: Float,
    val arrowHeightPx: Float,
    val arrowWidthPx: Float,
    val lowerBubbleRadiusPx: Float,
    val lowerArrowHeightPx: Float,
    val lowerArrowWidthPx: Float,
) {
    companion object {
        /**
         * An all-zero placeholder for when no density-based metrics exist yet.
         */
        val Zero = TooltipMetrics(
            widthInsetPx = 0f,
            heightInsetPx = 0f,
            rawWidthInsetPx = 0f,
            rawHeightInsetPx = 0f,
            bubbleRadiusPx = 0f,
            arrowHeightPx = 0f,
            arrowWidthPx = 0f,
            lowerBubbleRadiusPx = 0f,
            lowerArrowHeightPx = 0f,
            lowerArrowWidthPx = 0f,
        )

        fun of(
            density: Float,
            widthInsetPx: Float,
            heightInsetPx: Float,
            rawWidthInsetPx: Float,
            rawHeightInsetPx: Float,
        ): TooltipMetrics {
            // Token sizes are scaled by density, and each "lower" value is 30% of its full one.
            // For example, a 10dp radius at density 3 gives 30px, with a lower radius of 9px.
            val bubbleRadiusPx = CouiTooltipTokens.BubbleRadius.value * density
            val arrowHeightPx = CouiTooltipTokens.ArrowSize.height.value * density
            val arrowWidthPx = CouiTooltipTokens.ArrowSize.width.value * density
            return TooltipMetrics(
                widthInsetPx = widthInsetPx,
                heightInsetPx = heightInsetPx,
                rawWidthInsetPx = rawWidthInsetPx,
                rawHeightInsetPx = rawHeightInsetPx,
                bubbleRadiusPx = bubbleRadiusPx,
                arrowHeightPx = arrowHeightPx,
                arrowWidthPx = arrowWidthPx,
                lowerBubbleRadiusPx = bubbleRadiusPx * 0.3f,
                lowerArrowHeightPx = arrowHeightPx * 0.3f,
                lowerArrowWidthPx = arrowWidthPx * 0.3f,
            )
        }
    }
}

/**
 * Result of positioning. A null arrow means the bubble has none, and arrowTopLeft excludes the
 * insets.
 */
@Stable
private class TooltipPlacement(
    val isBelow: Boolean,
    val isRtl: Boolean,
    val arrow: TooltipArrowDirection?,
    val arrowTopLeft: Offset,
    val cornerPosition: androidx.compose.ui.unit.IntOffset,
    val availableWidth: Int?,
    val distanceFromWindow: Int,
)

/**
 * Holds a one-shot flag for a request identified by key. resetForRetry clears the flag, and
 * requestRetry invokes the owner's callback.
 */
internal class TooltipRequestState(
    val key: Any,
    private val retryRequester: () -> Unit,
) {
    private var isUsed = false

    fun resetForRetry() {
        isUsed = false
    }

    fun isUsed(): Boolean {
        return isUsed
    }

    fun markUsed() {
        isUsed = true
    }

    fun requestRetry() {
        retryRequester()
    }
}

private enum class TooltipBubbleSlot {
    Main,
    Probe,
}

@Stable
private class TooltipBubbleShape(
    val insetWidth: Dp,
    val insetHeight: Dp,
    val cornerRadius: Dp,
    val arrow: TooltipArrowDirection?,
    val arrowTopLeft: Offset,
    private val enableSquircle: Boolean
) : Shape {

    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Insets arrive in dp and are scaled by the outline's density. For example, 4dp at density
        // 2.75 becomes 11px.
        val insetHeightPx = insetHeight.value * density.density
        val insetWidthPx = insetWidth.value * density.density

        // The bottom inset is outside the bubble body. For example, a height of 100px with an 11px
        // inset puts the body's bottom edge at 89px.
        val bubbleBottom = size.height - insetHeightPx
        val bubbleRightEdge = size.width - insetWidthPx // 已扣除 inset 的右边缘
        val rightEdge = size.width // 用于绘制箭头和最终形状的右边缘

        // 箭头和圆角的计算

        val bubbleRadiusPx = CouiTooltipTokens.BubbleRadius.value * density.density  // 最大圆弧半径

        val arrowHeightPx = CouiTooltipTokens.ArrowSize.height.value * density.density
        val arrowWidthPx = CouiTooltipTokens.ArrowSize.width.value * density.density

        val lowerBubbleRadiusPx = bubbleRadiusPx * 0.3f
        val lowerArrowHeightPx = arrowHeightPx * 0.3f
        val lowerArrowWidthPx = arrowWidthPx * 0.3f

        // arrowTopLeft is given without insets, so the inset is added here. The bubble body itself
        // starts at (insetWidthPx, insetHeightPx).
        val arrowTopLeftX = arrowTopLeft.x + insetWidthPx
        val arrowTopLeftY = arrowTopLeft.y + insetHeightPx

        val path = Path()

        if (true) {
            var startTailTipY = 0f
            var startTailTopCurveGuideX = 0f
            var startTailTopCurveGuideY = 0f

            var leftBodyGuideX = 0f
            var topBodyGuideY = 0f

            var endTailTipY = 0f
            var endTailTopCurveGuideX = 0f
            var endTailTopCurveGuideY = 0f

            var endTailBottomCurveGuideX = 0f
            var endTailBottomCurveGuideY = 0f

            var rightBodyGuideX = 0f
            var bottomBodyGuideY = 0f

            // Start tail area
            if (
                (arrow == TooltipArrowDirection.AboveStart && layoutDirection == LayoutDirection.Ltr) ||
                (arrow == TooltipArrowDirection.AboveEnd && layoutDirection == LayoutDirection.Rtl) ||
                arrow == TooltipArrowDirection.Above ||
                arrow == TooltipArrowDirection.BelowStart ||
                arrow == TooltipArrowDirection.BelowEnd ||
                arrow == TooltipArrowDirection.Below ||
                arrow == null
            ) {
                // Below arrows put the tail tip at the arrow's own y. All other cases place it one
                // arrow height under the body's bottom.
                startTailTipY =
                    if (arrow == TooltipArrowDirection.BelowStart || arrow == TooltipArrowDirection.BelowEnd || arrow == TooltipArrowDirection.Below) {
                        arrowTopLeftY
                    } else {
                        bubbleBottom + arrowHeightPx
                    }
                startTailTopCurveGuideX =
                    (arrowTopLeftX - arrowHeightPx / 2) - arrowHeightPx / 2
                startTailTopCurveGuideY = -lowerArrowWidthPx / 2 + bubbleBottom + lowerArrowHeightPx
                leftBodyGuideX = arrowTopLeftX + arrowWidthPx / 2
                topBodyGuideY = bubbleBottom - bubbleRadiusPx
            } else if (arrow == TooltipArrowDirection.Start || arrow == TooltipArrowDirection.End) {
                // For an End arrow the tip sits on the full width. For a Start arrow it is
                // measured back from the left inset.
                val tipX =
                    if (arrow == TooltipArrowDirection.End) {
                        size.width
                    } else {
                        insetWidthPx - arrowTopLeftX
                    }
                val adjustedArrowX =
                    if (arrow == TooltipArrowDirection.End) {
                        arrowTopLeftX + arrowWidthPx / 2
                    } else {
                        arrowTopLeftX + arrowWidthPx
                    }

                // Side arrows begin the path at their tip. The end-tail section therefore draws
                // nothing more for them.
                path.moveTo(tipX, arrowTopLeftY + arrowHeightPx / 2)
                path.lineTo(
                    adjustedArrowX + bubbleRadiusPx,
                    (arrowTopLeftY - arrowHeightPx * 0.31f) + insetHeightPx - bubbleRadiusPx
                )

                val arcCenterX = adjustedArrowX + bubbleRadiusPx
                val arcCenterY = arrowTopLeftY + insetHeightPx - bubbleRadiusPx
                val arcRadius = bubbleRadiusPx

                val startAngle = if (arrow == TooltipArrowDirection.Start) {
                    90f
                } else {
                    90f
                }

                // With forceMoveTo false, a straight segment joins the current point to the start
                // of the arc.
                path.arcTo(
                    Rect(arcCenterX - arcRadius, arcCenterY - arcRadius,
                        arcCenterX + arcRadius, arcCenterY + arcRadius),
                    startAngleDegrees = startAngle,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                path.lineTo(
                    arrowTopLeftX + arrowWidthPx / 2,
                    (arrowTopLeftY + arrowHeightPx) - lowerArrowWidthPx / 2
                )
                path.relativeQuadraticTo(
                    lowerArrowWidthPx / 2,
                    -lowerArrowWidthPx,
                    lowerArrowWidthPx,
                    0f
                )
            }

            // Left body
            if (arrow == TooltipArrowDirection.AboveStart || arrow == TooltipArrowDirection.BelowStart) {
                path.moveTo(leftBodyGuideX, bubbleBottom)
                path.lineTo(insetWidthPx + bubbleRadiusPx, bubbleBottom)
                path.arcTo(
                    Rect(insetWidthPx, bottomBodyGuideY - bubbleRadiusPx,
                        insetWidthPx + bubbleRadiusPx * 2, bottomBodyGuideY + bubbleRadiusPx),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
            } else if (
                arrow == TooltipArrowDirection.AboveEnd ||
                arrow == TooltipArrowDirection.BelowEnd ||
                arrow == TooltipArrowDirection.AboveCenter ||
                arrow == TooltipArrowDirection.BelowCenter ||
                arrow == null
            ) {
                // If the left guide lies at least one radius past the inset, the path draws the
                // bottom edge and then the bottom-left corner clockwise. Otherwise it starts on
                // the left edge and sweeps the same corner the other way (-90°).
                if (leftBodyGuideX >= insetWidthPx + bubbleRadiusPx) {
                    path.moveTo(leftBodyGuideX, bubbleBottom)
                    path.lineTo(insetWidthPx + bubbleRadiusPx, bubbleBottom)
                    path.arcTo(
                        Rect(insetWidthPx, bottomBodyGuideY - bubbleRadiusPx,
                            insetWidthPx + bubbleRadiusPx * 2, bottomBodyGuideY + bubbleRadiusPx),
                        startAngleDegrees = 90f,
                        sweepAngleDegrees = 90f,
                        forceMoveTo = false
                    )
                } else {
                    path.moveTo(insetWidthPx, topBodyGuideY)
                    path.lineTo(insetWidthPx, bottomBodyGuideY - bubbleRadiusPx)
                    path.arcTo(
                        Rect(
                            insetWidthPx,
                            bottomBodyGuideY - bubbleRadiusPx,
                            insetWidthPx + bubbleRadiusPx * 2,
                            bottomBodyGuideY + bubbleRadiusPx,
                        ),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = -90f,
                        forceMoveTo = false
                    )
                }
            } else if (arrow == TooltipArrowDirection.Start || arrow == TooltipArrowDirection.End) {
                path.moveTo(arrowTopLeftX + arrowWidthPx / 2, bubbleBottom)
                path.lineTo(insetWidthPx + bubbleRadiusPx, bubbleBottom)
                path.arcTo(
                    Rect(insetWidthPx, bottomBodyGuideY - bubbleRadiusPx,
                        insetWidthPx + bubbleRadiusPx * 2, bottomBodyGuideY + bubbleRadiusPx),
                    startAngleDegrees = 90f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
                path.lineTo(insetWidthPx, topBodyGuideY)
            }

            // End tail area
            if (arrow == TooltipArrowDirection.Start || arrow == TooltipArrowDirection.End) {
                // 侧向箭头的尾部已在起始段绘制
            } else if (arrow == null) {
                // Runs straight down the left edge by the gap between the arrow's y and the top
                // body guide.
                path.relativeLineTo(0f, arrowTopLeftY - topBodyGuideY)
                path.arcTo(
                    Rect(insetWidthPx, insetHeightPx,
                        insetWidthPx + bubbleRadiusPx * 2, insetHeightPx + bubbleRadiusPx * 2),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
            } else if (arrow == TooltipArrowDirection.AboveStart) {
                path.lineTo(insetWidthPx + bubbleRadiusPx, insetHeightPx)
                path.arcTo(
                    Rect(insetWidthPx, insetHeightPx,
                        insetWidthPx + bubbleRadiusPx * 2, insetHeightPx + bubbleRadiusPx * 2),
                    startAngleDegrees = 180f,
                    sweepAngleDegrees = 90f,
                    forceMoveTo = false
                )
            } else if (
                arrow == TooltipArrowDirection.AboveStart ||
                arrow == TooltipArrowDirection.AboveEnd ||
                arrow == TooltipArrowDirection.AboveCenter
            ) {
                // When the arrow's x falls inside the top-left corner radius, no notch is drawn
                // and the edge runs straight into the corner arc.
                if (arrowTopLeftX <= insetWidthPx + bubbleRadiusPx) {
                    path.lineTo(arrowTopLeftX - lowerArrowWidthPx, insetHeightPx + bubbleRadiusPx)
                    path.arcTo(
                        Rect(insetWidthPx, insetHeightPx,
                            insetWidthPx + bubbleRadiusPx * 2, insetHeightPx + bubbleRadiusPx * 2),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = 90f,
                        forceMoveTo = false
                    )
                } else {
                    endTailTopCurveGuideX = arrowTopLeftX - lowerArrowWidthPx / 2
                    endTailTopCurveGuideY = insetHeightPx + lowerArrowHeightPx

                    path.relativeLineTo(lowerArrowWidthPx / 2, lowerArrowHeightPx)
                    // A quadratic with its control point arrowHeight above the baseline peaks at
                    // half that height. An arrow 20px wide and 10px high therefore bulges 5px,
                    // with its apex in the middle.
                    path.relativeQuadraticTo(arrowWidthPx / 2, -arrowHeightPx, arrowWidthPx, 0f)
                    path.relativeQuadraticTo(
                        arrowHeightPx / 2,
                        arrowHeightPx / 2,
                        arrowHeightPx / 2,
                        -arrowHeightPx / 2
                    )
                    path.lineTo(insetWidthPx + bubbleRadiusPx, insetHeightPx)
                    path.arcTo(
                        Rect(insetWidthPx, insetHeightPx,
                            insetWidthPx + bubbleRadiusPx * 2, insetHeightPx + bubbleRadiusPx * 2),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = 90f,
                        forceMoveTo = false
                    )
                }
            } else if (arrow == TooltipArrowDirection.BelowStart || arrow == TooltipArrowDirection.Below) {
                path.arcTo(Rect(
                    insetWidthPx, insetHeightPx,
                    insetWidthPx + bubbleRadiusPx * 2, insetHeightPx + bubbleRadiusPx * 2
                ),  180f, 90f,false)  // 180° 起始 90° 扫过
                // A zero-degree sweep adds no curve. Only the connection to the arc's start point,
                // the top middle of this rect, matters. The min() keeps the rect's right side
                // within the left half of the width.
                path.arcTo(Rect(
                    insetWidthPx + 0.2f * rightEdge, insetHeightPx,
                    min(insetWidthPx + 0.2f * rightEdge + lowerArrowHeightPx * 2, (rightEdge - insetWidthPx) / 2), insetHeightPx + lowerArrowHeightPx*2
                )
                ,  270f, 0f, false)
                path.lineTo(arrowTopLeftX - arrowHeightPx / 2, arrowTopLeftY)
                path.relativeQuadraticTo(arrowWidthPx / 2, arrowHeightPx, arrowWidthPx, 0f)
                path.relativeQuadraticTo(arrowHeightPx / 2, -arrowHeightPx / 2, arrowHeightPx / 2, arrowHeightPx / 2)
                // Like the arc above, this adds no curve. It only joins the path to the top of a
                // rect that starts near 80% of the width.
                path.arcTo(Rect(
                    ( 0.8f* rightEdge + 0.2f*insetWidthPx - lowerArrowHeightPx*2), insetHeightPx,
                    rightEdge - insetWidthPx, insetHeightPx + lowerArrowHeightPx * 2
                ),  270f, 0f, false)
                path.arcTo(Rect(
                    rightEdge - insetWidthPx - bubbleRadiusPx * 2, insetHeightPx,
                    rightEdge - insetWidthPx, insetHeightPx + bubbleRadiusPx * 2
                ), 0f, 90f, false)
            } else if (arrow == TooltipArrowDirection.BelowEnd) {
                path.arcTo(
                    Rect(
                        insetWidthPx,
                        insetHeightPx,
                        insetWidthPx + bubbleRadiusPx * 2,
                        insetHeightPx + bubbleRadiusPx * 2
                    ),
                    180f,
                    90f,
                    false
                )
                path.lineTo(rightEdge - insetWidthPx - bubbleRadiusPx, insetHeightPx)
                path.arcTo(
                    Rect(
                        rightEdge - insetWidthPx - bubbleRadiusPx * 2,
                        insetHeightPx,
                        rightEdge - insetWidthPx,
                        insetHeightPx + bubbleRadiusPx * 2
                    ),
                    270f,
                    90f,
                    false
                )
            } else if (arrow == TooltipArrowDirection.BelowStart) {
                path.lineTo(insetWidthPx, insetHeightPx)
            }

            if (path.isEmpty) { // If path is empty, we know we didn't use it.
                // 路径为空时不生成轮廓
            } else {
                // Ensure final arc and close are performed if path was constructed
                if (!(arrow == TooltipArrowDirection.Start || arrow == TooltipArrowDirection.End)) {
                    // Every non-side arrow ends with the top-left corner arc before the path is
                    // closed.
                    val arcTop = insetHeightPx
                    val arcRight = insetWidthPx + bubbleRadiusPx * 2

                    path.arcTo(
                        Rect(
                            insetWidthPx,
                            arcTop,
                            arcRight,
                            arcTop + bubbleRadiusPx * 2
                        ),
                        180f,
                        90f,
                        false
                    )
                }
                path.close()
                // With squircle enabled, the traced path is the outline. Otherwise the outline is
                // a plain rounded rectangle, and the arrow path is not used.
                if (enableSquircle) {
                    return Outline.Generic(path)
                } else {
                    return Outline.Rounded(
                        RoundRect(
                            0f,
                            0f,
                            size.width - insetWidth.value,
                            size.height - insetHeight.value,
                            bubbleRadiusPx,
                            bubbleRadiusPx
                        )
                    )
                }
            }
            path.reset()
        }
        // Reached only when nothing was added to the path, so the outline draws nothing.
        return Outline.Generic(path)
    }
}

/**
 * Each platform target provides its own actual for these declarations.
 */
internal expect fun shouldEnableTooltipCrossPositioning(trackPointer: Boolean): Boolean

internal expect fun Density.getScreenBounds(): Pair<Float, Float>

internal expect fun Density.initialContainerHeightPx(
    appMinSize: Int,
    captionBarHeight: Int,
): Int

internal expect fun Density.initialContainerWidthPx(
    appMinSize: Int,
): Int
