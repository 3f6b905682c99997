/*
 * Provides a Compose floating action button that animates in and out, casts a shadow offset from a
 * point light, and can draw a shader-based material look, plus the parts of an expandable menu
 * built on it. FloatingActionButton tracks a visibility progress, turns it into scale and alpha,
 * and stacks its modifiers in a fixed order: show/hide layer, position tracking, touch motion,
 * focus stroke, shadow and backdrop, then clip, spot light, fill, material stroke, haptics and
 * click. The menu's main button wraps it to toggle an expanded flag. Each ExpandableFabItem runs
 * staggered translation, scale and alpha animations and may draw a label pill that reuses the same
 * shadow and backdrop helpers. fabSpotShadowOffsetY, fabBackdropSpec and fabStrokeParams are plain
 * functions with no state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 尺寸系数 */
private const val FAB_ITEM_COLLAPSED_SCALE = 0.6f

/** 滚动隐藏时的 Scale */
private const val FAB_HIDDEN_SCALE = 0.6f

private const val FAB_SCROLL_THRESHOLD_PX = 10f

/** 动画持续时间 */
private const val FAB_SHOW_HIDE_MILLIS = 350

private const val FAB_MENU_DURATION_MILLIS = 300L

private const val FAB_ITEM_STAGGER_MILLIS = 50L

private const val FAB_SLIDE_OUT_MAIN_MILLIS = 150

private const val FAB_SLIDE_OUT_ITEM_MILLIS = 250

/** Durations of the label text fade-in and fade-out. */
private const val FAB_LABEL_FADE_IN_MILLIS = 350

private const val FAB_LABEL_FADE_OUT_MILLIS = 200

private const val FAB_LABEL_DISABLED_ALPHA = 0.3f

/**
 * Passed to ShadowEdgeShader.commonArray together with the half-size radius when the button's
 * stroke uniforms are built.
 */
internal val FabCornerWeight = 2f

/** FAB 自身的悬浮边框 StrokeEffect */
private val FabStroke = StrokeEffectParams(0.25f, 2.5f, 0f, 0.3f, 1f, 1f)

// Disabled stroke for light theme
private val FabStrokeDisabledLight = StrokeEffectParams(0.075f, 2.5f, 0f, 0.09f, 0.3f, 2f)

// Disabled stroke for dark theme
private val FabStrokeDisabledDark = StrokeEffectParams(0.12f, 2.5f, 0f, 0.09f, 0.3f, 2f)

/**
 * Duration in milliseconds of the show/hide tween that every FloatingActionButton reads. Providing
 * another value retimes the visibility animation for all buttons below that point in the
 * composition.
 */
internal val LocalFabShowHideMillis = compositionLocalOf { FAB_SHOW_HIDE_MILLIS }

/** Label Disabled 时的灰色 */
private val FabLabelDisabledTextColorLight = Color(0x26000000) // ~15% black

/**
 * Picked instead of the light variant when colorScheme.isDark() is true in ExpandableFabItem.
 */
private val FabLabelDisabledTextColorDark = Color(0x26FFFFFF)  // ~15% white

/** Label 的布局和文本常数 */
private val FabLabelSpacing = 12.dp

// ── 材质折射（RuntimeShader） ──────────────────────────

private val FabLabelInsideMargin: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 6.dp)

private val FabLabelTextSize: TextUnit = 15.sp

/**
 * Label text is capped at this width and at two lines, with an ellipsis beyond that.
 */
private val FabLabelMaxWidth: Dp = 160.dp

/** Spring 系数 */
internal val FabItemSpring = spring<Float>(dampingRatio = 0.8f, stiffness = 500f)

/**
 * Used by the expand tweens in ExpandableFabItem.
 */
internal val FabExpandEasing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)

/**
 * Used by the item collapse tweens, and by the main button's show/hide tween in both directions.
 */
internal val FabCollapseEasing = CubicBezierEasing(0.30f, 0.0f, 0.10f, 1f)

/** 第一个 item 向上的偏移 */
private val FabFirstItemTravel = 88.dp

