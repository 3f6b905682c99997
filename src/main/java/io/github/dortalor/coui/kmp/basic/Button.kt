/*
 * Provides buttons that all render through CouiButton. Button turns the ButtonMaterial choice into
 * a nullable material type and passes everything on to CouiButton. CouiButton shares one
 * interaction source between touch motion, focus stroke, clickable and its press and hover state
 * layers, then stacks a squircle surface, an optional backdrop, the state-layer drawing and the
 * material effect around a centred Row. TextButton and DescTextButton turn TextButtonColors into
 * ButtonColors and supply Text content whose size is capped by buttonLabelStyle.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.effect.couiFocusStroke
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIFontScale
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.StateLayerAnimator

/**
 * Passed as minProgress to the press tint's fadeOut when the press ends; how it shapes the fade is
 * up to StateLayerAnimator.
 */
private const val PressedTintMinVisibleProgress = 0.7f

// 字体缩放达到该值时，双行按钮的最小高度按同一比例放大。
private const val DescG2FontScale = 1.15f

/**
 * 通用按钮，内容放在水平、垂直都居中的 Row 中。
 * minWidth / minHeight 为按钮的最小尺寸。
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.cornerRadius,
    minWidth: Dp = ButtonDefaults.minWidth,
    minHeight: Dp = ButtonDefaults.minHeight,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    insideMargin: PaddingValues = ButtonDefaults.insideMargin,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // The material type is worked out here, in composition, so that ButtonMaterial.Auto follows
    // the current theme and the current LocalCOUIMaterialEffectEnabled value.
    CouiButton(
        onClick = onClick,
        colors = colors,
        materialType = material.toContentType(colors),
        modifier = modifier,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        insideMargin = insideMargin,
        backdropEnabled = materialBackdrop,
        interactionSource = interactionSource,
        indication = indication,
        content = content,
    )
}

/**
 * Button 的实现：materialType 为 null 时不启用材质效果，
 * 此时按下 / 悬停状态以叠加色层表现。
 */
