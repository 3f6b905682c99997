/*
 * Builds the COUI material look as Compose modifiers and works out a size-dependent press scale.
 * materialPanel chains touch motion, a drop shadow, pointer tracking for a spotlight and a cached
 * draw pass. That pass fills the rounded outline with base, filter, spotlight and hover layers,
 * then draws edge strokes, then the content. contentButtonMaterial draws only the spotlight and
 * strokes, and only where runtime shaders are supported. Both set shader uniforms through the
 * configureShadowEdge overloads inside drawWithCache, so that setup reruns when the draw cache
 * rebuilds, for example on a size change. Spotlight and hover progress are read per frame in the
 * draw lambda.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.layerOverflow
import kotlin.math.abs
import kotlin.math.min

/** COUI Material 材质效果与缩放参数。 */
object COUIMaterialEffect {
    /** 面板默认阴影。 */
    private val MaterialShadow = Shadow(
        radius = 16.dp,
        color = Color.Black,
        offset = DpOffset(0.dp, 3.2.dp),
        alpha = 0.11764706f,
    )

    /**
     * The light pair is drawn with ColorDodge then Luminosity, and the dark pair with SrcOver then
     * Overlay. They are used only when both dodge and luminosity blending are supported; otherwise
     * the theme bar color is drawn instead.
     */
    private val FilterLight1 = Color(0x66333333)
    private val FilterLight2 = Color(0x99F5F5F5)
    private val FilterDark1 = Color(0xCC262626)
    private val FilterDark2 = Color(0xB37F7F7F)

    /**
     * Chosen by isDark and drawn over the panel with alpha equal to the hover animation progress.
     */
    internal val HoverMaskLight: Color = Color(0x14000000)
    internal val HoverMaskDark: Color = Color(0x26FFFFFF)

    /**
     * Derived from the same MaterialShadow that materialPanel passes to dropShadow, so the
     * reported overflow follows any change to that shadow.
     */
    internal val shadowOverflow: Dp
        get() = MaterialShadow.layerOverflow()