/**
 * Extra travel for each further item. The item at index i starts 88 + 72·i dp below its resting
 * place, so index 2 starts 232 dp down.
 */
private val FabItemTravel = 72.dp

/**
 * Bottom padding under the item nearest the main button (index 0). Every later item uses
 * FabItemBottomMargin.
 */
private val FabFirstItemBottomMargin = 32.dp

private val FabItemBottomMargin = 16.dp

/** 浮层 item 图层向外渲染的溢出余量 */
private val FabItemLayerOverflow = 32.dp

/**
 * Shows a clickable button that fades and scales between 0.6 and 1 when visible changes, and
 * leaves composition once fully hidden. The fill is the container or disabled color, unless a
 * material backdrop is active; then the fill is transparent and the backdrop paints it. Click,
 * touch motion, focus stroke and haptics need both enabled and visible, so a button that is fading
 * out ignores taps.
 */
@Composable
fun FloatingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    hapticFeedbackEnabled: Boolean = true,
    shape: Shape = CircleShape,
    containerColor: Color = COUITheme.colorScheme.primary,
    disabledContainerColor: Color = FloatingActionButtonDefaults.disabledContainerColor(),
    contentColor: Color = COUITheme.colorScheme.onPrimary,
    shadowElevation: Dp = FloatingActionButtonDefaults.shadowElevation,
    shadowColor: Color = containerColor.copy(alpha = FloatingActionButtonDefaults.shadowAlpha),
    minWidth: Dp = FloatingActionButtonDefaults.minWidth,
    minHeight: Dp = FloatingActionButtonDefaults.minHeight,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    // Progress from 0 (hidden) to 1 (shown). It starts at the current target, so the first
    // composition does not animate.
    val shownRaw = remember { Animatable(if (visible) 1f else 0f) }
    val showHideMillis = LocalFabShowHideMillis.current
    // Restarts whenever visible changes and cancels any running tween. A quick hide-then-show
    // therefore reverses from the current value instead of jumping.
    LaunchedEffect(visible) {
        shownRaw.animateTo(
            if (visible) 1f else 0f,
            tween(showHideMillis, easing = FabCollapseEasing),
        )
    }
    // Counts as gone only when both the current value and the target are 0, not merely while
    // passing through 0.
    val fabGone by remember { derivedStateOf { shownRaw.value == 0f && shownRaw.targetValue == 0f } }
    val fabAtRest by remember { derivedStateOf { shownRaw.value == 1f } }
    // Once the hide tween has reached 0, this return removes the whole button, including its
    // layout space. While it is still fading out, it stays composed.
    if (!visible && fabGone) return

    val layerOverflow = FabItemLayerOverflow
    // The layer is added only while progress is below 1, so a button at rest draws without it.
    // Example: at t = 0.5, alpha is 0.5 and scale is 0.6 + 0.4·0.5 = 0.8.
    val showHideModifier = if (!fabAtRest) {
        Modifier.graphicsLayerWithOverflow(layerOverflow) {
            val t = shownRaw.value
            alpha = t
            val scale = FAB_HIDDEN_SCALE + (1f - FAB_HIDDEN_SCALE) * t
            scaleX = scale
            scaleY = scale
        }
    } else {
        Modifier
    }

    // Setting visible to false disables interaction at once, even though the button is still drawn
    // during the fade.
    val interactive = enabled && visible
    // Falls back to a remembered source, so touch motion, focus stroke and clickable all share one
    // source.
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isDarkContext = COUITheme.colorScheme.isDark
    val themeFill = COUITheme.colorScheme.primary
    val shadersSupported = remember { isRuntimeShaderSupported() }
    // The material look needs both the caller's material flag and runtime shader support. Support
    // is checked once per composition instance.
    val useMaterialEffect = material && shadersSupported
    val backdropProvider = LocalMaterialBackdrop.current
    // A backdrop exists only when the material look is active and a LocalMaterialBackdrop provider
    // is present. Otherwise it is null and the solid fill below is used.
    val materialBackdrop =
        if (useMaterialEffect && backdropProvider != null) {
            // The last argument tells fabBackdropSpec whether the caller kept the theme primary
            // color, which switches it to the fixed-alpha variants.
            val spec = remember(isDarkContext, enabled, containerColor, disabledContainerColor, themeFill) {
                fabBackdropSpec(isDarkContext, enabled, containerColor, disabledContainerColor, containerColor == themeFill)
            }
            remember(backdropProvider, spec, shape) { backdropProvider.materialBackdrop(spec, shape) }
        } else {
            null
        }
    // Transparent while a backdrop paints the fill, so the color is not painted twice.
    val containerFillColor = when {
        materialBackdrop != null -> Color.Transparent
        enabled -> containerColor
        else -> disabledContainerColor
    }
    // Track the button's center in window coordinates for the shadow offset. NaN = not yet measured.
    val centerYInWindow = remember { mutableFloatStateOf(Float.NaN) }
    val fabShadow =
        if (shadowElevation > 0.dp) {
            // Blur comes from shadowPenumbra of the elevation. The vertical offset grows with the
            // button's distance from the light's Y. Until the first layout the center is treated
            // as 0.
            Modifier.dropShadow(shape) {
                val elevationPx = shadowElevation.toPx()
                val centerInWindow = centerYInWindow.floatValue.takeIf { !it.isNaN() } ?: 0f
                radius = FloatingActionButtonDefaults.shadowPenumbra(shadowElevation).toPx()
                offset =
                    Offset(
                        0f,
                        fabSpotShadowOffsetY(
                            centerY = centerInWindow,
                            elevation = elevationPx,
                            lightY = FloatingActionButtonDefaults.shadowLightY.toPx(),
                            lightZ = FloatingActionButtonDefaults.shadowLightZ.toPx(),
                        ),
                    )
                color = shadowColor
            }
        } else {
            Modifier
        }

    // Follow-the-finger glow, only while the material effect is active and the button is enabled.
    val spotLightEnabled = useMaterialEffect && enabled
    val spotLight = rememberPopupSpotLight()
    // Build the runtime shader only when the material effect is active.
    val spotShader =
        remember(useMaterialEffect) {
            if (useMaterialEffect) RuntimeShader(SpotLightShader.source) else null
        }

    val haptic = rememberCouiHaptic()
    // Lets the pointer loop below, started once with key Unit, call the latest haptic object
    // without restarting gesture detection.
    val currentHaptic = rememberUpdatedState(haptic)
    val hapticModifier =
        if (interactive && hapticFeedbackEnabled) {
            // Fires a Switch haptic only for a tap. The gesture ends silently if it is cancelled,
            // if any change is consumed, or if the first pointer moves more than touch slop from
            // the down position on either axis.
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false, so tracking starts even when another handler has
                    // already consumed the down.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var cancelCurrentDown: Boolean
                    do {
                        val event = awaitPointerEvent()
                        val anyPressed = event.changes.any { it.pressed }
                        // True when no pointer is still pressed yet not every change is an up
                        // event, meaning the pointers went away without a normal release.
                        cancelCurrentDown =
                            !anyPressed && !event.changes.all { it.changedToUpIgnoreConsumed() }
                        val canceled = event.changes.any { it.isConsumed }
                        // A gesture where no pointer is pressed and none was released, or any
                        // change is consumed, ends tracking.
                        if (cancelCurrentDown || canceled) {
                            break
                        }
                        // Only the first change is measured against the down position. Example:
                        // with a touch slop of 8 px, a 10 px vertical drift cancels the haptic.
                        val pointer = event.changes[0]
                        val eventXPos = pointer.position.x
                        val eventYPos = pointer.position.y
                        val change =
                            abs(eventYPos - down.position.y) > viewConfiguration.touchSlop ||
                                abs(eventXPos - down.position.x) > viewConfiguration.touchSlop
                        if (change) {
                            cancelCurrentDown = true
                            break
                        }
                    } while (!event.changes.all { it.changedToUpIgnoreConsumed() })
                    // Reached only after a normal release without cancel, so the haptic fires once
                    // per tap.
                    if (!cancelCurrentDown) {
                        currentHaptic.value(CouiHapticEffect.Switch)
                    }
                }
            }
        } else {
            Modifier
        }

    // Order matters. The show/hide layer wraps everything. Shadow and backdrop come before clip,
    // so they are not cut by the shape, while spot light, fill, stroke and click indication are
    // clipped to it.
    Box(
        modifier =
            modifier
                .then(showHideModifier)
                .then(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val topY = coords.positionInWindow().y
                            // Stores the vertical center in window coordinates. The drop shadow
                            // reads it at draw time, so moving the button updates the shadow
                            // offset.
                            centerYInWindow.floatValue = topY + coords.size.height / 2f
                        }
                        .couiTouchMotion(resolvedInteractionSource, interactive)
                        .couiFocusStroke(resolvedInteractionSource, shape, interactive)
                        .then(fabShadow)
                        .then(materialBackdrop ?: Modifier),
                )
                .clip(shape)
                // Follow-the-finger glow inside the button shape.
                .then(
                    if (spotLightEnabled && spotShader != null) {
                        // Input tracking feeds spotLight. The glow is drawn on top of the fill,
                        // stroke and content that follow in the chain.
                        Modifier
                            .popupSpotLightInput(spotLight, true)
                            .fabSpotLight(spotShader, spotLight, isDarkContext)
                    } else {
                        Modifier
                    },
                )
                .background(containerFillColor)
                // Edge stroke, only when the material effect is active.
                .then(if (useMaterialEffect) Modifier.fabMaterialStroke(isDarkContext, enabled) else Modifier)
                .then(hapticModifier)
                .clickable(
                    interactionSource = resolvedInteractionSource,
                    indication = if (useMaterialEffect) null else LocalIndication.current,
                    enabled = interactive,
                    role = Role.Button,
                    onClick = onClick,
                )
                .defaultMinSize(minWidth = minWidth, minHeight = minHeight),
        contentAlignment = Alignment.Center,
    ) {
        // Content reads contentColor through LocalContentColor.
        CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
    }
}

