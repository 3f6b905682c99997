/*
 * Draws a capsule-shaped segmented selector: a row of single-line labels over a track, with an
 * indicator shape behind the selected label. A remembered SegmentButtonState links the parts. The
 * custom Layout hands it the placed item edges, a SideEffect animates it toward the caller's
 * selectedIndex, the draw pass reads the indicator rectangle from it, and
 * awaitSegmentButtonGesture receives it with the pointer input. Semantics and key handlers report
 * choices only through the latest onSelectedIndexChange, so the caller's selectedIndex stays the
 * source of truth. When materialEffect is on and runtime shaders are supported, extra shader
 * passes add edge strokes to the track and indicator and a spotlight driven by SpotLightState.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Selection is controlled from outside: the component never changes selectedIndex itself, it only
 * calls onSelectedIndexChange and then follows the value passed back in. An empty items list lays
 * out just the padded track with no segments.
 */
@Composable
fun SegmentButton(
    items: List<String>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    materialEffect: Boolean = false,
    dragAnimationEnabled: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    responsiveWidthEnabled: Boolean = true,
    height: Dp = SegmentButtonDefaults.height,
    padding: Dp = SegmentButtonDefaults.padding,
    colors: SegmentButtonColors = SegmentButtonDefaults.segmentButtonColors(),
    textStyle: TextStyle = SegmentButtonDefaults.textStyle(),
) {
    // Remembered once for the life of this call site, so indicator position, the pressed flags and
    // the last seen parameter index survive recomposition.
    val state = remember { SegmentButtonState() }
    val coroutineScope = rememberCoroutineScope()
    val haptic = rememberCouiHaptic()
    // rememberUpdatedState lets the long-running pointerInput loop and the semantics lambdas call
    // the newest callback and haptic flag without restarting when the caller passes new ones.
    val updatedOnIndexChange = rememberUpdatedState(onSelectedIndexChange)
    val updatedHapticEnabled = rememberUpdatedState(hapticFeedbackEnabled)
    val isDarkTheme = COUITheme.colorScheme.isDark
    val hoverColor = COUITheme.colorScheme.hover
    val squircleEnabled = isSquircleEnabled()

    // 核心动画同步逻辑
    SideEffect {
        // SideEffect runs after every successful composition, so comparing against paramIndex
        // limits this block to one run per new selectedIndex and leaves other recompositions
        // alone.
        if (selectedIndex != state.paramIndex) {
            state.paramIndex = selectedIndex
            state.selected = selectedIndex
            // 指示器目标尚未指向新索引时执行弹簧动画
            if (state.indicatorTarget != selectedIndex) {
                // If the indicator is already heading to this index, no new spring is started, so
                // an animation in flight is not restarted.
                state.animateTo(selectedIndex, coroutineScope)
            }
        }
    }

    // Runs again whenever enabled changes; when the button turns disabled, any touch the state is
    // tracking is cancelled using the same scope as its animations.
    LaunchedEffect(enabled) {
        if (!enabled) {
            state.cancelTouch(coroutineScope)
        }
    }

    // Keyed on materialEffect; null when the effect is off or runtime shaders are unsupported, and
    // every shader pass below is guarded by that null. Each shader is its own instance, so each
    // keeps its own uniforms within a frame.
    val shaders =
        remember(materialEffect) {
            if (materialEffect && isRuntimeShaderSupported()) {
                SegmentShaders(
                    trackShadow = RuntimeShader(ShadowEdgeShader.source),
                    trackEdge = RuntimeShader(ShadowEdgeShader.source),
                    indicatorEdge = RuntimeShader(ShadowEdgeShader.source),
                    spotLight = RuntimeShader(SpotLightShader.source),
                )
            } else {
                null
            }
        }
    val spotLightState = remember { SpotLightState() }

    // The backdrop is only looked up when materialEffect is on; without a provided backdrop the
    // plain track colour is used.
    val backdropProvider =
        if (materialEffect) {
            LocalMaterialBackdrop.current
        } else {
            null
        }
    val backdropModifier =
        if (backdropProvider != null) {
            val backdropSpec = SegmentButtonDefaults.backdropSpec(isDarkTheme)
            // The shape is remembered once, and the backdrop modifier is rebuilt only when the
            // provider or the theme-dependent spec changes.
            val backdropShape =
                remember { SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight) }
            remember(backdropProvider, backdropSpec) {
                backdropProvider.materialBackdrop(
                    spec = backdropSpec,
                    shape = backdropShape,
                )
            }
        } else {
            null
        }
    val trackBackgroundColor =
        if (backdropModifier != null) {
            // With a backdrop painting the track, the fill becomes transparent, and the alpha
            // check in the draw pass then skips drawing the track path.
            Color.Transparent
        } else {
            colors.backgroundColor
        }
    // Stroke presets are picked by theme and later passed to configureStroke for the track and the
    // indicator.
    val trackEffect = if (isDarkTheme) TrackStrokeDark else TrackStrokeLight
    val indicatorEffect = if (isDarkTheme) IndicatorStrokeDark else IndicatorStrokeLight
    val spotLightType = SpotLightType.Capsule2
    val spotLightIntensity = spotLightType.endIntensity(isDarkTheme)
    val spotLightBlendMode = spotLightType.blendMode(isDarkTheme)
    val spotLightNoise = spotLightType.noise(isDarkTheme)
    val spotLightDither = spotLightType.dither(isDarkTheme)
    val windowSize = LocalWindowInfo.current.containerDpSize
    // A grid width exists only when responsive width is on and the window width is known. The
    // screen tier maps to 8, 6 or 4 columns, and the layout uses the result only as a cap when the
    // parent forces a fixed width.
    val gridWidth =
        if (responsiveWidthEnabled && windowSize.width > 0.dp) {
            val tier =
                COUILayoutGrid.screenTier(
                    windowSize.width,
                    windowSize.height,
                )
            val columns =
                when (tier) {
                    COUILayoutGrid.ScreenTier.Large -> 8
                    COUILayoutGrid.ScreenTier.Medium -> 6
                    COUILayoutGrid.ScreenTier.Small -> 4
                }
            COUILayoutGrid.gridWidth(
                columns = columns,
                windowWidth = windowSize.width,
                windowHeight = windowSize.height,
                marginType = COUILayoutGrid.MarginType.Small,
            )
        } else {
            null
        }

    // Track and indicator are drawn before drawContent, so the labels sit on top; the spotlight is
    // drawn after, so it also lights the labels.
    val finalModifier =
        modifier
            .selectableGroup()
            .couiTouchMotion(null, enabled && dragAnimationEnabled)
            .then(backdropModifier ?: Modifier)
            .pointerInput(enabled, shaders != null) {
                if (enabled) {
                    awaitEachGesture {
                        awaitSegmentButtonGesture(
                            state = state,
                            scope = coroutineScope,
                            spot = shaders != null,
                            haptic = haptic,
                            spotlight = spotLightState,
                            currentOnSelectedIndexChange = updatedOnIndexChange,
                            currentHapticEnabled = updatedHapticEnabled,
                        )
                    }
                }
            }
            .drawWithCache {
                // The cache block reruns when the size changes; track geometry and track stroke
                // uniforms are built here once, while the indicator path is reused and rewound on
                // every draw.
                val trackPath = Path()
                val indicatorPath = Path()
                val cornerWeight = COUIRoundCorner.capsuleWeight
                // A radius of half the height gives full capsule ends, for example radius 18 px on
                // a 36 px tall track.
                trackPath.addSquircleRect(
                    size.width,
                    size.height,
                    size.height / 2f,
                    cornerWeight,
                    squircleEnabled,
                )
                // Both track shaders get identical capsule uniforms before splitFrameworkStroke
                // receives them as a pair; the result is null when shaders are off or the size is
                // empty, which skips the stroke pass.
                val trackShadowMask =
                    if (shaders != null && size.width > 0f && size.height > 0f) {
                        configureStroke(
                            shader = shaders.trackShadow,
                            size = size,
                            radius = size.height / 2f,
                            weight = TrackStrokeWeight,
                            effect = trackEffect,
                            shadow = true,
                        )
                        configureStroke(
                            shader = shaders.trackEdge,
                            size = size,
                            radius = size.height / 2f,
                            weight = TrackStrokeWeight,
                            effect = trackEffect,
                            shadow = true,
                        )
                        splitFrameworkStroke(shaders.trackShadow, shaders.trackEdge)
                        shaders.trackShadow.asBrush() to shaders.trackEdge.asBrush()
                    } else {
                        null
                    }
                val indicatorOffset = IndicatorShadowOffset.toPx()

                onDrawWithContent {
                    if (trackBackgroundColor.alpha > 0f) {
                        drawPath(trackPath, trackBackgroundColor)
                    }
                    trackShadowMask?.let { (shadowBrush, edgeBrush) ->
                        drawRect(brush = shadowBrush)
                        drawRect(brush = edgeBrush, blendMode = frameworkEdgeBlendMode)
                    }
                    // The rectangle is read from the state on each draw at the current width; a
                    // zero width or height skips the indicator, its shadow and its edge.
                    val indicatorRect = state.indicatorRect(size.width)
                    if (indicatorRect.width > 0f && indicatorRect.height > 0f) {
                        val indicatorRadius = indicatorRect.height / 2f
                        indicatorPath.rewind()
                        indicatorPath.addSquircleRect(
                            indicatorRect,
                            indicatorRadius,
                            cornerWeight,
                            squircleEnabled,
                        )
                        // The shadow comes before the fill; it is clipped to the area outside the
                        // indicator path, so the fill never covers it.
                        drawSegmentIndicatorShadow(
                            rect = indicatorRect,
                            radius = indicatorRadius,
                            indicatorPath = indicatorPath,
                            bottom = size.height,
                            offset = indicatorOffset,
                            shadowColor = colors.indicatorShadowColor,
                            shadowEndColor = colors.indicatorShadowEndColor,
                            isDark = isDarkTheme,
                        )
                        drawPath(indicatorPath, colors.indicatorColor)
                        shaders?.let {
                            val indicatorSize =
                                androidx.compose.ui.geometry.Size(
                                    indicatorRect.width,
                                    indicatorRect.height,
                                )
                            // The indicator edge is configured at the indicator's own size with
                            // shadow off, so its uniforms describe a local capsule starting at the
                            // origin.
                            configureStroke(
                                shader = it.indicatorEdge,
                                size = indicatorSize,
                                radius = indicatorRadius,
                                weight = IndicatorStrokeWeight,
                                effect = indicatorEffect,
                                shadow = false,
                            )
                            // The clip is applied before the translate because indicatorPath is in
                            // track coordinates; the translate then moves the shader's local
                            // origin onto the indicator's top-left corner.
                            withTransform({
                                clipPath(indicatorPath, ClipOp.Intersect)
                                translate(indicatorRect.left, indicatorRect.top)
                            }) {
                                drawRect(
                                    brush = it.indicatorEdge.asBrush(),
                                    size = indicatorSize,
                                )
                            }
                        }
                    }
                    drawContent()
                    shaders?.let {
                        val progress = spotLightState.progress.value
                        // The spotlight draws only while progress is above zero; its radius and
                        // intensity scale with progress, and clipping to the track path keeps it
                        // inside the capsule.
                        if (progress > 0f) {
                            val spotPosition = spotLightState.position.value
                            SpotLightShader.setUniforms(
                                it.spotLight,
                                spotPosition.x,
                                spotPosition.y,
                                SpotLightShader.radius(progress, spotLightState.extinguishing),
                                spotLightIntensity * progress,
                                spotLightNoise,
                                spotLightDither,
                            )
                            withTransform({
                                clipPath(trackPath, ClipOp.Intersect)
                            }) {
                                drawRect(
                                    brush = it.spotLight.asBrush(),
                                    blendMode = spotLightBlendMode,
                                )
                            }
                        }
                    }
                }
            }

    Layout(
        content = {
            items.forEachIndexed { index, label ->
                val textColor by
                    animateColorAsState(
                        targetValue =
                            if (index == selectedIndex) {
                                colors.selectedTextColor
                            } else {
                                colors.unselectedTextColor
                            },
                        animationSpec = tween(TextColorDurationMillis, easing = MoveEase),
                    )
                val itemInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier =
                        Modifier.semantics {
                            role = Role.Tab
                            selected = index == selectedIndex
                            if (!enabled) disabled()
                            onClick {
                                if (enabled && index != selectedIndex) {
                                    updatedOnIndexChange.value(index)
                                }
                                true
                            }
                        }
                            .onKeyEvent { keyEvent ->
                                val isActivate =
                                keyEvent.key == Key.Enter ||
                                        keyEvent.key == Key.NumPadEnter ||
                                        keyEvent.key == Key.DirectionCenter
                                // Activation fires on KeyUp only, so one press of Enter,
                                // NumPadEnter or DirectionCenter yields one change; returning
                                // false leaves the event unconsumed.
                                if (isActivate && keyEvent.type == KeyEventType.KeyUp && enabled && index != selectedIndex) {
                                    updatedOnIndexChange.value(index)
                                }
                                false
                            }
                            .focusable(enabled, itemInteractionSource)
                            .hoverable(itemInteractionSource, enabled)
                                // 添加点击缩放反馈
                                .couiPressScale(
                                    state.pressed[index] == true,
                                    enabled,
                                )
                                .segmentHoverMask(
                                    interactionSource = itemInteractionSource,
                                    color = hoverColor,
                                    enabled = enabled,
                                )
                                .couiFocusStroke(
                                    itemInteractionSource,
                                    CircleShape,
                                    enabled,
                                    true,
                                )
                                .padding(horizontal = SegmentButtonDefaults.segmentPaddingHorizontal),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = textColor,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = textStyle,
                    )
                }
            }
        },
        modifier = finalModifier,
    ) { measurables, constraints ->
        val horizontalPadding = padding.roundToPx()
        // The same padding value is used for the horizontal inset and the vertical inset.
        val verticalPadding = padding.roundToPx()
        // Height is at least minHeight, then fitted to the parent's constraints; children get the
        // remainder after vertical padding, never below zero.
        val actualHeight = height.coerceAtLeast(SegmentButtonDefaults.minHeight).roundToPx()
        val finalHeight = constraints.constrainHeight(actualHeight)
        val childHeight = (finalHeight - verticalPadding * 2).coerceAtLeast(0)
        val itemMinWidth = SegmentButtonDefaults.segmentMinWidth.roundToPx()

        val initialWidths = IntArray(measurables.size) {
            // Each item's natural width is its max intrinsic width at the child height, but never
            // less than segmentMinWidth.
            max(measurables[it].maxIntrinsicWidth(childHeight), itemMinWidth)
        }

        val naturalTotalWidth = initialWidths.sum() + horizontalPadding * 2
        val finalTotalWidth: Int
        val itemTargetWidths: IntArray

        val hasTightWidth = constraints.hasFixedWidth

        // The natural width is used when the parent's width is not fixed and fits. For example,
        // items of 60 and 80 px with 4 px padding give 148 px, which a 0..300 px range accepts.
        if (!hasTightWidth &&
            naturalTotalWidth <= constraints.maxWidth &&
            naturalTotalWidth >= constraints.minWidth
        ) {
            finalTotalWidth = naturalTotalWidth
            itemTargetWidths = initialWidths
        } else {
            // A fixed width is capped by the grid width when one exists; an unfixed width is
            // clamped into the parent's range. The items then share what is left after padding.
            val targetWidth =
                if (hasTightWidth && gridWidth != null) {
                    minOf(constraints.maxWidth, gridWidth.roundToPx())
                } else if (hasTightWidth) {
                    constraints.maxWidth
                } else {
                    naturalTotalWidth.coerceIn(constraints.minWidth, constraints.maxWidth)
                }
            val targetContentWidth = (targetWidth - horizontalPadding * 2).coerceAtLeast(0)
            itemTargetWidths = distributeSegmentWidths(initialWidths, targetContentWidth)
            finalTotalWidth = targetWidth
        }

        // Each child is measured at exactly its assigned width, so a label wider than its share is
        // cut off with an ellipsis.
        val placeables =
            measurables.mapIndexed { index, measurable ->
                measurable.measure(
                    Constraints.fixed(
                        width = itemTargetWidths[index].coerceAtLeast(0),
                        height = childHeight,
                    ),
                )
            }
        val measureDensity: Density = this
        val isRtl = layoutDirection == LayoutDirection.Rtl

        layout(finalTotalWidth, finalHeight) {
            var currentX = horizontalPadding
            val left = FloatArray(placeables.size)
            val right = FloatArray(placeables.size)

            placeables.forEachIndexed { index, placeable ->
                val targetX = if (isRtl) finalTotalWidth - currentX - itemTargetWidths[index] else currentX
                placeable.place(x = targetX, y = verticalPadding)
                left[index] = targetX.toFloat()
                right[index] = (targetX + itemTargetWidths[index]).toFloat()
                currentX += itemTargetWidths[index]
            }

            // The state receives the placed edges, the total size and the padding, which it can
            // use when it derives the indicator rectangle that the draw pass reads.
            state.onLayout(
                measureDensity,
                left,
                right,
                finalTotalWidth.toFloat(),
                finalHeight.toFloat(),
                horizontalPadding.toFloat(),
                padding,
            )
        }
    }
}