    /**
     * Returns the receiver unchanged when disabled, so none of the state below is created in that
     * case.
     */
    @Composable
    fun Modifier.materialPanel(
        interactionSource: MutableInteractionSource,
        cornerRadius: Dp = 20.dp,
        enabled: Boolean = LocalCOUIMaterialEffectEnabled.current,
        motionEnabled: Boolean = true,
        spotLightSuppressed: () -> Boolean = { false },
        touchMotionSuppressed: (() -> Boolean)? = null,
    ): Modifier {
        if (!enabled) return this

        // The pointerInput block is keyed on Unit and never restarts, so it must read the
        // suppression lambda through this updated state to see the caller's latest value.
        val latestSpotLightSuppressed by rememberUpdatedState(spotLightSuppressed)
        val isDark = COUITheme.colorScheme.isDark()
        val fallbackFill = COUITheme.colorScheme.bar
        val isHovered by interactionSource.collectIsHoveredAsState()
        val baseColorProvider = LocalMaterialOffscreenBase.current
        val hoverProgress = remember { Animatable(0f) }

        // Restarts on hover or motionEnabled changes and animates toward 1 only when both are
        // true, so turning motion off fades an active hover out over 180 ms.
        LaunchedEffect(isHovered, motionEnabled) {
            hoverProgress.animateTo(if (isHovered && motionEnabled) 1f else 0f, tween(180))
        }

        // Null when runtime shaders are unsupported, which turns off spotlight tracking, both
        // strokes and the spotlight drawing, while the fill layers still draw.
        val shaders = remember { if (isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source) else null }
        // A second instance of the same shadow-edge source, configured identically to
        // shaders.first and then handed with it to splitFrameworkStroke.
        val edgeShader = remember { if (isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) else null }
        val spotLight = remember { SpotLightState() }
        val scope = rememberCoroutineScope()
        val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
        // Remembered once per composition; both modes must be available because the light filter
        // pair relies on them.
        val supportsDodge = remember {
            BlendMode.ColorDodge.isSupported() &&
                BlendMode.Luminosity.isSupported()
        }
        val hoverColor = if (isDark) HoverMaskDark else HoverMaskLight

        return couiTouchMotion(
            interactionSource = interactionSource,
            enabled = motionEnabled,
            touchSuppressed = touchMotionSuppressed,
        ).dropShadow(
            shape,
            MaterialShadow,
        ).then(
            if (shaders != null) {
                // Tracking is installed only when the shader pair exists, since the spotlight it
                // drives can only be drawn with that shader.
                Modifier.pointerInput(Unit) {
                    trackBrightnessLightInside(
                        scope = scope,
                        suppressed = { latestSpotLightSuppressed() },
                        spotLight = spotLight,
                    )
                }
            } else {
                Modifier
            }
        ).drawWithCache {
            // Caps the corner at half the shorter side; for example, 20 dp at density 2 is 40 px,
            // and on a 100×30 px panel the radius becomes 15.
            val radius = min(cornerRadius.toPx(), min(size.width, size.height) / 2f)
            val outline = Path().apply { addRoundRect(RoundRect(size.toRect(), CornerRadius(radius, radius))) }
            // Both shadow-edge shaders get the same geometry before splitting, and the brush is
            // taken only after that.
            val shadowStrokeBrush = if (shaders != null && edgeShader != null) {
                configureShadowEdge(shaders.first, size.width, size.height, radius, isDark)
                configureShadowEdge(edgeShader, size.width, size.height, radius, isDark)
                splitFrameworkStroke(shaders.first, edgeShader)
                shaders.first.asBrush()
            } else {
                null
            }
            val frameworkStrokeBrush = if (shaders != null && edgeShader != null) edgeShader.asBrush() else null

            onDrawWithContent {
                // 底色、材质滤镜、聚光与悬停遮罩都裁剪在圆角轮廓内
                clipPath(outline, ClipOp.Intersect) {
                    // The offscreen base color comes from a composition local; a null provider or
                    // an Unspecified result draws no base layer.
                    baseColorProvider?.invoke()?.takeIf { it != Color.Unspecified }?.let { drawRect(it) }
                    // Inside the clip, order sets the blend stacking: base, then filters, then
                    // spotlight, then hover mask.
                    if (supportsDodge) {
                        if (isDark) {
                            drawRect(FilterDark1, blendMode = BlendMode.SrcOver)
                            drawRect(FilterDark2, blendMode = BlendMode.Overlay)
                        } else {
                            drawRect(FilterLight1, blendMode = BlendMode.ColorDodge)
                            drawRect(FilterLight2, blendMode = BlendMode.Luminosity)
                        }
                    } else {
                        drawRect(fallbackFill)
                    }

                    // Read in the draw phase, so spotlight animation redraws without recomposing
                    // or rebuilding the cache.
                    val intensity = spotLight.progress.value
                    shaders?.second?.let { spotShader ->
                        if (intensity > 0f) {
                            val position = spotLight.position.value
                            SpotLightShader.setUniforms(
                                spotShader,
                                position.x,
                                position.y,
                                SpotLightShader.radius(intensity, spotLight.extinguishing),
                                SpotLightType.OpaqueSmall2.endIntensity(isDark) * intensity,
                            )
                            drawRect(
                                brush = spotShader.asBrush(),
                                blendMode = SpotLightType.OpaqueSmall2.blendMode(isDark),
                            )
                        }
                    }

                    val hover = hoverProgress.value
                    if (hover > 0f) {
                        // Clamped so the mask alpha always stays within the valid range.
                        drawRect(hoverColor, alpha = hover.coerceIn(0f, 1f))
                    }
                }

                // Drawn after the clip block, so the strokes are not limited to the rounded
                // outline.
                shadowStrokeBrush?.let { drawRect(brush = it) }

                frameworkStrokeBrush?.let { drawRect(brush = it, blendMode = frameworkEdgeBlendMode) }

                // Content is drawn last, so children sit above every material layer.
                drawContent()
            }
        }
    }

