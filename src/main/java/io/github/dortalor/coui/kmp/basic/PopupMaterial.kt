/*
 * Adds a touch-driven soft spot light to popups and menus on top of the material corner stroke.
 * The item-level input modifier drives a `SpotLightState` by launching glow, follow and extinguish
 * calls as coroutines. The panel-level input modifier calls the `PopupSpotLight` directly.
 * `rememberPopupPanelLight` keeps that light's `run()` loop active while it is in composition.
 * `popupMaterialEffect` chains the stroke, optional panel input and a `drawBehind` step, which
 * reads the light's progress and position at draw time through `drawPopupSpotLight`.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.launch

/** 一个浮层内共享的灯光状态。 */
@Composable
fun rememberPopupSpotLight(): SpotLightState = remember { SpotLightState() }

/** 菜单项局部交互：按下亮起，松开后在原位熄灭。 */
@Composable
fun Modifier.popupSpotLightInput(
    spotLight: SpotLightState,
    enabled: Boolean,
    suppressed: () -> Boolean = { false },
): Modifier {
    // When disabled or without runtime shader support, the receiver is returned unchanged and no
    // pointer handling is installed.
    if (!enabled || !isRuntimeShaderSupported()) return this
    val scope = rememberCoroutineScope()
    // The pointer block is keyed only on `spotLight`, so `rememberUpdatedState` lets it read the
    // latest suppressed lambda without restarting the gesture loop.
    val isSuppressed by rememberUpdatedState(suppressed)
    return pointerInput(spotLight) {
        awaitEachGesture {
            // The Initial pass with `requireUnconsumed` false sees the press before children, even
            // if a child already consumed it; nothing is consumed here, so the item still gets its
            // click.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Light calls run in coroutines on the composable's scope rather than inside the
            // pointer handler.
            scope.launch { if (!isSuppressed()) spotLight.glow(down.position) }
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == down.id }
                // The gesture ends when the tracked pointer vanishes, lifts or stops being
                // pressed. Extinguish is not gated by suppression, so a light that is already lit
                // still goes out.
                if (change == null || change.changedToUp() || !change.pressed) {
                    scope.launch { spotLight.extinguish() }
                    break
                }
                scope.launch { if (!isSuppressed()) spotLight.follow(change.position) }
            }
        }
    }
}

/** 记住面板灯光，并在组合期间运行其动画循环，离开时取消。 */
@Composable
fun rememberPopupPanelLight(): PopupSpotLight {
    val light = remember { PopupSpotLight() }
    // The effect is keyed on the remembered light, so `run()` starts once. Leaving composition
    // cancels the coroutine, and `finally` then calls `light.cancel()`.
    LaunchedEffect(light) {
        try {
            light.run()
        } finally {
            light.cancel()
        }
    }
    return light
}

@Composable
fun Modifier.popupPanelLightInput(
    spotLight: PopupSpotLight,
    enabled: Boolean,
    suppressed: () -> Boolean = { false },
): Modifier {
    if (!enabled || !isRuntimeShaderSupported()) return this
    val isSuppressed by rememberUpdatedState(suppressed)
    return pointerInput(spotLight) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (!isSuppressed()) spotLight.onDown(down.position)
            // Lets another finger take over. Example: A down, B down, A up switches tracking to B
            // with `onMove(B)`; then B up gives `onUp(B)`.
            var trackedId = down.id
            var released = false
            while (true) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                // A tracked pointer missing from the event exits with `released` false, so the
                // light is extinguished below instead of receiving `onUp`.
                val change = event.changes.firstOrNull { it.id == trackedId } ?: break
                if (!change.pressed) {
                    val replacement = event.changes.firstOrNull { it.pressed && it.id != trackedId }
                    if (replacement == null) {
                        // `released` set to true skips the extinguish after the loop.
                        if (!isSuppressed()) spotLight.onUp(change.position)
                        released = true
                        break
                    }
                    trackedId = replacement.id
                    if (!isSuppressed()) spotLight.onMove(replacement.position)
                } else if (!isSuppressed()) {
                    spotLight.onMove(change.position)
                }
            }
            if (!released && !isSuppressed()) spotLight.extinguish()
        }
    }
}

/** 将柔光画在 popup 内容坐标中，灯光坐标减去 offset。 */
fun DrawScope.drawPopupSpotLight(
    shader: RuntimeShader,
    light: PopupSpotLight,
    isDark: Boolean,
    offset: Offset = Offset.Zero,
) {
    val progress = light.progress
    // Zero or negative progress draws nothing.
    if (progress <= 0f) return
    val preset = SpotLightType.TranslucentLarge1
    // Radius comes from progress, the extinguishing flag and the preset end radius. Intensity
    // scales linearly, e.g. progress 0.5 halves the preset's end intensity.
    SpotLightShader.setUniforms(
        shader,
        light.x - offset.x,
        light.y - offset.y,
        SpotLightShader.radius(progress, light.extinguishing, preset.endRadius),
        preset.endIntensity(isDark) * progress,
    )
    drawRect(brush = shader.asBrush(), blendMode = BlendMode.SrcOver)
}

/** Material 圆角描边 + 菜单面板局部特殊效果光。 */
@Composable
fun Modifier.popupMaterialEffect(
    enabled: Boolean,
    spotLight: PopupSpotLight,
    trackTouches: Boolean = true,
    spotLightSuppressed: () -> Boolean = { false },
    spotLightOffset: (() -> Offset)? = null,
): Modifier {
    if (!enabled) return this
    // The shader is created once; when it is null, only the stroke and input are applied.
    val shader = remember { if (isRuntimeShaderSupported()) RuntimeShader(SpotLightShader.source) else null }
    val isDark = COUITheme.colorScheme.isDark()
    return this
        .materialStroke(
            light = MaterialStrokePresets.PopupLight,
            dark = MaterialStrokePresets.PopupDark,
            topCornerRadius = PopupCornerRadius,
            bottomCornerRadius = PopupCornerRadius,
            weight = PopupCornerWeight,
        )
        .then(
            if (trackTouches) {
                // `enabled` is always true at this point.
                Modifier.popupPanelLightInput(spotLight, enabled, spotLightSuppressed)
            } else {
                Modifier
            },
        )
        .then(
            if (shader == null) {
                Modifier
            } else {
                Modifier.drawBehind {
                    // 灯光坐标按 spotLightOffset 平移后绘制。
                    drawPopupSpotLight(shader, spotLight, isDark, spotLightOffset?.invoke() ?: Offset.Zero)
                }
            },
        )
}
