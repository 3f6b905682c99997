/*
 * Draws a keypad of twelve key slots on one canvas, with optional left and right side keys in
 * slots 9 and 11, and reports taps as digit or side-key callbacks. A pointerInput gesture loop
 * hit-tests through the shared KeyboardGeometry, calls pressKey on touch down, then releaseKey,
 * and calls dispatchKey only when the finger lifts normally. drawWithCache reads the animated
 * values in state.keys on every frame to paint either the Ripple or the Light effect. The Layout
 * places twelve invisible Spacer children over the same key centres so they carry accessibility
 * semantics, and their onClick goes through the same dispatchKey. Both measure and draw call
 * geometry.update before reading any centre.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.pressSpring
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * releaseAnimate uses these timings. The blur ring runs for BLUR_DURATION_MS, while the normal
 * circle runs two FADE_DURATION_MS steps in sequence, one to spread and one to fade. So the circle
 * finishes after 320 ms and the blur after 400 ms.
 */
private const val BLUR_DURATION_MS = 400
private const val FADE_DURATION_MS = 160
private const val FADE_END_SCALE = 2.5f
private const val KEY_ENTER_ALPHA_DELAY_MS = 166
private const val KEY_ENTER_ALPHA_MS = 167
private const val KEY_ENTER_STAGGER_MS = 16
private const val KEY_ENTER_TRANSLATE_MS = 500
/**
 * The pressed circle's radius is this fraction times the key radius times normalScale. For a 40px
 * key radius it is about 18.7px at scale 1 and about 46.7px at FADE_END_SCALE.
 */
private const val NORMAL_CIRCLE_FRACTION = 0.46666667f
private const val SHOW_DURATION_MS = 100
private const val SHOW_END_SCALE = 2.15f
/**
 * These slot indices match the -1 entries in KeyboardNumbers. Slot 10 between them is the digit 0.
 */
private const val SIDE_LEFT_INDEX = 9
private const val SIDE_RIGHT_INDEX = 11

// -1 marks the side key slots.
private val KeyboardNumbers = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 9, -1, 0, -1)
/**
 * Used as the highlight border of a lit key in the Light effect, drawn with Luminosity blending.
 */
private val HighlightBorderColor = Color(0xFF0000CC)
/**
 * The stops fall from opaque white at the centre to nearly transparent at the edge. Because the
 * circle is drawn with ColorFilter.tint, whose default SrcIn mode keeps alpha, pressedColor
 * replaces the white and only this alpha falloff remains.
 */
private val BlurCircleStops = arrayOf(
    0f to Color.White,
    0.167f to Color.White,
    0.333f to Color.White.copy(alpha = 0.953f),
    0.467f to Color.White.copy(alpha = 0.843f),
    0.667f to Color.White.copy(alpha = 0.518f),
    0.833f to Color.White.copy(alpha = 0.22f),
    1f to Color.White.copy(alpha = 0.055f),
)
internal val KeyCouiOutEase = CubicBezierEasing(0.3f, 0f, 1f, 1f)
private val FadeEase = CubicBezierEasing(0f, 0f, 0.6f, 1f)
internal val KeyCouiEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
internal val KeyCouiInEase = CubicBezierEasing(0f, 0f, 0.1f, 1f)
/**
 * A damping ratio of 1 is critical damping, so side-key alpha settles at 0 or 1 without
 * overshooting.
 */
private val SideKeySpring: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 986.96f)

/**
 * Numeric keyboard for COUI.
 *
 * Ripple draws a pressed circle plus a blurred circle under the key, while Light
 * scales the pressed key with COUI's Material press scale and draws a light effect.
 */
@Composable
fun rememberNumericKeyboardState(): NumericKeyboardState = remember { NumericKeyboardState() }

/**
 * The keyboard has a fixed size taken from NumericKeyboardDefaults. The callbacks and settings
 * below are wrapped in rememberUpdatedState so the long-lived gesture coroutine and the semantics
 * lambdas always see the latest values without restarting pointerInput.
 */