    /**
     * 按压目标缩放系数。
     */
    fun pressTargetScale(width: Float, height: Float): Float {
        // Area is clamped to 400..22500 px² and normalized: 20×20 gives t = 0 and 150×150 gives t
        // = 1.
        val minArea = 400f
        val maxArea = 22500f
        val t = ((width * height).coerceIn(minArea, maxArea) - minArea) / (maxArea - minArea)
        // Maps into 0.85..0.97; for example, area 3162.5 gives t = 0.125, the curve gives 0.5, and
        // the scale is 0.91.
        val areaScale = bezier0001(t) * (0.97f - 0.85f) + 0.85f
        val aspectRatio = pressAspectRatio(width, height)
        val scale = if (aspectRatio <= PressAspectRatioThreshold) {
            areaScale
        } else {
            // Beyond the threshold, the ratio is normalized up to 15, eased into 0.85..1, and
            // averaged with the area scale.
            val arT = ((aspectRatio - PressAspectRatioThreshold) / (15f - PressAspectRatioThreshold)).coerceIn(0f, 1f)
            val arScale = bezier0001(arT) * (1f - 0.85f) + 0.85f
            (areaScale + arScale) / 2f
        }
        return scale.coerceIn(0.4f, 1f)
    }

    /** cubic-bezier(0, 0, 0, 1)：二分求解 u³ = t，再取 3u² − 2u³。 */
    private fun bezier0001(t: Float): Float {
        // Bisection on [0, 1] for 24 steps narrows u to within 2^-24. With Bézier control points
        // (0,0) and (0,1), x(u) reduces to u³ and y(u) reduces to 3u² − 2u³.
        var lo = 0f
        var hi = 1f
        repeat(24) {
            val mid = (lo + hi) / 2f
            if (mid * mid * mid < t) lo = mid else hi = mid
        }
        val u = (lo + hi) / 2f
        return 3f * u * u - 2f * u * u * u
    }

    private fun Density.configureShadowEdge(shader: RuntimeShader, width: Float, height: Float, cornerRadius: Float, isDark: Boolean) {
        // Any size difference of at least half a pixel counts as a capsule; for example, 100×40
        // gives the capsule presets with weight 1, while 48×48 gives the circle presets with
        // weight 2.
        val isCapsule = abs(width - height) >= 0.5f
        val params = when {
            isCapsule && isDark -> ShadowEdgePresets.CapsuleDark
            isCapsule -> ShadowEdgePresets.CapsuleLight
            isDark -> ShadowEdgePresets.CircleDark
            else -> ShadowEdgePresets.CircleLight
        }
        configureShadowEdge(
            shader = shader,
            width = width,
            height = height,
            cornerRadius = cornerRadius,
            weight = if (isCapsule) 1f else 2f,
            isCapsule = isCapsule,
            params = params,
        )
    }

    /**
     * Fills the common, shadow and edge uniform arrays and sets both the u_shadow and u_edge
     * switches to 1. The Density receiver converts the preset edge width from dp to px.
     */
    private fun Density.configureShadowEdge(
        shader: RuntimeShader,
        width: Float,
        height: Float,
        cornerRadius: Float,
        weight: Float,
        isCapsule: Boolean,
        params: StrokeEffectParams,
    ) {
        shader.setFloatUniform(
            "u_commonArray",
            ShadowEdgeShader.commonArray(width, height, cornerRadius, weight),
            )
        shader.setFloatUniform("u_shadow", 1f)
        shader.setFloatUniform(
            "u_shadowArray",
            ShadowEdgeShader.shadowArray(
                if (isCapsule) ShadowEdgePresets.CapsuleShadow else ShadowEdgePresets.CircleShadow,
                width,
                height,
                params.shadowFadeScale,
                params.shadowFadeIn,
                params.shadowFadeOut,
                density,
            ),
            )
        shader.setFloatUniform("u_edge", 1f)
        shader.setFloatUniform(
            "u_edgeArray",
            ShadowEdgeShader.edgeArray(
                if (isCapsule) ShadowEdgePresets.CapsuleEdge else ShadowEdgePresets.CircleEdge,
                width,
                height,
                Dp(params.edgeWidth).toPx(),
                params.edgeAlpha,
                params.edgeAngle,
                density,
            ),
            )
    }