/**
 * Shows a pill-shaped hover tint over the item, its alpha springing between 0 and 1 with a
 * critically damped spring and snapping to 0 when disabled.
 */
@Composable
private fun Modifier.segmentHoverMask(
    interactionSource: MutableInteractionSource,
    color: Color,
    enabled: Boolean,
): Modifier {
    val isHovered by interactionSource.collectIsHoveredAsState()
    val maskAlpha =
        remember {
            Animatable(0f)
        }

    // Each change of hover or enabled restarts this effect, which cancels any running alpha
    // animation and starts from the current value.
    LaunchedEffect(isHovered, enabled) {
        if (!enabled) {
            maskAlpha.snapTo(0f)
        } else {
            maskAlpha.animateTo(
                targetValue = if (isHovered) 1f else 0f,
                animationSpec = SegmentMaskSpring,
            )
        }
    }

    return drawBehind {
        val alpha = maskAlpha.value
        if (alpha > 0f) {
            // A corner radius of half the shorter side turns the item bounds into a pill.
            val radius = size.minDimension / 2f
            drawRoundRect(
                color = color,
                cornerRadius = CornerRadius(radius),
                alpha = alpha.coerceAtMost(1f),
            )
        }
    }
}

/**
 * Writes the uniforms ShadowEdgeShader reads for a capsule of the given size: the geometry array,
 * the shadow flag, the shadow array from CapsuleShadow and the edge array from CapsuleEdge. Edge
 * is always on. The Density receiver converts the dp edge width to pixels and supplies density to
 * the preset builders. Call it before taking the shader's brush, because drawing uses the uniforms
 * set at that moment.
 */