@Composable
fun NumericKeyboard(
    onNumberClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    state: NumericKeyboardState = rememberNumericKeyboardState(),
    enabled: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    leftKey: NumericKeyboardSideKey? = null,
    rightKey: NumericKeyboardSideKey? = null,
    pressEffect: NumericKeyboardPressEffect = NumericKeyboardPressEffect.Ripple,
    keySize: Dp = NumericKeyboardDefaults.KeySize,
    colors: NumericKeyboardColors = NumericKeyboardDefaults.colors(),
    onLeftKeyClick: () -> Unit = {},
    onRightKeyClick: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // The composition's scope is handed to the state on every recomposition. Every press and
    // release animation launched here runs in this same scope, so they stop when the keyboard
    // leaves composition.
    state.scope = scope

    val haptic = rememberCouiHaptic()
    // pointerInput is keyed only on state and enabled. Without these wrappers the gesture loop
    // would keep the haptic, callbacks, effect, alpha and key size captured on its first run.
    val currentHaptic by rememberUpdatedState(haptic)
    val currentHapticEnabled by rememberUpdatedState(hapticFeedbackEnabled)
    val currentOnNumberClick by rememberUpdatedState(onNumberClick)
    val currentOnLeftKeyClick by rememberUpdatedState(onLeftKeyClick)
    val currentOnRightKeyClick by rememberUpdatedState(onRightKeyClick)
    val currentPressEffect by rememberUpdatedState(pressEffect)
    val currentCircleMaxAlpha by rememberUpdatedState(colors.circleMaxAlpha)
    // This is the key size as a plain dp number, which pressKey and releaseKey pass to
    // pressSpring.
    val currentKeyDp by rememberUpdatedState(keySize.value)

    // Each holder keeps a removed side key around while it fades out; see rememberSideKey.
    val leftHolder = rememberSideKey(leftKey)
    val rightHolder = rememberSideKey(rightKey)
    val painterDensity = LocalDensity.current
    val textMeasurer = rememberTextMeasurer(cacheSize = 16)
    // The text size is converted from dp to sp with the current density. Since Dp.toSp divides by
    // fontScale, the digit's final pixel size follows the dp value and not the user's font scale.
    val baseNumberStyle = remember(painterDensity, colors.numberColor) {
        TextStyle(
            color = colors.numberColor,
            fontSize = with(painterDensity) { NumericKeyboardDefaults.NumberTextSize.toSp() },
            fontWeight = FontWeight.Medium,
        )
    }
    // The painter is built from the holder's key, not from leftKey. A fading-out side key
    // therefore keeps its icon until the holder clears its key.
    val leftIconPainter = leftHolder.key?.icon?.let { rememberVectorPainter(it) }
    val rightIconPainter = rightHolder.key?.icon?.let { rememberVectorPainter(it) }
    // Index 0 holds the left painter and index 1 the right; the draw loop picks between them by
    // slot index.
    val sidePainters = remember(leftIconPainter, rightIconPainter) {
        arrayOf(leftIconPainter, rightIconPainter)
    }
    // geometry is a plain object, not Compose state. Measure, draw and input all read it, and only
    // after an update call.
    val geometry = remember { KeyboardGeometry() }
    val shadowContext = LocalGraphicsContext.current.shadowContext

    Layout(
        modifier = modifier
            .size(NumericKeyboardDefaults.Width, NumericKeyboardDefaults.Height)
            .pointerInput(state, enabled) {
                // While disabled, no gesture handling is installed. pointerInput restarts when
                // enabled changes.
                if (!enabled) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Both side visibility flags are passed to hit. Any negative result counts as
                    // a miss and drops the gesture.
                    val index = geometry.hit(down.position, leftHolder.visible, rightHolder.visible)
                        .takeIf { it >= 0 } ?: return@awaitEachGesture
                    val side = when (index) {
                        SIDE_LEFT_INDEX -> leftHolder
                        SIDE_RIGHT_INDEX -> rightHolder
                        else -> null
                    }
                    // A side slot whose holder has no key is never pressable, even when the hit
                    // test lands on it.
                    if (side != null && side.key == null) return@awaitEachGesture

                    val key = state.keys[index]
                    // The down event is consumed only after the touch is confirmed to be on a
                    // pressable key.
                    down.consume()
                    if (currentHapticEnabled) {
                        currentHaptic(CouiHapticEffect.KeyboardTouch)
                    }
                    // The press animation starts on touch down, before it is known whether the
                    // gesture ends with a tap.
                    pressKey(
                        key = key,
                        scope = scope,
                        effect = currentPressEffect,
                        maxAlpha = currentCircleMaxAlpha,
                        keyDp = currentKeyDp,
                    )

                    // This returns null when the gesture is cancelled, for example when the
                    // pointer leaves the keyboard's bounds.
                    val up = waitForUpOrCancellation()
                    // Release runs in both cases so the key always animates back. A key is
                    // dispatched only on a real up.
                    releaseKey(
                        key = key,
                        scope = scope,
                        effect = currentPressEffect,
                        maxAlpha = currentCircleMaxAlpha,
                        keyDp = currentKeyDp,
                    )
                    if (up != null) {
                        up.consume()
                        dispatchKey(index, currentOnNumberClick, currentOnLeftKeyClick, currentOnRightKeyClick)
                    }
                }
            }
            .drawWithCache {
                // This cache block reruns when the size changes or when state it reads changes. It
                // updates geometry with the drawn size so drawing does not depend on measure
                // having run first.
                val keyPx = keySize.toPx()
                geometry.update(
                    size,
                    keyPx,
                    NumericKeyboardDefaults.AdditionalPressableArea.toPx(),
                )
                // Light only: one inner shadow is recorded for a key-sized oval and reused for
                // every key at its own offset and scale.
                val shadows = if (pressEffect == NumericKeyboardPressEffect.Light) {
                    recordLockInnerShadow(Size(keyPx, keyPx), shadowContext) { shadowSize ->
                        Path().apply { addOval(Rect(Offset.Zero, shadowSize)) }
                    }
                } else {
                    emptyList()
                }
                // Digit layouts are measured once per cache. The two side slots get null.
                val numberLayouts = KeyboardNumbers.map { number ->
                    if (number < 0) null else textMeasurer.measure(number.toString(), baseNumberStyle)
                }
                val numberOffsetY = NumericKeyboardDefaults.NumberOffsetY.toPx()
                val maxTranslate = NumericKeyboardDefaults.EnterTranslateY.toPx()
                val lightRadius = NumericKeyboardDefaults.LightShaderRadius.toPx()
                // Animated values are read here, per frame, so running animations redraw without
                // rebuilding the cache.
                onDrawBehind {
                    val radius = keyPx / 2f
                    for (index in 0 until 12) {
                        val key = state.keys[index]
                        val keyCenter = geometry.center(index)
                        // enterTranslate is a fraction of EnterTranslateY. A value of 1 moves the
                        // key down by the full distance and 0 leaves it at its grid centre.
                        val center = Offset(keyCenter.x, keyCenter.y + key.enterTranslate.value * maxTranslate)
                        // In Ripple mode keys never scale. Only Light uses the press value.
                        val pressScale = if (pressEffect == NumericKeyboardPressEffect.Light) {
                            keyScale(key, keyPx)
                        } else {
                            1f
                        }

                        val holder = when (index) {
                            SIDE_LEFT_INDEX -> leftHolder
                            SIDE_RIGHT_INDEX -> rightHolder
                            else -> null
                        }
                        if (holder != null) {
                            // A hidden side slot draws nothing, not even its press circle.
                            if (!holder.visible) continue
                            if (pressEffect == NumericKeyboardPressEffect.Ripple) {
                                drawPressCircle(key, center, radius, colors)
                            }
                            drawSideKey(
                                side = holder,
                                painter = sidePainters[if (index == SIDE_LEFT_INDEX) 0 else 1],
                                center = center,
                                radius = radius,
                                keyScale = pressScale,
                                enterAlpha = key.enterAlpha.value,
                                colors = colors,
                                textMeasurer = textMeasurer,
                            )
                            val highlight = key.light.inner.value
                            // For side keys the Light highlight border is drawn only while the
                            // slot still holds a key.
                            if (pressEffect == NumericKeyboardPressEffect.Light && highlight > 0f && holder.key != null) {
                                val circle = Path().apply { addOval(Rect(center, radius * pressScale)) }
                                drawLockInnerBorder(circle, HighlightBorderColor, highlight, BlendMode.Luminosity)
                            }
                        } else {
                            // enterAlpha is clamped because the animated value may run outside
                            // 0..1.
                            val alpha = key.enterAlpha.value.coerceIn(0f, 1f)
                            if (pressEffect == NumericKeyboardPressEffect.Ripple) {
                                drawPressCircle(key, center, radius, colors)
                                // The background circle is skipped when its colour is fully
                                // transparent.
                                if (colors.numberBackgroundColor.alpha > 0f) {
                                    drawCircle(
                                        color = colors.numberBackgroundColor,
                                        radius = radius,
                                        center = center,
                                        alpha = alpha,
                                    )
                                }
                            } else {
                                // The circle and the shadow share pressScale, and the shadow is
                                // drawn at the scaled circle's top-left corner.
                                val circle = Path().apply { addOval(Rect(center, radius * pressScale)) }
                                drawLockInnerShadow(
                                    shadows,
                                    circle,
                                    Offset(center.x - radius * pressScale, center.y - radius * pressScale),
                                    pressScale,
                                    alpha,
                                )
                                val highlight = key.light.inner.value
                                if (highlight > 0f) {
                                    drawLockInnerBorder(circle, HighlightBorderColor, highlight, BlendMode.Luminosity)
                                }
                                // After the optional highlight, a plain border is drawn at the
                                // key's enter alpha.
                                drawLockInnerBorder(circle, alpha = alpha)
                            }

                            val layout = numberLayouts[index]
                            if (layout != null) {
                                // The text is centred on the key and then raised by NumberOffsetY.
                                val textTopLeft = Offset(
                                    x = center.x - layout.size.width / 2f,
                                    y = center.y - layout.size.height / 2f - numberOffsetY,
                                )
                                // The pivot sits on the baseline at the key's centre x, so a
                                // pressed digit grows around its baseline rather than its box
                                // centre.
                                withTransform({
                                    scale(
                                        scaleX = pressScale,
                                        scaleY = pressScale,
                                        pivot = Offset(center.x, textTopLeft.y + layout.firstBaseline),
                                    )
                                }) {
                                    drawText(
                                        textLayoutResult = layout,
                                        topLeft = textTopLeft,
                                        alpha = alpha,
                                    )
                                }
                            }
                        }
                    }

                    // This second pass runs after every key is painted, so light drawn here lies
                    // over the neighbouring keys.
                    if (pressEffect == NumericKeyboardPressEffect.Light) {
                        for (index in 0 until 12) {
                            val key = state.keys[index]
                            val inner = key.light.inner.value
                            val outer = key.light.outer.value
                            if (inner <= 0f) continue
                            if (index == SIDE_LEFT_INDEX && !leftHolder.visible) continue
                            if (index == SIDE_RIGHT_INDEX && !rightHolder.visible) continue

                            val center = geometry.center(index)
                            val neighbours = Path()
                            // neighbours collects the ovals of every number key except the pressed
                            // one and the two side slots. Each oval uses that key's own current
                            // press scale.
                            for (other in 0 until 12) {
                                if (other != index && other != SIDE_LEFT_INDEX && other != SIDE_RIGHT_INDEX) {
                                    val otherScale = keyScale(state.keys[other], keyPx)
                                    neighbours.addOval(Rect(geometry.center(other), radius * otherScale))
                                }
                            }
                            val reach = Path().apply { addOval(Rect(center, lightRadius)) }
                            // The light only falls on the number keys within reach of the pressed key.
                            val lightPath = Path().apply { op(reach, neighbours, PathOperation.Intersect) }
                            // The pressed key's own scale is passed so the effect follows the key
                            // as it shrinks or grows.
                            drawLockLightEffect(
                                center,
                                lightPath,
                                lightRadius,
                                radius,
                                keyScale(key, keyPx),
                                inner,
                                outer,
                            )
                        }
                    }
                }
            },
        measurePolicy = { measurables, constraints ->
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            val keyPx = keySize.roundToPx()
            geometry.update(
                Size(width.toFloat(), height.toFloat()),
                keyPx.toFloat(),
                NumericKeyboardDefaults.AdditionalPressableArea.toPx(),
            )
            val keyConstraints = Constraints.fixed(keyPx, keyPx)
            val placeables = measurables.map { it.measure(keyConstraints) }
            layout(width, height) {
                // Placeables arrive in content order, one per index 0..11, so each Spacer sits
                // over the key it describes.
                placeables.forEachIndexed { index, placeable ->
                    val center = geometry.center(index)
                    // The top-left is derived from the centre, and toInt truncates any fractional
                    // pixel.
                    placeable.place(
                        x = (center.x - keyPx / 2f).toInt(),
                        y = (center.y - keyPx / 2f).toInt(),
                    )
                }
            }
        },
        content = {
        for (index in 0 until 12) {
            // Every slot emits exactly one Spacer, keyed or not, so child order stays aligned with
            // geometry indices during placement.
            val side = when (index) {
                SIDE_LEFT_INDEX -> leftHolder
                SIDE_RIGHT_INDEX -> rightHolder
                else -> null
            }
            if (side != null && side.key == null) {
                // An empty side slot gets a Spacer with no semantics, so accessibility services
                // skip it.
                Spacer(modifier = Modifier)
                continue
            }

            // A side key uses its contentDescription; a digit key uses its number as text.
            val label = side?.key?.contentDescription ?: KeyboardNumbers[index].toString()
            Spacer(
                modifier = Modifier.semantics {
                    role = Role.Button
                    contentDescription = label
                    // The accessibility click calls dispatchKey directly, with no press animation
                    // and no haptic.
                    onClick {
                        if (!enabled) return@onClick false
                        dispatchKey(index, currentOnNumberClick, currentOnLeftKeyClick, currentOnRightKeyClick)
                        true
                    }
                },
            )
        }
        },
    )
}