    /** 内容按钮材质：阴影描边与聚光效果。 */
    @Composable
    internal fun Modifier.contentButtonMaterial(
        type: ContentButtonMaterialType,
        enabled: Boolean,
        cornerRadius: Dp,
    ): Modifier {
        // Unlike materialPanel, there is no fallback here: without runtime shader support the
        // modifier adds nothing at all.
        val shaders = remember { if (isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source) else null }
        if (shaders == null) return this
        val edgeShader = remember { RuntimeShader(ShadowEdgeShader.source) }
        val isDark = COUITheme.colorScheme.isDark()
        val spotLight = remember { SpotLightState() }
        val scope = rememberCoroutineScope()
        // Stroke presets and spotlight parameters depend on theme darkness and the enabled flag,
        // and are looked up once per composition.
        val stroke = type.stroke(isDark, enabled)
        val spotIntensity = type.spotLight.endIntensity(isDark)
        val spotBlend = type.spotLight.blendMode(isDark)

        return then(
            if (enabled) {
                // Spotlight tracking runs only while enabled and has no suppression hook.
                Modifier.pointerInput(Unit) {
                    trackBrightnessLightInside(
                        scope = scope,
                        spotLight = spotLight,
                    )
                }
            } else {
                Modifier
            }
        ).drawWithCache {
            val maxRadius = min(size.width, size.height) / 2f
            val isCapsule = abs(size.width - size.height) >= 0.5f
            val radius: Float
            val weight: Float
            // Drawable types always use weight 2. Other types use full rounding with weight 1 or 2
            // when no radius is given, and weight 3 otherwise; for example, a 12 dp radius on
            // 120×40 px at density 2 clamps to 20 with weight 3.
            if (type.drawable) {
                radius = if (cornerRadius == Dp.Unspecified) maxRadius else min(cornerRadius.toPx(), maxRadius)
                weight = 2f
            } else if (cornerRadius == Dp.Unspecified) {
                radius = maxRadius
                weight = if (isCapsule) 1f else 2f
            } else {
                radius = min(cornerRadius.toPx(), maxRadius)
                weight = 3f
            }
            configureShadowEdge(shaders.first, size.width, size.height, radius, weight, isCapsule, stroke)
            // 非 drawable 类型额外拆出一层框架描边
            val framework = !type.drawable
            if (framework) {
                configureShadowEdge(edgeShader, size.width, size.height, radius, weight, isCapsule, stroke)
                splitFrameworkStroke(shaders.first, edgeShader)
            }
            val shadowStrokeBrush = shaders.first.asBrush()
            val frameworkStrokeBrush = if (framework) edgeShader.asBrush() else null

            onDrawWithContent {
                // Drawn before the strokes and the content, so the spotlight blends onto whatever
                // lies beneath this modifier.
                val intensity = spotLight.progress.value
                if (intensity > 0f) {
                    val position = spotLight.position.value
                    SpotLightShader.setUniforms(
                        shaders.second,
                        position.x,
                        position.y,
                        SpotLightShader.radius(intensity, spotLight.extinguishing),
                        spotIntensity * intensity,
                    )
                    drawRect(
                        brush = shaders.second.asBrush(),
                        blendMode = spotBlend,
                    )
                }

                drawRect(brush = shadowStrokeBrush)

                frameworkStrokeBrush?.let { drawRect(brush = it, blendMode = frameworkEdgeBlendMode) }

                drawContent()
            }
        }
    }
}