private fun Density.configureStroke(
    shader: RuntimeShader,
    size: androidx.compose.ui.geometry.Size,
    radius: Float,
    weight: Float,
    effect: StrokeEffectParams,
    shadow: Boolean,
) {
    shader.setFloatUniform(
        "u_commonArray",
        ShadowEdgeShader.commonArray(size.width, size.height, radius, weight),
    )
    shader.setFloatUniform(
        "u_shadow",
        if (shadow) 1f else 0f,
    )
    shader.setFloatUniform(
        "u_shadowArray",
        ShadowEdgeShader.shadowArray(
            ShadowEdgePresets.CapsuleShadow,
            size.width,
            size.height,
            effect.shadowFadeScale,
            effect.shadowFadeIn,
            effect.shadowFadeOut,
            density,
        ),
    )
    shader.setFloatUniform(
        "u_edge",
        1f,
    )
    shader.setFloatUniform(
        "u_edgeArray",
        ShadowEdgeShader.edgeArray(
            ShadowEdgePresets.CapsuleEdge,
            size.width,
            size.height,
            effect.edgeWidth.dp.toPx(),
            effect.edgeAlpha,
            effect.edgeAngle,
            density,
        ),
    )
}

private const val MOUSE_TO_TOUCH_SLOP_RATIO = 0.0069444445f