/**
 * The holder is created once with the first target, and the effect restarts whenever target
 * changes. The first run only marks the holder initialized, so the initial key appears without
 * animating. A new key is set before fading in. A removed key stays drawable while it fades out
 * and is cleared afterward. finally resets disappearing even if a newer target cancels the fade,
 * in which case the new run sets the key itself.
 */
@Composable
private fun rememberSideKey(target: NumericKeyboardSideKey?): SideKeyHolder {
    return remember { SideKeyHolder(target) }.also { holder ->
        LaunchedEffect(target) {
            if (!holder.initialized) {
                holder.initialized = true
                return@LaunchedEffect
            }
            if (target != null) {
                holder.disappearing = false
                holder.key = target
                holder.alpha.animateTo(1f, SideKeySpring)
            } else {
                holder.disappearing = true
                try {
                    holder.alpha.animateTo(0f, SideKeySpring)
                    holder.key = null
                } finally {
                    holder.disappearing = false
                }
            }
        }
    }
}

/**
 * Maps a slot index to its callback: index 9 calls onLeft, index 11 calls onRight, and any other
 * index sends its KeyboardNumbers entry, so index 3 sends 4 and index 10 sends 0.
 */
internal fun dispatchKey(
    index: Int,
    onNumber: (Int) -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
) {
    when (index) {
        SIDE_LEFT_INDEX -> onLeft()
        SIDE_RIGHT_INDEX -> onRight()
        else -> onNumber(KeyboardNumbers[index])
    }
}