/**
 * Draws the circular inner shadow and gradient edge of the button behind its content, using two
 * shader passes that share the same uniforms.
 */
@Composable
private fun Modifier.fabMaterialStroke(isDark: Boolean, enabled: Boolean): Modifier {
    // Two shader instances get identical uniforms. Both go to splitFrameworkStroke, and each is
    // drawn with its own blend mode.
    val shader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val edgePass = remember { RuntimeShader(ShadowEdgeShader.source) }
    val params = fabStrokeParams(isDark, enabled)
    // The cache lambda is recreated only when the shaders or params change. drawWithCache reruns
    // it when the size changes, so the uniforms follow the layout size.
    val buildCache: CacheDrawScope.() -> DrawResult = remember(shader, edgePass, params) {
        {
            // Half the smaller side. Example: 56×56 px gives a radius of 28 px, and 120×56 px also
            // gives 28 px.
            val radius = min(size.width, size.height) / 2f
            for (pass in listOf(shader, edgePass)) {
                pass.setFloatUniform(
                    "u_commonArray",
                    ShadowEdgeShader.commonArray(size.width, size.height, radius, FabCornerWeight),
                )
                pass.setFloatUniform("u_shadow", 1f)
                pass.setFloatUniform(
                    "u_shadowArray",
                    ShadowEdgeShader.shadowArray(
                        ShadowEdgePresets.CircleShadow,
                        size.width,
                        size.height,
                        params.shadowFadeScale,
                        params.shadowFadeIn,
                        params.shadowFadeOut,
                        density,
                    ),
                )
                pass.setFloatUniform("u_edge", 1f)
                pass.setFloatUniform(
                    "u_edgeArray",
                    ShadowEdgeShader.edgeArray(
                        ShadowEdgePresets.CircleEdge,
                        size.width,
                        size.height,
                        Dp(params.edgeWidth).toPx(),
                        params.edgeAlpha,
                        params.edgeAngle,
                        density,
                    ),
                )
            }
            // Called after both passes have their uniforms and before brushes are made from them.
            splitFrameworkStroke(shader, edgePass)
            val shadowBrush = shader.asBrush()
            val edgeBrush = edgePass.asBrush()
            // The shadow is drawn first with normal blending, then the edge with
            // frameworkEdgeBlendMode, then the content. The stroke therefore sits behind the icon.
            onDrawWithContent {
                drawRect(shadowBrush)
                drawRect(edgeBrush, blendMode = frameworkEdgeBlendMode)
                drawContent()
            }
        }
    }
    return drawWithCache(buildCache)
}

