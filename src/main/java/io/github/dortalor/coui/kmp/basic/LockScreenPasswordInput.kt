/*
 * Renders a one-line password row: a pill-shaped text field at the start, a round "next" button at
 * the end, and a fading error line underneath. The caller owns `value`. Edits go through
 * `handleValueChange`, which trims input to the maximum length when counting is on, and a Next
 * click forwards the value only when the minimum length is met. In Desktop mode, press events from
 * the button's interaction source drive three Animatables: button scale, inner light and outer
 * light. The root `drawWithCache` reads them every frame to draw the shrinking button circle, its
 * inner shadow and border, and a light clipped to the field. The error text keeps the last
 * non-empty message so it stays readable while fading out.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.ShadowContext
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect

import kotlinx.coroutines.launch

/**
 * Length limits apply only when `enableInputCount` is true, and the default colors depend on
 * `mode`, so passing a different mode without colors also changes the palette.
 */
@Composable
fun LockScreenPasswordInput(
    value: String,
    onValueChange: (String) -> Unit,
    onNextClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    mode: LockScreenPasswordInputMode = LockScreenPasswordInputMode.Setting,
    enabled: Boolean = true,
    label: String = "",
    errorMessage: String = "",
    showPasswordToggle: Boolean = true,
    enableInputCount: Boolean = false,
    minCount: Int = LockScreenPasswordInputDefaults.minCount,
    maxCount: Int = LockScreenPasswordInputDefaults.maxCount,
    colors: LockScreenPasswordInputColors = LockScreenPasswordInputDefaults.colors(mode),
    keyboardOptions: KeyboardOptions =
        KeyboardOptions(keyboardType =KeyboardType.NumberPassword),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    nextContentDescription: String = "Next",
    nextButtonInteractionSource: MutableInteractionSource? = null
) {
    // Both bounds fall back to the defaults together when either is non-positive or the range is
    // empty. For example, min 6 with max 4, or min 4 with max 4, both yield the default pair; min
    // 4 with max 6 is kept as given.
    val safeMinCount =
        if (maxCount <= 0 || minCount <= 0 || maxCount <= minCount) {
            LockScreenPasswordInputDefaults.minCount
        } else {
            minCount
        }
    val safeMaxCount =
        if (maxCount <= 0 || minCount <= 0 || maxCount <= minCount) {
            LockScreenPasswordInputDefaults.maxCount
        } else {
            maxCount
        }
    // With counting off, every length counts as valid, including an empty value.
    val isCountValid =
        !enableInputCount || value.length >= safeMinCount
    // Lets the remembered lambda below always call the caller's latest callback without being
    // rebuilt each time a new lambda instance is passed.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Keyed on the flag and the limit so a changed limit takes effect. With max 6, pasting
    // "12345678" reports "123456". Only new input is trimmed: a longer `value` already held by the
    // caller stays as it is until the next edit.
    val handleValueChange: (kotlin.String) -> Unit = remember(enableInputCount, safeMaxCount) {
        { newValue ->
            currentOnValueChange(if (enableInputCount) newValue.take(safeMaxCount) else newValue)
        }
    }
    val hasError = errorMessage.isNotEmpty()
    // Starts with whatever `errorMessage` is on first composition, which may be empty.
    var lastNonEmptyError by remember { mutableStateOf(errorMessage) }

    // Updated only for a new non-empty message. Clearing `errorMessage` leaves the old text in
    // place, so the exit fade still shows words rather than an empty line.
    if (hasError && lastNonEmptyError != errorMessage) {
        lastNonEmptyError = errorMessage
    }

    // Only Desktop mode collects press interactions and adds the custom drawing; other modes keep
    // `buttonScale` and the light values at 0.
    val useDesktopStyle = mode == LockScreenPasswordInputMode.Desktop
    val shadowContext = LocalGraphicsContext.current.shadowContext
    val scope = rememberCoroutineScope()
    // Press progress from 0 (rest) to 1 (fully pressed); `toDesktopButtonScale` turns it into the
    // real scale factor.
    val buttonScale = remember { Animatable(0f) }
    // Holds the inner and outer light progress that the press handler animates and the draw block
    // reads.
    val lightEffect = remember { LockLightEffectState() }
    val resolvedNextButtonInteractionSource =
        nextButtonInteractionSource ?: remember { MutableInteractionSource() }
    // The collector below runs for a long time and would otherwise keep seeing the `isCountValid`
    // of the composition that started it.
    val currentIsCountValid by rememberUpdatedState(isCountValid)

    // Restarts when the source or mode changes. Outside Desktop mode the block returns at once and
    // nothing is collected.
    LaunchedEffect(resolvedNextButtonInteractionSource, useDesktopStyle) {
        if (useDesktopStyle) {
            resolvedNextButtonInteractionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> {
                        // Each animation runs in its own coroutine so the collector is never
                        // blocked. A new `animateTo` on the same Animatable cancels the one still
                        // running, so quick press and release pairs reverse smoothly.
                        scope.launch { buttonScale.animateTo(1f) }
                        // The light rises only when the length is valid. Release still animates
                        // both lights to 0, which is harmless when they never rose.
                        if (currentIsCountValid) {
                            scope.launch { lightEffect.inner.animateTo(1f) }
                            scope.launch { lightEffect.outer.animateTo(1f) }
                        }
                    }
                    is PressInteraction.Release, is PressInteraction.Cancel -> {
                        scope.launch { buttonScale.animateTo(0f) }
                        scope.launch { lightEffect.inner.animateTo(0f) }
                        scope.launch { lightEffect.outer.animateTo(0f) }
                    }
                }
            }
        }
    }

    // Geometry is built once per size or layout direction in the cache block. Only the Animatable
    // reads sit inside `onDrawWithContent`, so each frame redraws without rebuilding paths.
    val desktopRootModifier =
        if (useDesktopStyle) {
            Modifier.drawWithCache {
                // The button is a square whose side equals the row height.
                val buttonSize = LockScreenPasswordInputDefaults.height.toPx()
                // Records the button's inner shadow once at full button size with the oval at the
                // origin; the draw step below moves it with an offset and shrinks it with the
                // press scale.
                val innerShadowLayers =
                    recordLockInnerShadow(
                        size = Size(buttonSize, buttonSize),
                        shadowContext = shadowContext
                    ) { drawSize ->
                        Path()
                            .apply {
                                addOval(Rect(offset = Offset.Zero, size = drawSize))
                            }
                    }
                val fieldRadius = size.height / 2f
                // Same arithmetic as the MeasurePolicy, but in floats where the layout uses
                // rounded pixels.
                val fieldWidth = size.width - buttonSize - LockScreenPasswordInputDefaults.buttonMargin.toPx()
                // Mirrors the Layout's `placeRelative`, which puts the button on the left in RTL.
                val isRtl = layoutDirection == LayoutDirection.Rtl
                val buttonCenterX =
                    if (isRtl) {
                        buttonSize / 2f
                    } else {
                        size.width - buttonSize / 2f
                    }
                val center = Offset(x = buttonCenterX, y = size.height / 2f)
                // Equals the distance from the button's center to the field's center, so the light
                // circle reaches the middle of the field. For example, width 300, button 48 and
                // margin 8 give fieldWidth 244 and a radius of 300 − 122 − 24 = 154; the button
                // center is at 276 and the field center at 122.
                val lightRadius = size.width - fieldWidth / 2f - buttonSize / 2f
                val fieldRect =
                    Rect(
                        left = if (isRtl) size.width - fieldWidth else 0f,
                        top = 0f,
                        right =
                            if (isRtl) {
                                size.width
                            } else {
                                fieldWidth
                            },
                        bottom = size.height
                    )
                val clipPath =
                    Path().apply {
                        addRoundRect(
                            RoundRect(
                                rect = fieldRect,
                                cornerRadius = CornerRadius(fieldRadius, fieldRadius)
                            )
                        )
                    }
                val creatorPath =
                    Path().apply {
                        addOval(Rect(center = center, radius = lightRadius))
                    }
                // Intersecting the light circle with the field's pill keeps the light inside the
                // field outline.
                val lightBorderPath =
                    Path().apply {
                        op(creatorPath, clipPath, PathOperation.Intersect)
                    }

                onDrawWithContent {
                    // Content goes first so the circle, shadow and light are painted over the
                    // field and button.
                    drawContent()
                    val scale = buttonScale.value.toDesktopButtonScale()
                    // The drawn circle follows the same scale as the button's `graphicsLayer`. At
                    // scale s its radius is buttonSize / 2 · s around the fixed center.
                    val builtinCircleRadius =
                        buttonSize / 2f * scale
                    val circlePath =
                        Path().apply {
                            addOval(
                                Rect(
                                    center = center,
                                    radius = builtinCircleRadius
                                )
                            )
                        }
                    // The top-left corner of the scaled circle's bounding box, where the shadow
                    // recorded at the origin is placed.
                    val innerShadowOffset = Offset(
                        x = center.x - builtinCircleRadius,
                        y = center.y - builtinCircleRadius
                    )

                    drawLockInnerShadow(innerShadowLayers, circlePath, innerShadowOffset, scale)
                    drawLockInnerBorder(circlePath)

                    // Drawing is skipped once the inner progress reaches 0; the outer value alone
                    // does not trigger it.
                    if (lightEffect.inner.value > 0f) {
                        drawLockLightEffect(
                            center,
                            lightBorderPath,
                            lightRadius,
                            buttonSize / 2f,
                            scale,
                            lightEffect.inner.value,
                            lightEffect.outer.value
                        )
                    }
                }
            }
        } else {
            Modifier
        }

    Column(modifier = modifier) {
        Layout(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(desktopRootModifier),
            // Field fills the row start, the round next button sits at the end
            measurePolicy = remember {
                // Relies on content order: index 0 is the field and index 1 is the button, both
                // measured with fixed sizes. The row is as wide as `maxWidth` and as tall as the
                // button. On a row narrower than button plus margin, the field width is clamped to
                // 0.
                MeasurePolicy { measurables, constraints ->
                    val buttonSize = LockScreenPasswordInputDefaults.height.roundToPx()
                    val fieldWidth =
                        (constraints.maxWidth - buttonSize - LockScreenPasswordInputDefaults.buttonMargin.roundToPx())
                            .coerceAtLeast(0)
                    val fieldPlaceable = measurables[0].measure(Constraints.fixed(fieldWidth, buttonSize))
                    val buttonPlaceable = measurables[1].measure(Constraints.fixed(buttonSize, buttonSize))
                    layout(constraints.maxWidth, buttonSize) {
                        fieldPlaceable.placeRelative(0, 0)
                        // `placeRelative` mirrors both x positions in RTL, so the field moves to
                        // the end and the button to the start.
                        buttonPlaceable.placeRelative(constraints.maxWidth - buttonSize, 0)
                    }
                }
            },
            content = {
                PasswordField(
                    value = value,
                    onValueChange = handleValueChange,
                    desktop = useDesktopStyle,
                    enabled = enabled,
                    label = label,
                    hasError = hasError,
                    showPasswordToggle = showPasswordToggle,
                    colors = colors,
                    shadowContext = shadowContext,
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions
                )

                NextButton(
                    isCountValid = isCountValid,
                    desktop = useDesktopStyle,
                    colors = colors,
                    interactionSource = resolvedNextButtonInteractionSource,
                    contentDescription = nextContentDescription,
                    scale = { buttonScale.value.toDesktopButtonScale() },
                    onClick = {
                        if (isCountValid) {
                            // Sends the `value` from the latest composition. The button still
                            // takes presses when the length is too short; only this call is
                            // skipped.
                            onNextClick(value)
                        }
                    }
                )
            }
        )

        // Visibility follows `hasError`, while the text comes from `lastNonEmptyError`, which
        // outlives the message during the exit fade.
        AnimatedVisibility(
            visible = hasError,
            enter = fadeIn(animationSpec = tween(durationMillis = ERROR_APPEAR_MS, easing = PwdEase)),
            exit = fadeOut(animationSpec = tween(durationMillis = ERROR_DISAPPEAR_MS, easing = PwdEase))
        ) {
            Text(
                text = lastNonEmptyError,
                color = colors.errorColor,
                fontSize = LockScreenPasswordInputDefaults.errorFontSize,
                modifier =
                    Modifier.padding(
                        start = LockScreenPasswordInputDefaults.errorPaddingHorizontal,
                        end = LockScreenPasswordInputDefaults.errorPaddingHorizontal,
                        top = LockScreenPasswordInputDefaults.errorPaddingTop
                    )
            )
        }
    }
}

