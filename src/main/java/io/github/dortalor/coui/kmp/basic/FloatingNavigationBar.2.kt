package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBackdropProvider
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflow
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private val FloatingNavigationBarStrokeLight = StrokeEffectParams(0.25f, 2.5f, 0f, 0.10f, 1f, 1f)
private val FloatingNavigationBarStrokeDark = StrokeEffectParams(0.80f, 2.5f, 0f, 0.03f, 1f, 1f)
private val ReorderSpring = TouchMotion.spring(0.55f, 0.35f, 0.001f)
/**
 * Without a provider, each reader gets a fresh state that no capsule is connected to.
 */
private val LocalFloatingNavigationBarState = staticCompositionLocalOf { FloatingNavigationBarState() }

/**
 * The capsule container of the floating navigation bar.
 */
@Composable
internal fun FloatingNavigationBarCapsule(
    state: FloatingNavigationBarState,
    visible: Boolean,
    materialEffect: Boolean,
    showDivider: Boolean,
    color: Color,
    cornerRadius: Dp,
    shadowElevation: Dp,
    backdropProvider: MaterialBackdropProvider?,
    backgroundModifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Slides the items from their previous centers to the new ones after the item count changed.
    LaunchedEffect(state.reorderToken) {
        // Skips the first launch, when no count change has been recorded. Progress snaps to 0
        // before the pending flag clears, so measure never sees the flag cleared while the
        // progress still holds its old value.
        if (!state.reorderPending) return@LaunchedEffect
        state.reorderProgress.snapTo(0f)
        state.reorderPending = false
        state.reorderProgress.animateTo(1f, ReorderSpring)
    }

    val isDarkTheme = COUITheme.colorScheme.isDark()
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val dividerColor = COUITheme.colorScheme.divider
    // Enlarges the layer by the shadow's extent so the drop shadow is not clipped by the graphics
    // layer.
    val shadowOverflow = if (shadowElevation > 0.dp) {
        layerOverflow(floatingNavigationBarShadow(shadowElevation))
    } else {
        0.dp
    }

    // Initial values match visible, so a bar that starts visible does not play the entrance.
    val entranceAlpha = remember { Animatable(if (visible) 1f else 0f) }
    val entranceScale = remember {
        Animatable(
            if (visible) 1f else FloatingNavigationBarDefaults.HiddenScale,
        )
    }
    val entranceBlur = remember { Animatable(0f) }
    // Restarts whenever visibility or the material effect changes. Alpha and scale animate
    // together.
    LaunchedEffect(visible, materialEffect) {
        launch {
            entranceAlpha.animateTo(
                targetValue = if (visible) 1f else 0f,
            )
        }
        launch {
            entranceScale.animateTo(
                targetValue = if (visible) 1f else FloatingNavigationBarDefaults.HiddenScale,
            )
        }
        if (materialEffect) {
            launch {
                entranceBlur.animateTo(
                    targetValue = if (visible) 0f else 20f,
                )
            }
        } else {
            // Without the material effect no blur is animated, and any leftover blur is cleared at
            // once.
            entranceBlur.snapTo(0f)
        }
    }

    val importedShaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source)
        } else {
            null
        }
    }
    // This is a separate instance from importedShaders.first, so each edge pass holds its own
    // uniforms.
    val overlayEdgeShader = remember(importedShaders) {
        if (importedShaders != null) RuntimeShader(ShadowEdgeShader.source) else null
    }
    val spotLightState = remember { SpotLightState() }
    val edgeParams = if (isDarkTheme) FloatingNavigationBarStrokeDark else FloatingNavigationBarStrokeLight
    val spotLightType = SpotLightType.OpaqueMedium2
    val backdropModifier = if (backdropProvider != null) {
        val backdropSpec = FloatingNavigationBarDefaults.backdropSpec(isDarkTheme)
        val backdropShape = remember(cornerRadius) {
            SquircleShape(cornerRadius, COUIRoundCorner.UnspecifiedWeight)
        }
        remember(backdropProvider, backdropSpec, backdropShape) {
            backdropProvider.materialBackdrop(backdropSpec, backdropShape)
        }
    } else {
        Modifier
    }

    // The animated values are read inside the layer block, so animation frames update the layer
    // rather than recomposing.
    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(entranceAlpha, entranceScale, entranceBlur) {
        {
            alpha = entranceAlpha.value
            scaleX = entranceScale.value
            scaleY = entranceScale.value
            val blur = entranceBlur.value
            // Near-zero blur counts as none, so a settled visible bar renders without a render
            // effect.
            renderEffect = if (blur > 0.01f) {
                BlurEffect(blur, blur, TileMode.Clamp)
            } else {
                null
            }
        }
    }
    Layout(
        content = {
            val dividerModifier = if (showDivider) {
                Modifier
                    .squircleBackground(
                        dividerColor,
                        cornerRadius,
                        COUIRoundCorner.UnspecifiedWeight,
                    )
                    .padding(0.75.dp)
            } else {
                Modifier
            }
            Box(
                modifier = dividerModifier
                    .squircleSurface(
                        color,
                        cornerRadius,
                        COUIRoundCorner.UnspecifiedWeight,
                    )
                    .then(backdropModifier)
                    .then(backgroundModifier)
                    .then(
                        if (importedShaders != null && overlayEdgeShader != null) {
                            val edgeDrawScope = remember<CacheDrawScope.() -> DrawResult>(
                                importedShaders,
                                cornerRadius,
                                edgeParams,
                                overlayEdgeShader,
                                spotLightState,
                                isDarkTheme,
                            ) {
                                {
                                    // Clamped to half the shorter side. For example, a 40px radius
                                    // on a 200x56 bar becomes 28.
                                    val radius = min(
                                        cornerRadius.toPx(),
                                        min(size.width, size.height) / 2f,
                                    )
                                    configureFloatingNavigationBarEdge(
                                        shader = importedShaders.first,
                                        width = size.width,
                                        height = size.height,
                                        cornerRadius = radius,
                                        params = edgeParams,
                                    )
                                    configureFloatingNavigationBarEdge(
                                        shader = overlayEdgeShader,
                                        width = size.width,
                                        height = size.height,
                                        cornerRadius = radius,
                                        params = edgeParams,
                                    )
                                    // Both edge shaders share the same geometry. They are then
                                    // drawn in two passes, the second with frameworkEdgeBlendMode.
                                    importedShaders.first.splitFrameworkStroke(overlayEdgeShader)

                                    val edgeBrush = importedShaders.first.asBrush()
                                    val overlayBrush = overlayEdgeShader.asBrush()
                                    onDrawWithContent {
                                        val progress = spotLightState.progress.value
                                        // The spotlight is drawn only while it has progress, and
                                        // its intensity scales with that progress.
                                        if (progress > 0f) {
                                            val position = spotLightState.position.value
                                            SpotLightShader.setUniforms(
                                                shader = importedShaders.second,
                                                touchX = position.x,
                                                touchY = position.y,
                                                radius = SpotLightShader.radius(
                                                    progress = progress,
                                                    extinguishing = spotLightState.extinguishing,
                                                ),
                                                intensity = spotLightType.endIntensity(isDarkTheme) * progress,
                                            )
                                            drawRect(
                                                brush = importedShaders.second.asBrush(),
                                                blendMode = spotLightType.blendMode(isDarkTheme),
                                            )
                                        }
                                        drawRect(brush = edgeBrush)
                                        drawRect(
                                            brush = overlayBrush,
                                            blendMode = frameworkEdgeBlendMode,
                                        )
                                        drawContent()
                                    }
                                }
                            }
                            Modifier.drawWithCache(edgeDrawScope)
                        } else {
                            Modifier
                        },
                    ),
            )
            CompositionLocalProvider(LocalFloatingNavigationBarState provides state) {
                content()
            }
        },
        modifier = Modifier
            .graphicsLayerWithOverflow(shadowOverflow, layerBlock)
            .then(
                if (visible) {
                    // Touch feedback is turned off while menuLeft is animating.
                    Modifier.couiTouchMotion(enabled = !state.menuLeft.isRunning)
                } else {
                    // A hidden bar exposes no semantics, so accessibility services skip it.
                    Modifier.clearAndSetSemantics {}
                },
            )
            .then(
                if (shadowElevation > 0.dp) {
                    Modifier.dropShadow(shape, floatingNavigationBarShadow(shadowElevation))
                } else {
                    Modifier
                },
            )
            .then(
                if (visible) {
                    val pointerInputBlock = remember(
                        state,
                        importedShaders,
                        scope,
                        spotLightState,
                    ) {
                        PointerInputEventHandler {
                            awaitEachGesture {
                                // Observes presses without consuming them, so the items still
                                // receive their own clicks.
                                awaitFirstDown(requireUnconsumed = false)
                                waitForUpOrCancellation()
                            }
                        }
                    }
                    // The key on shader availability restarts pointer handling when the material
                    // effect toggles.
                    Modifier.pointerInput(state, importedShaders != null, pointerInputBlock)
                } else {
                    Modifier
                },
            )
            .selectableGroup(),
        measurePolicy = remember(state) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // The background Box is always emitted first, so every measurable after it is
                    // an item. With no items, the list is empty and only the background is laid
                    // out.
                    val itemMeasurables = measurables.drop(1)
                    val layoutMetrics = floatingNavigationBarLayout(
                        itemCount = itemMeasurables.size,
                        maxWidth = constraints.maxWidth,
                        itemMaxWidth = FloatingNavigationBarDefaults.ItemMaxWidth.roundToPx(),
                        innerPadding = FloatingNavigationBarDefaults.HorizontalPadding.roundToPx(),
                        itemSpacing = FloatingNavigationBarDefaults.ItemSpacing.roundToPx(),
                    )
                    // Writes only on change, so measuring does not write state that other readers
                    // observe when nothing changed.
                    if (state.capsuleTargetWidth != layoutMetrics.width) {
                        state.capsuleTargetWidth = layoutMetrics.width
                    }
                    // Once initialized, the drawn width follows the animated menuWidth rather than
                    // the computed width. The computed width is only published as
                    // capsuleTargetWidth above.
                    val width = if (state.initialized) state.menuWidth.value.roundToInt() else layoutMetrics.width
                    val height = FloatingNavigationBarDefaults.Height.roundToPx()
                    // Capped at the bar height so itemTop is never negative.
                    val itemHeight = min(
                        FloatingNavigationBarDefaults.ItemHeight.roundToPx(),
                        height,
                    )
                    // Constraints.fixed rejects negative sizes, so the animated width is clamped
                    // at 0.
                    val backgroundPlaceable = measurables[0].measure(
                        Constraints.fixed(max(width, 0), height),
                    )
                    val handles = itemMeasurables.map {
                        it.layoutId as? FloatingNavigationItemHandle
                    }
                    handles.forEach {
                        // Written only when it differs, so unchanged layouts do not write item
                        // state on every measure.
                        if (it != null && it.itemWidth != layoutMetrics.itemWidth) {
                            it.itemWidth = layoutMetrics.itemWidth
                        }
                    }
                    val itemPlaceables = itemMeasurables.map {
                        it.measure(Constraints.fixed(layoutMetrics.itemWidth, itemHeight))
                    }
                    state.items = handles
                    // A negative lastItemCount skips the slide, so the first measure places items
                    // directly. After that, any change in item count gives every item an offset
                    // from its last drawn center.
                    if (state.lastItemCount >= 0 && handles.size != state.lastItemCount) {
                        handles.forEachIndexed { index, handle ->
                            if (handle != null) {
                                val newCenter = layoutMetrics.itemCenter(index, width)
                                // A NaN lastCenter means the item has never been placed, so it
                                // appears at its new slot without sliding.
                                handle.reorderOffset = if (handle.lastCenter.isNaN()) {
                                    0f
                                } else {
                                    // For example, lastCenter 100 and newCenter 140 give -40. At
                                    // progress 0 the item draws at 100, then it moves to 140 as
                                    // the offset fades.
                                    handle.lastCenter - newCenter
                                }
                            }
                        }
                        state.reorderPending = true
                        state.reorderToken++
                    }
                    state.lastItemCount = handles.size

                    // While a slide is pending, the effect has not yet snapped the progress back
                    // to 0, so the old value (often 1 from the last slide) would place items at
                    // their new centers for one frame. Forcing 1 keeps them at their previous
                    // centers until the animation starts.
                    val reorderProgress = if (state.reorderPending) 1f else {
                        1f - state.reorderProgress.value
                    }
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    val largeIconSize = FloatingNavigationBarDefaults.LargeIconSize.roundToPx()
                    val largeIconOverflow =
                        FloatingNavigationBarDefaults.LargeIconOverflow.roundToPx()
                    return layout(width, height) {
                        backgroundPlaceable.place(0, 0)
                        val itemTop = (height - itemHeight) / 2
                        val bounds = ArrayList<Rect>(itemPlaceables.size)
                        val largeBounds = ArrayList<Rect?>(itemPlaceables.size)
                        itemPlaceables.forEachIndexed { index, placeable ->
                            val handle = handles[index]
                            // This is the target center plus whatever part of the reorder offset
                            // has not yet animated away.
                            val center = layoutMetrics.itemCenter(index, width) +
                                (handle?.reorderOffset ?: 0f) * reorderProgress
                            handle?.lastCenter = center
                            // For example, center 100 and itemWidth 60 place the item at x 70.
                            val placedX = (center - layoutMetrics.itemWidth / 2f).roundToInt()
                            placeable.placeRelative(placedX, itemTop)
                            // placeRelative mirrors x in RTL, so the bounds are converted to
                            // absolute left edges. For example, width 300, placedX 70 and
                            // itemWidth 60 give 170.
                            val bounded = if (rtl) {
                                width - placedX - layoutMetrics.itemWidth
                            } else {
                                placedX
                            }
                            bounds += Rect(
                                left = bounded.toFloat(),
                                top = itemTop.toFloat(),
                                right = (bounded + layoutMetrics.itemWidth).toFloat(),
                                bottom = (itemTop + itemHeight).toFloat(),
                            )
                            // Holds null for items without a large icon, so its indices stay
                            // aligned with bounds and items. A large icon extends
                            // LargeIconOverflow above the item's top.
                            largeBounds += handles[index]?.takeIf { it.largeIcon }?.let {
                                val left = bounded + (layoutMetrics.itemWidth - largeIconSize) / 2f
                                val top = (itemTop - largeIconOverflow).toFloat()
                                Rect(left, top, left + largeIconSize, top + largeIconSize)
                            }
                        }
                        // Published after placement, in the same order as the items.
                        state.itemBounds = bounds
                        state.largeIconBounds = largeBounds
                    }
                }
            }
        },
    )
}