/**
 * Draws the press spot light over the content while its glow progress is above zero.
 */
private fun Modifier.fabSpotLight(
    shader: RuntimeShader,
    spotLight: SpotLightState,
    isDark: Boolean,
): Modifier = drawWithContent {
    // Content is drawn first, so the glow overlays it.
    drawContent()
    val glow = spotLight.progress.value
    // At zero progress nothing extra is drawn, so an idle button only draws its content.
    if (glow <= 0f) return@drawWithContent
    val light: Offset = spotLight.position.value
    val type = SpotLightType.OpaqueSmall1
    // Both radius and intensity scale with glow. Example: glow 0.5 halves OpaqueSmall1's end
    // intensity for the current theme.
    SpotLightShader.setUniforms(
        shader,
        light.x,
        light.y,
        SpotLightShader.radius(glow, spotLight.extinguishing, type.endRadius),
        type.endIntensity(isDark) * glow,
    )
    drawRect(shader.asBrush(), blendMode = type.blendMode(isDark))
}

/**
 * Picks the stroke parameters for the enabled state, or the light/dark disabled variant.
 */
fun fabStrokeParams(isDark: Boolean, enabled: Boolean): StrokeEffectParams =
    if (enabled) FabStroke else if (isDark) FabStrokeDisabledDark else FabStrokeDisabledLight