internal val RubberSpringBounce = 0f

private val SegmentMaskSpring = spring<Float>(dampingRatio = 1f, stiffness = 438.65f)
private const val TextColorDurationMillis = 300

internal val PosSpringResponse = 0.4f
internal val PosSpringBounce = 0.1f
internal val PosSpringBounceMin = 0.03f
internal val PosDiffExponent = 1f

internal val WidthSpringResponse = 0.6f
internal val WidthSpringResponseMin = 0.4f
internal val WidthSpringBounce = 0.5f
internal val WidthSpringBounceMin = 0.1f
internal val WidthSpringVelocity = 1000f
internal val WidthDiffExponent = 2f

internal val HeightSpringResponse = 0.6f
internal val HeightSpringBounce = 0.5f
internal val HeightSpringVelocity = -500f
internal val MinHeightFraction = 0.9f

internal val RubberSpringResponse = 0.6f
internal val RubberStiffness = 0.12f
internal val SpringThresholdPx = 0.75f
internal val IndicatorTouchSlopPx = 10f
internal val SwitchDistance = 5.dp
internal val ExtraWidthRegular = 7.dp
internal val ExtraWidthSmall = 5.dp

/**
 * Vertical shift of the indicator shadow below the indicator top, converted to pixels in the cache
 * block.
 */