/**
 * Draws the pill background in `fieldColor` and hosts the shared `TextField` with no mode styling.
 * In Desktop mode it adds an inner border and inner shadow painted before the content, so the
 * typed text and toggle sit on top of them.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    desktop: Boolean,
    enabled: Boolean,
    label: String,
    hasError: Boolean,
    showPasswordToggle: Boolean,
    colors: LockScreenPasswordInputColors,
    shadowContext: ShadowContext,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions
) {
    // Clipping before the background keeps the fill inside the pill.
    val fieldMod =
        Modifier
            .clip(CircleShape)
            .background(color = colors.fieldColor)
            .then(
                if (desktop) {
                    Modifier.drawWithCache {
                        val shape =
                            Path().apply {
                                addRoundRect(RoundRect(Rect(offset = Offset.Zero, size = size), CornerRadius(size.height / 2f)))
                            }
                        val fieldInnerShadowLayers =
                            recordLockInnerShadow(
                                size = size,
                                shadowContext = shadowContext
                            ) { Path().apply { addRoundRect(RoundRect(Rect(Offset.Zero, it), CornerRadius(it.height / 2f))) } }
                        onDrawWithContent {
                            drawLockInnerBorder(shape)
                            drawLockInnerShadow(fieldInnerShadowLayers, shape, Offset.Zero)
                            drawContent()
                        }
                    }
                } else {
                    Modifier
                }
            )

    // The end padding shrinks by `EyeMarginEnd` when the toggle is shown, which moves the eye icon
    // closer to the field's end.
    Box(
        modifier =
            fieldMod
                .padding(
                    start = LockScreenPasswordInputDefaults.fieldPadding,
                    end = LockScreenPasswordInputDefaults.fieldPadding -
                        if (showPasswordToggle) EyeMarginEnd else 0.dp
                ),
        contentAlignment = Alignment.CenterStart
    ) {
        // Sets the password toggle size that `TextField` reads for this field.
        CompositionLocalProvider(LocalTextFieldPasswordToggleSize provides EyeSize) {
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                mode = TextFieldMode.None,
                enabled = enabled,
                label = label,
                isError = hasError,
                showPasswordToggle = showPasswordToggle,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = true,
                contentPadding = DpSize(0.dp, LockScreenPasswordInputDefaults.fieldPaddingVertical),
                colors =
                    TextFieldDefaults.textFieldColors(
                        labelColor = colors.hintColor,
                        iconColor = colors.eyeColor
                    ),
                textStyle =
                    TextFieldDefaults.textStyle(TextFieldMode.None).merge(
                        TextStyle(color = colors.textColor)
                    ),
            )
        }
    }
}

/**
 * Reads the press scale through a lambda inside `graphicsLayer`, so the animation only touches the
 * draw layer and never recomposes the button. The built-in indication is disabled; in Desktop mode
 * the pressed look comes from the parent's drawing instead. The icon tint signals whether the
 * length is valid.
 */