/**
 * Builds the two-layer backdrop of the button: the fill blended normally and a white overlay layer.
 */
fun fabBackdropSpec(
    isDark: Boolean,
    enabled: Boolean,
    fill: Color,
    disabledFill: Color,
    themeFill: Boolean,
): MaterialBackdropSpec {
    // The overlay layer color differs only between the enabled light case and every other case.
    val layer2 = Color(if (enabled && !isDark) 0x1AFFFFFF else 0x19FFFFFF)
    // Custom fill colors are used as given, or the disabled fill is used instead. Only the theme
    // primary gets its alpha replaced: 229/255 ≈ 0.898 when enabled in light, 230/255 ≈ 0.902 when
    // enabled in dark, and about 0.302 when disabled.
    val layer1 = if (!themeFill) {
        if (enabled) fill else disabledFill
    } else if (enabled) {
        fill.copy(alpha = (if (isDark) 230f else 229f) / 255f)
    } else {
        fill.copy(alpha = 0.3019608f)
    }
    // The fill layer is blended SrcOver, and the overlay layer uses BlendMode.Overlay on top of
    // it.
    return MaterialBackdropSpec(10f, layer1, BlendMode.SrcOver, layer2, BlendMode.Overlay)
}

/**
 * Vertical offset of the shadow cast by an elevated button from a point light; zero when the button
 * is not elevated or the light is not above it.
 */
fun fabSpotShadowOffsetY(centerY: Float, elevation: Float, lightY: Float, lightZ: Float): Float {
    // With the light at or below the elevation, the formula would divide by zero or flip sign, so
    // 0 is returned instead.
    if (elevation <= 0f || lightZ <= elevation) return 0f
    // Similar triangles give the offset. Example: center 1000, lightY 0, elevation 6 and lightZ
    // 606 give 1000·6/600 = 10 px downward; a center above lightY gives a negative offset.
    return (centerY - lightY) * elevation / (lightZ - elevation)
}

/**
 * Remembers a scroll state that hides the button while scrolling and shows it again after
 * [autoShowDelayMillis].
 */
