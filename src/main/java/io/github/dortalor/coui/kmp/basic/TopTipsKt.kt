/*
 * Lays out a top tips banner as one horizontal row and works out its corner shape.
 * TopTipsInlineLayout checks which optional parts are present and uses that to pick icon sizes and
 * spacer widths, so each gap depends on what follows it. rememberTopTipsCorner animates a progress
 * value from 0 (single-line) to 1 (multi-line) and interpolates the radius and weight from it,
 * unless a fixed radius is passed in.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

// Inline layout of the top tips: places the start icon, the title and message, the action button
// and the close button in one row. Declared elsewhere in this file:
//   TopTipsParts, TopTipsArrangement, TopTipsDefaults, TopTipsColors,
//   TextToButtonGap, ActionCloseGap, CloseEndMargin,
//   TopTipsIcon, TopTipsTitle, TopTipsMessage, TopTipsActionButton, TopTipsCloseButton

@Composable
internal fun TopTipsInlineLayout(
    parts: TopTipsParts,
    arrangement: TopTipsArrangement,
) {
    val hasTitle = parts.title != null
    // Trailing content means an action or a close callback; it decides whether the text is
    // followed by TextToButtonGap or by the plain horizontal padding.
    val hasTrailing = parts.action != null || parts.onClose != null
    // Only the start side is padded; the end margin comes from whichever spacer the row emits
    // last.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = TopTipsDefaults.horizontalPadding,
                top = 0.dp,
                end = 0.dp,
                bottom = 0.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        parts.startIcon?.let { icon ->
            TopTipsIcon(
                size = if (hasTitle) TopTipsDefaults.titleIconSize else TopTipsDefaults.iconSize,
                content = icon,
            )

            Spacer(modifier = Modifier.width(if (hasTitle) TopTipsDefaults.titleIconSpacing else TopTipsDefaults.iconSpacing))
        }

        // With a title, the larger title icon size and spacing apply, and the title sits above the
        // message in a column.
        if (hasTitle) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = TopTipsDefaults.verticalPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TopTipsTitle(parts = parts)
                TopTipsMessage(parts = parts)
            }
        } else {
            TopTipsMessage(
                parts = parts,
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = TopTipsDefaults.verticalPadding),
            )
        }

        Spacer(modifier = Modifier.width(if (hasTrailing) TextToButtonGap else TopTipsDefaults.horizontalPadding))

        if (parts.action != null) {
            TopTipsActionButton(parts = parts)

            Spacer(
                modifier = Modifier.width(
                    when {
                        parts.onClose != null -> ActionCloseGap
                        !hasTitle && arrangement.singleLineText -> TextToButtonGap
                        else -> TopTipsDefaults.horizontalPadding
                    }
                )
            )
        }

        parts.onClose?.let { onClose ->
            TopTipsCloseButton(
                colors = parts.colors,
                onClick = onClose,
            )
            // Only a message-only tip with a close button falls back to the horizontal padding as
            // its end margin.
            Spacer(modifier = Modifier.width(if (hasTitle || parts.action != null) CloseEndMargin else TopTipsDefaults.horizontalPadding))
        }
    }
}

@Composable
internal fun rememberTopTipsCorner(
    cornerRadius: Dp,
    singleLineText: Boolean
): TopTipsCorner {
    // 1. 定义动画的目标值：0f 代表单行状态，1f 代表多行状态
    val targetProgress = if (singleLineText) 0f else 1f

    // 2. 创建一个 Animatable 来跟踪动画的进度
    val animationProgress = remember { Animatable(targetProgress) }

    // 3. 当目标值改变时，启动动画
    LaunchedEffect(targetProgress) {
        // 只有当前值与目标值不同时才启动动画
        if (animationProgress.value != targetProgress) {
            // The first composition starts at the target, so nothing animates. A later change of
            // singleLineText relaunches the effect and tweens over CornerAnimDurationMillis.
            animationProgress.animateTo(
                targetValue = targetProgress,
                animationSpec = tween(
                    durationMillis = CornerAnimDurationMillis,
                    easing = COUIEaseEasing
                )
            )
        }
    }

    // 4. 根据动画的进度插值计算出最终的圆角和权重
    // 如果外部传入了指定的圆角，则直接使用，不随动画变化
    if (cornerRadius != Dp.Unspecified) {
        // A specified radius is returned with the multi-line weight and ignores the progress,
        // which still animates.
        return TopTipsCorner(
            radius = cornerRadius,
            weight = TopTipsDefaults.weight
        )
    }

    // 动画计算：根据动画进度实时计算圆角和权重
    val progress = animationProgress.value
    // For example, at progress 0.5 the radius is halfway between singleLineCornerRadius and
    // cornerRadius, and the weight is halfway between singleLineWeight and weight.
    return TopTipsCorner(
        radius = lerp(
            TopTipsDefaults.singleLineCornerRadius,
            TopTipsDefaults.cornerRadius,
            progress
        ),
        weight = TopTipsDefaults.singleLineWeight + (TopTipsDefaults.weight - TopTipsDefaults.singleLineWeight) * progress
    )
}