@Composable
private fun NextButton(
    isCountValid: Boolean,
    desktop: Boolean,
    colors: LockScreenPasswordInputColors,
    interactionSource: MutableInteractionSource,
    contentDescription: String,
    scale: () -> Float,
    onClick: () -> Unit
) {
    Box(
        modifier =
            Modifier
                .size(LockScreenPasswordInputDefaults.height)
                .graphicsLayer {
                    // Outside Desktop mode the button keeps its full size, even though it shares
                    // the interaction source.
                    val nextButtonScale =
                        if (desktop) {
                            scale()
                        } else {
                            1f
                        }
                    scaleX = nextButtonScale
                    scaleY = nextButtonScale
                }.clip(CircleShape)
                .background(color = colors.buttonColor)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick
                ).semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = nextArrowIcon,
            contentDescription = null,
            tint = if (isCountValid) colors.activeIconColor else colors.iconColor,
            modifier = Modifier.size(LockScreenPasswordInputDefaults.iconSize)
        )
    }
}

/**
 * Maps press progress linearly from 1 at rest to the target scale at full press; at progress 0.5
 * with target t the result is 1 + 0.5 · (t − 1). The target is computed again on every call, with
 * the row height passed as both dimensions.
 */
private fun Float.toDesktopButtonScale(): Float {
    val targetScale = COUIMaterialEffect.pressTargetScale(
        LockScreenPasswordInputDefaults.height.value,
        LockScreenPasswordInputDefaults.height.value
    )

    return 1f + (this * (targetScale - 1f))
}