@Composable
fun rememberFloatingActionButtonScrollState(
    autoShowDelayMillis: Long = FloatingActionButtonDefaults.autoShowDelayMillis,
): FloatingActionButtonScrollState {
    val scope = rememberCoroutineScope()
    // A new state object is built when the scope or the delay changes. The scope is bound to the
    // composition and is cancelled when this call leaves it.
    return remember(scope, autoShowDelayMillis) {
        FloatingActionButtonScrollState(scope, autoShowDelayMillis)
    }
}

// Main button of the expandable floating action button. It toggles the menu unless
// the menu is still animating and rotates its content with the menu state.
@Composable
private fun expandableFabMainButton(
    currentOnExpandedChange: State<(Boolean) -> Unit>,
    currentExpanded: State<Boolean>,
    enabled: Boolean,
    visible: Boolean,
    material: Boolean,
    hapticFeedbackEnabled: Boolean,
    containerColor: Color,
    disabledContainerColor: Color,
    contentColor: Color,
    mainInteractionSource: MutableInteractionSource,
    menuAnimating: MutableState<Boolean>,
    contentRotation: State<Float>,
    content: @Composable () -> Unit,
) {
    // Clicks are ignored while menuAnimating is true, so the expanded flag cannot flip
    // mid-animation. Reading the state holders at click time picks up the latest callback and
    // expanded value.
    val onClick = remember(currentOnExpandedChange, currentExpanded) {
        {
            if (!menuAnimating.value) currentOnExpandedChange.value.invoke(!currentExpanded.value)
        }
    }
    FloatingActionButton(
        onClick = onClick,
        enabled = enabled,
        visible = visible,
        material = material,
        hapticFeedbackEnabled = hapticFeedbackEnabled,
        containerColor = containerColor,
        disabledContainerColor = disabledContainerColor,
        contentColor = contentColor,
        interactionSource = mainInteractionSource
    ) {
        // Rotation applies only to the content, not to the button shape or its shadow.
        Box(
            modifier = Modifier.graphicsLayer { rotationZ = contentRotation.value },
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

private val EXPANDED_MENU_ITEM_DURATION_MILLIS = 300L

private val COLLAPSED_MENU_ITEM_DURATION_MILLIS = 250L

private val EXPANDED_MENU_ITEM_DELAY_STEP_MILLIS = 50L

// Total menu animation time: one item's duration plus a stagger step for every further item.
internal fun fabMenuDurationMillis(
    itemCount: Int,
    isSlideOut: Boolean,
): Long {
    // Example: 3 items expanding take 300 + 2·50 = 400 ms, and collapsing with slide-out take 250
    // + 100 = 350 ms. Zero or one item gives the single duration, because the count is clamped at
    // 0.
    val animationDuration =
        if (isSlideOut) COLLAPSED_MENU_ITEM_DURATION_MILLIS else EXPANDED_MENU_ITEM_DURATION_MILLIS
    return animationDuration +
        (itemCount - 1).coerceAtLeast(0) * EXPANDED_MENU_ITEM_DELAY_STEP_MILLIS
}

/**
 * One menu entry: an optional label pill and a button in a Row. When expanded it rises from
 * collapsedOffset to 0 while scale goes from 0.6 to 1 and alpha from 0 to 1.
 */
@Composable
internal fun ExpandableFabItem(
    item: FloatingActionButtonItem,
    index: Int,
    count: Int,
    expanded: Boolean,
    slideOut: Boolean,
    material: Boolean,
    onItemClick: (FloatingActionButtonItem) -> Unit,
) {
    val density = LocalDensity.current

    val collapsedOffset = density.run { (FabFirstItemTravel + FabItemTravel * index).toPx() }

    // Slide-out moves the item a further main-button height below its collapsed spot.
    val slideOutOffset = density.run { FloatingActionButtonDefaults.minHeight.toPx() } + collapsedOffset

    // All Animatables start in the collapsed state, so an item first composed with expanded true
    // animates in.
    val translationY = remember {
        Animatable(initialValue = collapsedOffset)
    }
    val buttonScale = remember {
        Animatable(initialValue = 0.6f)
    }
    val buttonAlpha = remember {
        Animatable(initialValue = 0f)
    }
    val labelAlpha = remember {
        Animatable(initialValue = 0f)
    }

    // Drives the label's transform origin: top edge while growing, bottom edge while shrinking.
    var growing by remember { mutableStateOf(true) }

    // Also keyed on collapsedOffset, so a change of index restarts the animation toward the new
    // position.
    LaunchedEffect(expanded, collapsedOffset) {
        // Staggered start: the farthest item leads when expanding, the nearest when collapsing
        if (expanded) {
            growing = true
            // Example with count 3 when expanding: index 2 starts at 0 ms, index 1 at 50 ms and
            // index 0 at 100 ms. Collapsing reverses this, with index 0 first.
            val delayMillis = (count - 1 - index) * 50L
            delay(delayMillis)
            // Translation and both alphas use the default tween duration, and only the scale tween
            // sets 300 ms itself. The effect coroutine stays active until these child launches
            // finish.
            launch { translationY.animateTo(0f, tween(easing = FabExpandEasing)) }
            launch { labelAlpha.animateTo(1f, tween(easing = FabExpandEasing)) }
            launch { buttonAlpha.animateTo(1f, tween(easing = FabExpandEasing)) }
            buttonScale.animateTo(1f, tween(300, easing = FabExpandEasing))
        } else {
            growing = false
            val duration = if (slideOut) 250 else 300
            val delayMillis = index * 50L
            delay(delayMillis)
            launch {
                translationY.animateTo(
                    if (slideOut) slideOutOffset else collapsedOffset,
                    tween(duration, easing = FabCollapseEasing)
                )
            }
            // The label fade keeps the default tween duration whatever slideOut is.
            launch { labelAlpha.animateTo(0f, tween(easing = FabCollapseEasing)) }
            launch { buttonAlpha.animateTo(0f, tween(duration, easing = FabCollapseEasing)) }
            buttonScale.animateTo(0.6f, tween(duration, easing = FabCollapseEasing))
        }
    }

    val layoutDir = LocalLayoutDirection.current
    val isRtl = layoutDir == LayoutDirection.Rtl
    val colorScheme = COUITheme.colorScheme
    val isDarkTheme = colorScheme.isDark()

    val defaultColor = colorScheme.primary
    // Unspecified item colors fall back: the container and label pill to theme primary, the label
    // text to white.
    val containerColor = item.containerColor.takeOrElse { defaultColor }
    val labelContainerColor = item.labelContainerColor.takeOrElse { defaultColor }
    val labelContentColor = item.labelColor.takeOrElse { Color.White }

    val disabledColor = if (isDarkTheme) FabLabelDisabledTextColorDark
    else FabLabelDisabledTextColorLight
    // Passed to the label as its shadow color: the item's container color, or white when it is
    // unspecified.
    val highlightColor = item.containerColor.takeOrElse { Color.White }

    val currentItem by rememberUpdatedState(item)
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    // A stable lambda that always calls the newest onItemClick with the newest item. The label and
    // the button share it.
    val clickHandler = remember { { currentOnItemClick(currentItem) } }

    // Translation lives in the graphics layer, so movement causes no relayout, while the bottom
    // padding still counts in layout.
    val containerModifier: Modifier = Modifier.graphicsLayer { this.translationY = translationY.value }
        .padding(bottom = if (index == 0) FabFirstItemBottomMargin else FabItemBottomMargin)

    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Items with a null or empty label show only the button.
        if (!item.label.isNullOrEmpty()) {
            var labelContainerColor = labelContainerColor
            if (!item.enabled)
                // A disabled label keeps its pill color at 30% of its alpha, and its text switches
                // to the theme's disabled gray.
                labelContainerColor = labelContainerColor.copy(alpha = labelContainerColor.alpha * .3f)
            val labelContentColor = if (item.enabled) labelContentColor else disabledColor

            ExpandableFabLabel(
                item.label,
                clickHandler,
                item.enabled,
                labelContainerColor,
                labelContentColor,
                highlightColor,
                material,
                modifier = Modifier.graphicsLayerWithOverflow(FabItemLayerOverflow) {
                    scaleX = buttonScale.value
                    scaleY = buttonScale.value
                    alpha = labelAlpha.value
                    // The pivot sits on the side next to the button (right in LTR, left in RTL),
                    // so the pill scales toward the button.
                    transformOrigin = TransformOrigin(if (isRtl) 0f else 1f, if (growing) 0f else 1f)
                }
            )

            Spacer(Modifier.width(FabLabelSpacing))
        }

        // Scale and alpha come from this item's Animatables, and the shadow is drawn only in
        // material mode.
        FloatingActionButton(
            clickHandler,
            modifier = Modifier.graphicsLayerWithOverflow(FabItemLayerOverflow) {
                scaleX = buttonScale.value
                scaleY = buttonScale.value
                alpha = buttonAlpha.value
            },
            enabled = item.enabled,
            shadowElevation = if (material) FloatingActionButtonDefaults.shadowElevation else 0.dp,
            containerColor = containerColor,
            content = { item.icon() }
        )
    }
}

/**
 * A pill label with the same spot shadow as the button, a Primary material backdrop when one is
 * available, and a click without indication.
 */
@Composable
private fun ExpandableFabLabel(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean,
    fill: Color,
    textColor: Color,
    shadowColor: Color,
    material: Boolean,
    modifier: Modifier = Modifier
) {
    val isDark = COUITheme.colorScheme.isDark()
    val shadersSupported = remember { isRuntimeShaderSupported() }
    val materialActive = material && shadersSupported
    // 材质可用且存在 backdrop 提供者时，按 Primary 材质规格生成 backdrop 修饰符。
    val backdropProvider = LocalMaterialBackdrop.current
    // The spec is recomputed on each composition. The remember below compares it as a key, so the
    // backdrop is rebuilt only when the provider or the spec changes.
    val backdropSpec = if (materialActive && backdropProvider != null)
        ContentButtonMaterialType.Primary.backdropSpec(isDark, enabled, fill) else null
    val backdropModifier = if (backdropProvider != null && backdropSpec != null)
        remember(backdropProvider, backdropSpec) {
            backdropProvider.materialBackdrop(backdropSpec, CircleShape)
        } else null

    // 阴影参数取 FloatingActionButtonDefaults 同款（elevation/penumbra/光源）；
    // 纵向偏移按标签在窗口内的中心 Y 计算，尚未布局时按 0 处理。
    val centerYInWindow = remember { mutableFloatStateOf(Float.NaN) }
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                centerYInWindow.floatValue =
                    coordinates.positionInWindow().y + coordinates.size.height / 2f
            }
            .dropShadow(CircleShape) {
                val elevationPx = FloatingActionButtonDefaults.shadowElevation.toPx()
                val cy = centerYInWindow.floatValue.let { if (it.isNaN()) 0f else it }
                radius = FloatingActionButtonDefaults.shadowPenumbra(
                    FloatingActionButtonDefaults.shadowElevation
                ).toPx()
                offset = Offset(
                    0f,
                    fabSpotShadowOffsetY(
                        cy,
                        elevationPx,
                        FloatingActionButtonDefaults.shadowLightY.toPx(),
                        FloatingActionButtonDefaults.shadowLightZ.toPx()
                    )
                )
                // The alpha of shadowColor is replaced by the default shadow alpha, so only its
                // RGB matters.
                color = shadowColor.copy(alpha = FloatingActionButtonDefaults.shadowAlpha)
            }
            .then(backdropModifier ?: Modifier)
            .clip(CircleShape)
            // backdrop 就绪时底色透明，否则用纯色 fill；材质启用时再叠加描边
            .background(if (backdropModifier != null) Color.Transparent else fill)
            .then(if (materialActive) Modifier.fabLabelMaterialStroke(isDark) else Modifier)
            .clickable(
                interactionSource = null,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(FabLabelInsideMargin),
        contentAlignment = Alignment.Center
    ) {
        // The text color comes from the argument, not from LocalContentColor.
        Text(
            text = text,
            modifier = Modifier.widthIn(max = FabLabelMaxWidth),
            color = textColor,
            fontSize = FabLabelTextSize,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}