private val IndicatorShadowOffset = 2.dp
/**
 * Weights passed to configureStroke for the track and the indicator strokes.
 */
private val TrackStrokeWeight = 1f
private val IndicatorStrokeWeight = 2f
/**
 * Light and dark stroke presets for the track and the indicator, chosen by theme in SegmentButton.
 */
private val TrackStrokeLight = StrokeEffectParams(0.6f, 2.5f, 0f, 0.15f, 1f, 1.15f)
private val TrackStrokeDark = StrokeEffectParams(0.8f, 2.5f, 0f, 0.05f, 1f, 1f)
private val IndicatorStrokeLight = StrokeEffectParams(0.8f, 1.8f, 0f, 0.05f, 0f, 1f)
private val IndicatorStrokeDark = StrokeEffectParams(0.15f, 1.8f, 0f, 0.02f, 0f, 1f)

/** 在指示器下方绘制阴影，指示器自身区域被裁掉。 */
fun DrawScope.drawSegmentIndicatorShadow(
    rect: Rect,
    radius: Float,
    indicatorPath: Path,
    bottom: Float,
    offset: Float,
    shadowColor: Color,
    shadowEndColor: Color,
    isDark: Boolean,
) {
    // A zero-sized indicator has no shadow.
    if (rect.width <= 0f || rect.height <= 0f) {
        return
    }
    // The shadow runs from the indicator top plus the offset down to the track bottom. For
    // example, top 4, offset 2 and bottom 40 give a height of 34.
    val topLeft = Offset(rect.left, rect.top + offset)
    val shadowSize =
        Size(
            rect.width,
            bottom - topLeft.y,
        )
    if (shadowSize.height <= 0f) {
        return
    }
    // Difference clipping removes the indicator's own area, so only the part of the shadow outside
    // the indicator shape is painted.
    clipPath(indicatorPath, ClipOp.Difference) {
        if (isDark) {
            drawRoundRect(
                color = shadowColor,
                topLeft = topLeft,
                size = shadowSize,
                cornerRadius = CornerRadius(radius),
            )
        } else {
            // In light theme the shadow fades radially from the indicator centre over half its
            // width; Clamp keeps the end colour beyond that radius.
            val brush =
                Brush.radialGradient(
                    colors = listOf(shadowColor, shadowEndColor),
                    center = rect.center,
                    radius = rect.width / 2f,
                    tileMode = TileMode.Clamp,
                )
            drawRoundRect(
                brush = brush,
                topLeft = topLeft,
                size = shadowSize,
                cornerRadius = CornerRadius(radius),
            )
        }
    }
}