/**
 * Built lazily, once, on first use; `autoMirror` flips the icon in RTL layouts.
 */
private val nextArrowIcon by lazy {
    ImageVector.Builder(
        name = "LockScreenNext",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true
    ).apply {
        path(
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd
        ) {
            moveTo(13.06f, 19.246f)
            curveTo(12.865f, 19.442f, 12.865f, 19.758f, 13.06f, 19.954f)
            lineTo(13.696f, 20.59f)
            curveTo(13.892f, 20.785f, 14.208f, 20.785f, 14.404f, 20.59f)
            lineTo(14.722f, 20.272f)
            lineTo(22.322f, 12.672f)
            curveTo(22.693f, 12.301f, 22.693f, 11.699f, 22.322f, 11.328f)
            lineTo(14.722f, 3.728f)
            lineTo(14.404f, 3.41f)
            curveTo(14.208f, 3.215f, 13.892f, 3.215f, 13.696f, 3.41f)
            lineTo(13.06f, 4.046f)
            curveTo(12.865f, 4.242f, 12.865f, 4.558f, 13.06f, 4.753f)
            lineTo(13.378f, 5.072f)
            lineTo(19.357f, 11.05f)
            lineTo(2.35f, 11.05f)
            lineTo(1.9f, 11.05f)
            curveTo(1.624f, 11.05f, 1.4f, 11.274f, 1.4f, 11.55f)
            lineTo(1.4f, 12.45f)
            curveTo(1.4f, 12.726f, 1.624f, 12.95f, 1.9f, 12.95f)
            lineTo(2.35f, 12.95f)
            lineTo(19.356f, 12.95f)
            lineTo(13.378f, 18.928f)
            lineTo(13.06f, 19.246f)
            close()
        }
    }.build()
}

internal val DesktopTertiary = Color(0x4DFFFFFF)
/**
 * Size given to the text field's password toggle.
 */
private val EyeSize = 34.dp
/**
 * Amount taken off the field's end padding when the toggle is shown.
 */
private val EyeMarginEnd = 12.dp
/**
 * Easing shared by the error text's fade in and fade out.
 */
private val PwdEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
/**
 * Fade-in and fade-out durations of the error text, in milliseconds.
 */
private const val ERROR_APPEAR_MS = 217
private const val ERROR_DISAPPEAR_MS = 283