@Composable
internal fun CouiButton(
    onClick: () -> Unit,
    colors: ButtonColors,
    materialType: ContentButtonMaterialType?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.cornerRadius,
    minWidth: Dp = ButtonDefaults.minWidth,
    minHeight: Dp = ButtonDefaults.minHeight,
    insideMargin: PaddingValues = ButtonDefaults.insideMargin,
    backdropEnabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // A source is remembered here when the caller passes none. The same source then feeds the
    // pressed and hovered collectors, couiTouchMotion, couiFocusStroke and clickable, so they all
    // react to the same interactions.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    // The min size comes before the padding, so insideMargin counts toward the minimum rather than
    // adding to it. The Box passes its own minimum down through propagateMinConstraints.
    val rowModifier = remember(minWidth, minHeight, insideMargin) {
        Modifier
            .defaultMinSize(
                minWidth = minWidth,
                minHeight = minHeight,
            )
            .padding(insideMargin)
    }
    val containerColor = if (enabled) colors.color else colors.disabledColor
    val contentColor = if (enabled) colors.contentColor else colors.disabledContentColor
    // Remembered with no keys, so shader support is checked once for the lifetime of this
    // composition.
    val shadersSupported = remember { isRuntimeShaderSupported() }
    // Both a material type and runtime shaders are needed. When this is false, an enabled button
    // shows presses with the press tint layer instead.
    val materialActive = materialType != null && shadersSupported
    val touchMotionState = remember { TouchMotionState() }
    val pressed by source.collectIsPressedAsState()
    // A press counts if either the touch-motion state reports a touch or the interaction source
    // reports a press.
    val tintPressed = touchMotionState.touching || pressed
    val pressTintEnabled = enabled && !materialActive
    val pressTintLayer = remember { StateLayerAnimator() }
    // The effect restarts, cancelling any running animation, whenever either key changes. Disabled
    // or material-active buttons jump to 0 at once. A press animates to 1, and a release fades out
    // with the minimum-progress setting.
    LaunchedEffect(pressTintEnabled, tintPressed) {
        when {
            !pressTintEnabled -> pressTintLayer.snapTo(0f)
            tintPressed -> pressTintLayer.animateTo(1f)
            else -> pressTintLayer.fadeOut(minProgress = PressedTintMinVisibleProgress)
        }
    }
    val hoverLayer = remember { StateLayerAnimator() }
    val hovered by source.collectIsHoveredAsState()
    // A disabled button snaps the hover layer to 0, so no highlight stays behind after the button
    // is disabled while hovered.
    LaunchedEffect(enabled, hovered) {
        if (enabled) hoverLayer.animateTo(if (hovered) 1f else 0f) else hoverLayer.snapTo(0f)
    }
    val uiColorScheme = COUITheme.colorScheme
    val isDark = uiColorScheme.isDark()
    val press = uiColorScheme.press
    val hover = uiColorScheme.hover
    // Keyed only on the two colours, because both animators are remembered objects that stay the
    // same. Their values are read inside the draw lambda at draw time. Hover is drawn first and
    // press on top of it, and each alpha is clamped to 0..1.
    val stateLayerModifier = remember(press, hover) {
        Modifier.drawBehind {
            val hoverLayerStrength = hoverLayer.value
            if (hoverLayerStrength > 0f) {
                drawRect(hover, alpha = hoverLayerStrength.coerceIn(0f, 1f))
            }
            val pressTintStrength = pressTintLayer.value
            if (pressTintStrength > 0f) {
                drawRect(press, alpha = pressTintStrength.coerceIn(0f, 1f))
            }
        }
    }

    // An unspecified cornerRadius gives a capsule, using the full radius with the capsule weight.
    // Any other value uses that radius with the Large weight. This shape is used for the focus
    // stroke and the backdrop.
    val rShape = remember(cornerRadius) {
        if (cornerRadius == Dp.Unspecified)
            SquircleShape(cornerRadius = COUIRoundCorner.full, weight = COUIRoundCorner.capsuleWeight)
        else
            SquircleShape(cornerRadius = cornerRadius, weight = COUIRoundCorner.Large.weight)
    }
    val backdropProvider = LocalMaterialBackdrop.current
    // Non-null only when shaders and a material type are both available, materialBackdrop is on,
    // and a backdrop provider exists. The spec then depends on dark mode, enabled and the enabled
    // container colour.
    val backdropSpec = if (materialActive && backdropEnabled && backdropProvider != null) {
        materialType?.backdropSpec(isDark, enabled, colors.color)
    } else {
        null
    }
    // Rebuilt only when the provider, spec or shape changes. With no spec the chain gets an empty
    // Modifier.
    val backdropModifier = if (backdropProvider != null && backdropSpec != null) {
        remember(backdropProvider, backdropSpec, rShape) {
            backdropProvider.materialBackdrop(spec = backdropSpec, shape = rShape)
        }
    } else {
        Modifier
    }
    // 有 backdrop 时不再填充容器色。
    val effectiveContainerColor = if (backdropSpec != null) Color.Transparent else containerColor
    // Repeats rShape's corner choice. The fill is transparent whenever a backdrop spec exists, so
    // the backdrop is not covered.
    val surfaceModifier = if (cornerRadius == Dp.Unspecified) {
        Modifier.squircleSurface(
            color = effectiveContainerColor,
            cornerRadius = COUIRoundCorner.full,
            weight = COUIRoundCorner.capsuleWeight
        )
    } else {
        Modifier.squircleSurface(
            color = effectiveContainerColor,
            cornerRadius = cornerRadius,
            weight = COUIRoundCorner.Large.weight
        )
    }

    // Content inside the button reads LocalContentColor as set here, which is the disabled content
    // colour when enabled is false.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // This depends only on materialType, not on materialActive. So a non-null type adds
        // contentButtonMaterial even when runtime shaders are unsupported.
        val materialModifier = when (materialType) {
            null -> Modifier
            else -> with(COUIMaterialEffect) { Modifier.contentButtonMaterial(
                type = materialType,
                enabled = enabled,
                cornerRadius = cornerRadius,
            ) }
        }

        // The caller's modifier is outermost and clickable is innermost. Because the surface and
        // backdrop come earlier in the chain, the state layers draw over them but under the Row
        // content.
        Box(
            modifier = modifier
                .semantics { this.role = Role.Button }
                .couiTouchMotion(
                    interactionSource = source,
                    enabled = enabled,
                    pressScaleEnabled = pressScaleEnabled,
                    state = touchMotionState
                )
                .couiFocusStroke(
                    interactionSource = source,
                    shape = rShape,
                    enabled = enabled
                )
                .then(surfaceModifier)
                .then(backdropModifier)
                .then(stateLayerModifier)
                .then(materialModifier)
                .clickable(
                    interactionSource = source,
                    indication = indication,
                    enabled = enabled,
                    onClick = onClick
                ),
            propagateMinConstraints = true,
        ) {
            // The Row centres its content both ways. Its minimum size comes from rowModifier and
            // from the Box's propagated constraints.
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/** 单行文字按钮，文字颜色映射为按钮的内容色。 */
@Composable
fun TextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.cornerRadius,
    minWidth: Dp = ButtonDefaults.minWidth,
    minHeight: Dp = ButtonDefaults.minHeight,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
    insideMargin: PaddingValues = ButtonDefaults.insideMargin,
    textStyle: TextStyle = COUITheme.textStyles.buttonL,
    maxLines: Int = 1,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
) {
    // textColor and disabledTextColor become the content colours. The mapping is redone only when
    // colors changes.
    val buttonColors = remember(colors) {
        ButtonColors(
            color = colors.color,
            disabledColor = colors.disabledColor,
            contentColor = colors.textColor,
            disabledContentColor = colors.disabledTextColor,
        )
    }
    Button(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        insideMargin = insideMargin,
        colors = buttonColors,
        material = material,
        materialBackdrop = materialBackdrop,
        interactionSource = interactionSource,
        indication = indication,
    ) {
        // The label uses buttonLabelStyle's default level, 4.
        Text(
            text = text,
            style = buttonLabelStyle(textStyle),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * 两行按钮变种：`text`（主）+ `descText`（小副标）。
 * 最小宽度默认为 [ButtonDefaults.minWidthDesc]，字体缩放较大时最小高度随之放大，且支持 `insideMargin` 自定义内边距。
 */
@Composable
fun DescTextButton(
    text: String,
    descText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.cornerRadius,
    minWidth: Dp = ButtonDefaults.minWidthDesc,
    minHeight: Dp = ButtonDefaults.minHeight,
    colors: TextButtonColors = ButtonDefaults.textButtonColors(),
    insideMargin: PaddingValues = ButtonDefaults.insideMarginDesc,
    material: ButtonMaterial = ButtonMaterial.Auto,
    materialBackdrop: Boolean = LocalCOUIMaterialEffectEnabled.current,
    interactionSource: MutableInteractionSource? = null,
) {
    val buttonColors = remember(colors) {
        ButtonColors(
            color = colors.color,
            disabledColor = colors.disabledColor,
            contentColor = colors.textColor,
            disabledContentColor = colors.disabledTextColor,
        )
    }
    // Both lines use level 2 when capping font scale. How the level limits the scale is decided by
    // COUIFontScale.suitableFontScale.
    val mainTextStyle = buttonLabelStyle(ButtonDefaults.textStyleDesc(), level = 2)
    val descTextStyle = buttonLabelStyle(ButtonDefaults.textStyleDescSub(), level = 2)
    // This is a step, not a gradual change. For example, with a 40dp minHeight, a fontScale of
    // 1.14 keeps 40dp, while 1.15 or any larger scale gives 46dp.
    val adaptedMinHeight = if (LocalDensity.current.fontScale < DescG2FontScale) {
        minHeight
    } else {
        minHeight * DescG2FontScale
    }
    Button(
        modifier = modifier,
        onClick = onClick,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = adaptedMinHeight,
        insideMargin = insideMargin,
        colors = buttonColors,
        material = material,
        materialBackdrop = materialBackdrop,
        interactionSource = interactionSource,
    ) {
        // Each line is limited to one line and ellipsized on its own, so a long descText never
        // pushes the main text onto a second line.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = text,
                style = mainTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = descText,
                style = descTextStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Composable because Auto reads theme locals. The explicit variants map one-to-one, and None gives
 * null, which turns off the material effect and falls back to the tint layer.
 */
@Composable
private fun ButtonMaterial.toContentType(colors: ButtonColors): ContentButtonMaterialType? = when (this) {
    ButtonMaterial.None -> null
    ButtonMaterial.Primary -> ContentButtonMaterialType.Primary
    ButtonMaterial.Secondary -> ContentButtonMaterialType.Secondary
    ButtonMaterial.Transparent -> ContentButtonMaterialType.Transparent
    ButtonMaterial.Auto -> {
        val colorScheme = COUITheme.colorScheme
        // Colours are compared for exact equality. A container equal to colorScheme.primary
        // becomes Primary, while one with alpha 0 or a disabled effect flag gives null.
        if (LocalCOUIMaterialEffectEnabled.current && colors.color.alpha != 0f) {
            when (colors.color) {
                colorScheme.primary -> ContentButtonMaterialType.Primary
                colorScheme.transparentButton -> ContentButtonMaterialType.Transparent
                else -> ContentButtonMaterialType.Secondary
            }
        } else {
            null
        }
    }
}

/** 按 [COUIFontScale.suitableFontScale] 限制字体缩放后，换算 sp 字号与行高。 */
@Composable
fun buttonLabelStyle(
    style: TextStyle,
    level: Int = 4,
): TextStyle {
    // Since sp sizes are multiplied by the system fontScale, scaling them by suit / scale makes
    // the rendered size match base × suit. For example, with scale 1.5 and suit 1.3, 16sp becomes
    // about 13.87sp, which renders like 16 × 1.3.
    val density = LocalDensity.current
    val scale = density.fontScale
    // A non-positive scale returns the style unchanged, which also avoids dividing by zero below.
    if (scale <= 0f) return style
    val suit = COUIFontScale.suitableFontScale(scale, level)
    val factor = suit / scale
    // When no cap applies, the same style instance is returned without a copy.
    if (factor == 1f) return style
    // Only sp values are rescaled. Em or unspecified sizes and line heights pass through
    // unchanged.
    val newFontSize = if (style.fontSize.isSp) style.fontSize * factor else style.fontSize
    val newLineHeight = if (style.lineHeight.isSp) style.lineHeight * factor else style.lineHeight
    return style.copy(fontSize = newFontSize, lineHeight = newLineHeight)
}
