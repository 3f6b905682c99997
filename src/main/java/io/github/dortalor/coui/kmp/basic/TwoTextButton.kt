/*
 * Draws a button whose label cross-fades between two texts stacked in one centred Box, each faded
 * by its own alpha lambda. The lambdas are read only inside the graphicsLayer and semantics
 * blocks, not during composition, so driving them from animated state changes opacity and the
 * spoken label without rebuilding the texts.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 两个文本切换的 Button
 * 通过 startTextAlpha 和 nextTextAlpha 来控制两个文本的切换过程。
 * 比如根据 progress 进行插值 支持浮点数插值，给两个animateFloatAsState 实现滑块吸附的简单切换
 *
 * @param modifier 修饰符
 * @param enabled 是否启用按钮
 * @param startText 第一个按钮文本
 * @param nextText 第二个按钮文本
 * @param startTextAlpha 第一个文本显示透明度
 * @param nextTextAlpha 第二个文本显示透明度
 * @param cornerRadius 按钮圆角大小
 * @param minWidth 最小宽度
 * @param minHeight 最小高度
 * @param colors 按钮颜色
 * @param textStyle 按钮文本样式
 * @param onClick 点击事件回调
 */
@Composable
public fun TwoTextButton(
    startText: String,
    nextText: String,
    startTextAlpha: () -> Float,
    nextTextAlpha: () -> Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    cornerRadius: Dp = ButtonDefaults.cornerRadius,
    minWidth: Dp = ButtonDefaults.minWidth,
    minHeight: Dp = ButtonDefaults.minHeight,
    colors: ButtonColors = ButtonDefaults.buttonColorsPrimary(),
    insideMargin: PaddingValues = ButtonDefaults.insideMargin,
    textStyle: TextStyle = COUITheme.textStyles.buttonL,
    material: ButtonMaterial? = ButtonMaterial.Auto,
    materialBackdrop: Boolean = true,
) {
    // A null material is passed on as ButtonMaterial.None, whereas leaving the argument out gives
    // Auto.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        pressScaleEnabled = pressScaleEnabled,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        colors = colors,
        insideMargin = insideMargin,
        material = material ?: ButtonMaterial.None,
        materialBackdrop = materialBackdrop
    ) {
        // One resolved style is shared so both labels are measured and drawn alike.
        val labelStyle = buttonLabelStyle(textStyle)
        Box(
            modifier = Modifier.clearAndSetSemantics {
                // Screen readers hear only the more opaque text, with ties going to startText:
                // alphas 0.4/0.6 give nextText, and 0.5/0.5 give startText. The raw, unclamped
                // values are compared here.
                contentDescription = if (startTextAlpha() >= nextTextAlpha()) startText else nextText
            },
            contentAlignment = Alignment.Center
        ) {
            // Both texts always stay laid out, so the Box takes the larger size of the two and the
            // button does not resize mid-switch.
            Text(
                text = startText,
                modifier = Modifier.graphicsLayer {
                    // The alpha is clamped so an overshooting animation stays valid: 1.1 draws as
                    // 1 and -0.2 as 0.
                    alpha = startTextAlpha()
                            .coerceIn(0f, 1f)
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = labelStyle,
            )
            // This text is drawn after startText, so it sits on top.
            Text(
                text = nextText,
                modifier = Modifier.graphicsLayer {
                    alpha = nextTextAlpha()
                            .coerceIn(0f, 1f)
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = labelStyle,
            )
        }
    }
}