/**
 * In Ripple mode the key's previous showJob is cancelled first, so press and release animations of
 * the same key never run together. Both child animations live under one job so a single cancel
 * stops them both. In Light mode the launches are not tracked; a later animateTo on the same
 * Animatable cancels the one already running.
 */
internal fun pressKey(
    key: NumericKeyDotState,
    scope: CoroutineScope,
    effect: NumericKeyboardPressEffect,
    maxAlpha: Float,
    keyDp: Float,
) {
    if (effect == NumericKeyboardPressEffect.Ripple) {
        key.showJob?.cancel()
        key.showJob = scope.launch {
            launch { key.showAnimate() }
            launch { key.fadeTo(maxAlpha) }
        }
    } else {
        scope.launch { key.press.animateTo(1f, pressSpring(keyDp, keyDp, true)) }
        scope.launch { key.light.animate(true) }
    }
}

internal fun releaseKey(
    key: NumericKeyDotState,
    scope: CoroutineScope,
    effect: NumericKeyboardPressEffect,
    maxAlpha: Float,
    keyDp: Float,
) {
    // The release animation, the alpha fade and light-off run as children of one new showJob,
    // which replaces and cancels the press job.
    if (effect == NumericKeyboardPressEffect.Ripple) {
        key.showJob?.cancel()
        key.showJob = scope.launch {
            launch { key.releaseAnimate() }
            launch { key.fadeTo(maxAlpha) }
            launch { key.light.animate(false) }
        }
    } else {
        scope.launch { key.press.animateTo(0f, pressSpring(keyDp, keyDp, false)) }
        scope.launch { key.light.animate(false) }
    }
}