/**
 * 分段块宽度计算：逐段锁定。
 *
 * - 从最小宽度段开始遍历
 * - 若某段本身小于当前等均宽度，则它保持自身宽度
 * - 否则将它与剩余块一起参与下一轮均分
 * - 若所有段都小于初始均分宽度，则全部等分
 * - 剩余空间分给除最宽段以外的各段
 *
 * @param lengths 各项首选宽度
 * @param total 可用总宽度
 * @return 最终分配宽度
 */
private fun distributeSegmentWidths(
    lengths: IntArray,
    total: Int,
): IntArray {
    // Items below the current even share keep their preferred width; the rest share what is left.
    // For example, [50, 120, 122] with total 300 gives shares of 100, then 125; all three lock, 8
    // px remain, and the two narrower items get 4 px each, giving [54, 124, 122].
    val itemCount = lengths.size
    if (itemCount == 0) {
        return intArrayOf()
    }

    // Items are visited from narrowest to widest; sortedBy is stable, so equal widths keep their
    // original order.
    val sortedIndices = lengths.indices.sortedBy { lengths[it] }
    var available = total.toFloat()
    var pivot = available / itemCount
    var lockedUntil = -1
    val result = FloatArray(itemCount)

    var index = 0
    while (index < itemCount) {
        val itemIndex = sortedIndices[index]
        val length = lengths[itemIndex].toFloat()
        if (length < pivot) {
            result[itemIndex] = length
            available -= length
            index++
            continue
        }

        // The share was already recomputed at this position and the item still does not fit, so it
        // and every wider item get that share and all space is used. For example, [50, 60, 200]
        // with total 300 ends as [50, 60, 190].
        if (lockedUntil == index) {
            while (index < itemCount) {
                result[sortedIndices[index]] = pivot
                index++
            }
            available = 0f
            break
        }

        // Recompute the share as what remains divided among the items not yet locked, then retry
        // the same item against it.
        pivot = available / (itemCount - index)
        lockedUntil = index
    }

    // -1 means every item was narrower than the first even share, so all items get equal widths:
    // [50, 60] with total 300 becomes [150, 150].
    if (lockedUntil == -1) {
        return IntArray(itemCount) { (total.toFloat() / itemCount).roundToInt() }
    }

    // Leftover space is split evenly over all but the last item in sorted order, so the widest
    // item keeps its width.
    if (available > 0f) {
        val each = available / (itemCount - 1)
        for (i in 0 until itemCount - 1) {
            result[sortedIndices[i]] += each
        }
    }

    return IntArray(itemCount) { result[it].roundToInt() }
}

/**
 * Scales a spring parameter by how different two widths are. The relative difference |from - to| /
 * max(from, to), raised to exponent, moves the result from base toward min, then the result is
 * clamped to 0..1. For example, from 100, to 50, base 0.6, min 0.4 and exponent 2 give 0.6 - 0.2 *
 * 0.25 = 0.55.
 */
@Suppress("SameParameterValue")
internal fun dynamicWidthParam(
    from: Float,
    to: Float,
    base: Float,
    min: Float,
    exponent: Float,
): Float {
    // Without two positive widths no ratio exists, so base is returned as is, without the clamp.
    if (from <= 0f || to <= 0f) {
        return base
    }
    val ratio = kotlin.math.abs(from - to) / kotlin.math.max(from, to)
    return (
        base - (base - min) *
            Math.pow(
                ratio.toDouble(),
                exponent.toDouble(),
            ).toFloat()
    ).coerceIn(0f, 1f)
}
