package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic

import kotlin.math.abs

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
    // Starts at the current visibility, so the first composition shows the button in place without
    // an animation.
    val shownRaw = remember { Animatable(if (visible) 1f else 0f) }
    val showHideMillis = LocalFabShowHideMillis.current
    LaunchedEffect(visible) {
        shownRaw.animateTo(
            if (visible) 1f else 0f,
            tween(showHideMillis, easing = FabCollapseEasing),
        )
    }
    // Gone only when the value has reached 0 and the target is still 0. A show animation already
    // under way keeps the button composed while it starts from 0.
    val fabGone by remember { derivedStateOf { shownRaw.value == 0f && shownRaw.targetValue == 0f } }
    val fabAtRest by remember { derivedStateOf { shownRaw.value == 1f } }
    // Once hidden and fully collapsed, nothing is emitted. The state above stays remembered, so a
    // later show animates from 0.
    if (!visible && fabGone) return

    val layerOverflow = FabItemLayerOverflow
    // The extra layer is only added while animating or hidden. At rest (t == 1) the button draws
    // without it.
    val showHideModifier = if (!fabAtRest) {
        Modifier.graphicsLayerWithOverflow(layerOverflow) {
            val t = shownRaw.value
            alpha = t
            // Scale runs from 0.6 to 1 with t. For example, t = 0.5 gives 0.6 + 0.4 * 0.5 = 0.8.
            val scale = 0.6f + (1f - 0.6f) * t
            scaleX = scale
            scaleY = scale
        }
    } else {
        Modifier
    }

    // A button that is hiding stops taking clicks at once, even while it is still fading out.
    val interactive = enabled && visible
    val resolvedInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isDarkContext = COUITheme.colorScheme.isDark
    val themeFill = COUITheme.colorScheme.primary
    // The shader support check runs once per composition instance.
    val shadersSupported = remember { isRuntimeShaderSupported() }
    val useMaterialEffect = material && shadersSupported
    val backdropProvider = LocalMaterialBackdrop.current
    val materialBackdrop =
        if (useMaterialEffect && backdropProvider != null) {
            // The backdrop spec is rebuilt only when one of these inputs changes. The last
            // argument tells the spec whether the container uses the theme primary color.
            val spec = remember(isDarkContext, enabled, containerColor, disabledContainerColor, themeFill) {
                fabBackdropSpec(isDarkContext, enabled, containerColor, disabledContainerColor, containerColor == themeFill)
            }
            remember(backdropProvider, spec, shape) { backdropProvider.materialBackdrop(spec, shape) }
        } else {
            null
        }
    val containerFillColor = when {
        // The backdrop draws the fill itself, so the plain background stays transparent.
        materialBackdrop != null -> Color.Transparent
        enabled -> containerColor
        else -> disabledContainerColor
    }
    // Track the button's center in window coordinates for the shadow offset. NaN = not yet measured.
    val centerYInWindow = remember { mutableFloatStateOf(Float.NaN) }
    val fabShadow =
        if (shadowElevation > 0.dp) {
            Modifier.dropShadow(shape) {
                val elevationPx = shadowElevation.toPx()
                // Before the first layout the center is NaN, so the offset is computed as if the
                // center were at window y = 0.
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
    // pointerInput(Unit) never restarts, so it reads the haptic through this state to get the
    // latest instance.
    val currentHaptic = rememberUpdatedState(haptic)
    val hapticModifier =
        if (interactive && hapticFeedbackEnabled) {
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // Downs already consumed, for example by clickable, still start tracking.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var cancelCurrentDown: Boolean
                    do {
                        val event = awaitPointerEvent()
                        val anyPressed = event.changes.any { it.pressed }
                        cancelCurrentDown = !anyPressed
                        val canceled = event.changes.any { it.isConsumed }
                        // A gesture where no pointer is pressed, or any change is consumed, ends
                        // tracking without haptic feedback.
                        if (cancelCurrentDown || canceled) {
                            break
                        }
                        val pointer = event.changes[0]
                        val eventXPos = pointer.position.x
                        val eventYPos = pointer.position.y
                        // Moving beyond touch slop on either axis cancels the feedback for this
                        // gesture.
                        val change =
                            abs(eventYPos - down.position.y) > viewConfiguration.touchSlop ||
                                abs(eventXPos - down.position.x) > viewConfiguration.touchSlop
                        if (change) {
                            cancelCurrentDown = true
                            break
                        }
                    } while (!event.changes.all { it.changedToUpIgnoreConsumed() })
                    // Feedback fires only when the loop ends without either cancellation path.
                    if (!cancelCurrentDown) {
                        currentHaptic.value(CouiHapticEffect.Switch)
                    }
                }
            }
        } else {
            Modifier
        }

    // The show/hide layer wraps the shadow and backdrop, so they fade and scale with the button.
    // The shadow comes before clip(shape) so it is not cut off by the clip.
    Box(
        modifier =
            modifier
                .then(showHideModifier)
                .then(
                    Modifier
                        .onGloballyPositioned { coords ->
                            val topY = coords.positionInWindow().y
                            // Center y is top plus half the height. For example, top 100 px and
                            // height 56 px give 128 px.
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
                        // The glow sits after clip(shape), so it stays inside the button outline.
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
        CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
    }
}