// Ripple steps of one key: on press the circle grows and fades in; on release it shows again,
// spreads to FADE_END_SCALE with the blur ring running out, then fades.
private suspend fun NumericKeyDotState.showAnimate() = animateKeyPressScale(this)

private suspend fun NumericKeyDotState.fadeTo(maxAlpha: Float) = animateKeyPressAlpha(this, maxAlpha)

/**
 * The blur is snapped back to 0 so every release replays it from the start. The blur runs in
 * parallel with the normal circle, which spreads and then fades. coroutineScope returns only after
 * both finish, which is about 400 ms.
 */
private suspend fun NumericKeyDotState.releaseAnimate() = coroutineScope {
    launch {
        blurProgress.snapTo(0f)
        blurProgress.animateTo(1f, tween(BLUR_DURATION_MS, 0, FadeEase))
    }
    normalScale.animateTo(FADE_END_SCALE, tween(FADE_DURATION_MS, 0, FadeEase))
    normalAlpha.animateTo(0f, tween(FADE_DURATION_MS, 0, FadeEase))
}

/**
 * Interpolates between 1 and the Material press target scale by press.value. With a target of 0.9
 * and a press value of 0.5 this gives 0.95. The key size goes back to dp because pressTargetScale
 * takes dp.
 */
private fun DrawScope.keyScale(key: NumericKeyDotState, keyPx: Float): Float {
    val keyDp = keyPx / density
    return (COUIMaterialEffect.pressTargetScale(keyDp, keyDp) - 1f) * key.press.value + 1f
}

private fun DrawScope.drawPressCircle(
    key: NumericKeyDotState,
    center: Offset,
    radius: Float,
    colors: NumericKeyboardColors,
) {
    // The pressed circle is drawn only while its alpha is positive.
    val normalAlpha = key.normalAlpha.value
    if (normalAlpha > 0f) {
        drawCircle(
            color = colors.pressedColor,
            radius = NORMAL_CIRCLE_FRACTION * radius * key.normalScale.value,
            center = center,
            alpha = normalAlpha.coerceIn(0f, 1f),
        )
    }

    val progress = key.blurProgress.value
    // A progress of 1 or more means the blur ring has finished, so nothing more is drawn.
    if (progress >= 1f) return

    // The alpha rises and falls like a triangle, peaking at circleMaxAlpha at progress 0.5. With a
    // maximum of 0.2, progress 0.25 and 0.75 both give 0.1.
    val blurAlpha = if (progress < 0.5f) {
        colors.circleMaxAlpha * (2f * progress)
    } else {
        colors.circleMaxAlpha * (2f * (1f - progress))
    }
    if (blurAlpha > 0f) {
        // The ring grows from one key radius to two. With a 40px radius it reaches 60px at
        // progress 0.5.
        val spread = radius * (progress + 1f)
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = *BlurCircleStops,
                center = center,
                radius = spread,
            ),
            radius = spread,
            center = center,
            alpha = blurAlpha.coerceIn(0f, 1f),
            colorFilter = ColorFilter.tint(colors.pressedColor),
        )
    }
}

private fun DrawScope.drawSideKey(
    side: SideKeyHolder,
    painter: Painter?,
    center: Offset,
    radius: Float,
    keyScale: Float,
    enterAlpha: Float,
    colors: NumericKeyboardColors,
    textMeasurer: TextMeasurer,
) {
    val spec = side.key ?: return
    // The holder's fade alpha is multiplied by the key's enter alpha, so 0.5 and 0.8 give 0.4.
    // When the result is zero, nothing is drawn.
    val alpha = (side.alpha.value * enterAlpha).coerceIn(0f, 1f)
    if (alpha <= 0f) return

    if (colors.sideBackgroundColor.alpha > 0f) {
        drawCircle(
            color = colors.sideBackgroundColor,
            radius = radius * keyScale,
            center = center,
            alpha = alpha,
        )
    }
    // An icon takes precedence over text: if a painter exists, the text is never drawn. The icon
    // keeps its intrinsic size, scaled by the press scale.
    if (painter != null) {
        val intrinsic = painter.intrinsicSize
        val width = intrinsic.width * keyScale
        val height = intrinsic.height * keyScale
        translate(left = center.x - width / 2f, top = center.y - height / 2f) {
            val tint = if (spec.tintIcon) ColorFilter.tint(colors.numberColor) else null
            with(painter) {
                draw(
                    size = Size(width, height),
                    alpha = alpha,
                    colorFilter = tint,
                )
            }
        }
        return
    }

    val text = spec.text
    if (text.isNullOrEmpty()) return
    // Color.Unspecified means the key sets no text colour of its own, so wordTextColor is used
    // instead.
    val textColor = if (spec.textColor != Color.Unspecified) spec.textColor else colors.wordTextColor
    // Unlike the digits, side text is styled and measured on every frame and relies on the
    // TextMeasurer cache.
    val style = TextStyle(
        color = textColor,
        fontSize = spec.textSize.toPx().toSp(),
        fontWeight = FontWeight.Bold,
    )
    val layout = textMeasurer.measure(text = text, style = style)
    // Side text scales around the key centre, while digits scale around their baseline.
    withTransform({
        scale(scaleX = keyScale, scaleY = keyScale, pivot = center)
    }) {
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(
                x = center.x - layout.size.width / 2f,
                y = center.y - layout.size.height / 2f,
            ),
            alpha = alpha,
        )
    }
}
