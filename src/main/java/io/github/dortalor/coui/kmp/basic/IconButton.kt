/*
 * Composable buttons are built on one private container that makes a centered box clickable and
 * draws a material panel and a squircle background. IconButton either returns that container alone
 * or, when redDot is set, wraps it in a custom Layout that places a Badge near its center.
 * ToolbarTextButton puts single-line truncating text inside the same container with pill-shaped
 * corners. Within the container, one interaction source is shared by HoldDownObserver,
 * materialPanel and clickable.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner

/**
 * 图标按钮
 *
 * @param onClick 点击回调
 * @param modifier 要应用的修饰符。
 * @param enabled 控件是否启用
 * @param holdDownState 按住状态
 * @param material 是否使用材质风格
 * @param backgroundColor 按钮的背景颜色。使用 Color.Unspecified 以不提供背景颜色，而是将控件直接显示在surface上。
 * @param cornerRadius 用来使用squircle绘制的的圆角尺寸
 * @param minHeight 最小高度
 * @param minWidth 用于控制按钮最小宽度的参数
 * @param redDot 用于设定是否显示小红点以及红点上的数字。若设置为null则不显示小红点；若设置为0或负数则显示不带数字的小红点；若设置为正数则显示带数字的红点。
 * @param content 按钮上显示的图标或文本
 */
@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    holdDownState: Boolean = false,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    backgroundColor: Color = Color.Unspecified,
    cornerRadius: Dp = IconButtonDefaults.CornerRadius,
    minHeight: Dp = IconButtonDefaults.MinHeight,
    minWidth: Dp = IconButtonDefaults.MinWidth,
    redDot: Int? = null,
    content: @Composable () -> Unit,
) {
    // With no red dot, no Layout wrapper is created, and the caller's modifier goes straight onto
    // the container.
    if (redDot == null) {
        IconButtonContainer(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            holdDownState = holdDownState,
            material = material,
            backgroundColor = backgroundColor,
            cornerRadius = cornerRadius,
            minHeight = minHeight,
            minWidth = minWidth,
            content = content
        )
        return
    }
    // The policy is remembered per redDot value, so it is rebuilt only when the count changes,
    // since the chosen offsets depend on its range.
    val measurePolicy =
        remember(redDot) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints
                ): MeasureResult {
                    // The button is measured with the incoming constraints and alone decides the
                    // layout size, so the badge can extend past the bounds without enlarging the
                    // layout.
                    val iconButtonPlaceable = measurables[0].measure(constraints)
                    // The badge gets unbounded Constraints() so it takes its natural size, and
                    // getOrNull tolerates the Badge emitting no layout node.
                    val badgePlaceable = measurables.getOrNull(1)?.measure(Constraints())
                    val (horizontalOffset, verticalOffset) =
                        when {
                            // Example: 0 or -3 picks the plain-dot offsets, 7 the small-number
                            // ones, 42 the two-digit ones, and 120 the big-number ones; every
                            // numbered case shares one vertical offset.
                            redDot <= 0 -> {
                                IconButtonDefaults.RedDotHorizontalOffset to IconButtonDefaults.RedDotVerticalOffset
                            }

                            redDot < 10 -> {
                                IconButtonDefaults.RedDotWithSmallNumberHorizontalOffset to IconButtonDefaults.RedDotWithNumberVerticalOffset
                            }

                            redDot < 100 -> {
                                IconButtonDefaults.RedDotWithNumberHorizontalOffset to IconButtonDefaults.RedDotWithNumberVerticalOffset
                            }

                            else -> {
                                IconButtonDefaults.RedDotWithBigNumberHorizontalOffset to IconButtonDefaults.RedDotWithNumberVerticalOffset
                            }
                        }
                    // The reported size equals the button's, so the badge never affects the space
                    // taken by neighbours.
                    return layout(iconButtonPlaceable.width, iconButtonPlaceable.height) {
                        iconButtonPlaceable.placeRelative(0, 0)
                        // The badge's right edge is aligned to the center plus half the anchor
                        // plus the horizontal offset, and its top edge to the center minus half
                        // the anchor minus the vertical offset; e.g. width 40px, anchor 20px,
                        // offset 4px, badge 16px gives x = 20 + 10 + 4 - 16 = 18.
                        badgePlaceable?.placeRelative(
                            iconButtonPlaceable.width / 2 + IconButtonDefaults.RedDotAnchorSize.roundToPx() / 2 + horizontalOffset.roundToPx() - badgePlaceable.width,
                            iconButtonPlaceable.height / 2 - IconButtonDefaults.RedDotAnchorSize.roundToPx() / 2 - verticalOffset.roundToPx()
                        )
                    }
                }
            }
        }
    // Children must stay in this order, because the policy reads the container as measurables[0]
    // and the badge as measurables[1]; here the caller's modifier goes on the Layout, not on the
    // container.
    Layout(
        content = {
            IconButtonContainer(
                onClick = onClick,
                enabled = enabled,
                holdDownState = holdDownState,
                material = material,
                backgroundColor = backgroundColor,
                cornerRadius = cornerRadius,
                minHeight = minHeight,
                minWidth = minWidth,
                content = content
            )
            Badge(count = redDot)
        },
        modifier = modifier,
        measurePolicy = measurePolicy
    )
}

/**
 * 文本按钮
 *
 * @param text 按钮上显示的文本
 * @param onClick 点击回调
 * @param modifier 要应用的修饰符。
 * @param enabled 控件是否启用
 * @param holdDownState 按住状态
 * @param material 是否使用材质风格
 * @param backgroundColor 按钮的背景颜色。使用 Color.Unspecified 以不提供背景颜色，而是将控件直接显示在surface上。
 * @param minWidth 最小宽度
 * @param maxWidth 最大宽度。若宽度溢出，则文本会被截断
 * @param minHeight 最小高度
 * @param insideMargin 内边距
 * @param colors 颜色集合
 */
@Composable
fun ToolbarTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    holdDownState: Boolean = false,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    backgroundColor: Color = Color.Unspecified,
    minWidth: Dp = IconButtonDefaults.TextButtonMinWidth,
    maxWidth: Dp = IconButtonDefaults.TextButtonMaxWidth,
    minHeight: Dp = IconButtonDefaults.MinHeight,
    insideMargin: PaddingValues = IconButtonDefaults.TextButtonInsideMargin,
    colors: ToolbarTextButtonColors = IconButtonDefaults.toolbarTextButtonColors()
) {
    // Dp.toSp divides by the font scale, so the text keeps the same physical size whatever the
    // user's font-size setting.
    val textSize = with(LocalDensity.current) { IconButtonDefaults.TextButtonTextSize.toSp() }
    // A corner radius of half the minimum height gives round ends at that height, and widthIn caps
    // the width so that long text is cut rather than widening the button.
    IconButtonContainer(
        onClick = onClick,
        modifier = modifier.widthIn(max = maxWidth),
        enabled = enabled,
        holdDownState = holdDownState,
        material = material,
        backgroundColor = backgroundColor,
        cornerRadius = minHeight / 2,
        minHeight = minHeight,
        minWidth = minWidth
    ) {
        // softWrap false with maxLines 1 keeps the text on one line, so once maxWidth is reached
        // it ends in an ellipsis instead of wrapping.
        Text(
            text = text,
            modifier = Modifier.padding(insideMargin),
            color = colors.contentColor(enabled),
            fontSize = textSize,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Builds the shared button box that stacks the caller's modifier, minimum size, size tracking,
 * material panel, squircle background and click handling, then centers the content.
 */
@Composable
private fun IconButtonContainer(
    onClick: () -> Unit,
    enabled: Boolean,
    holdDownState: Boolean,
    material: Boolean,
    backgroundColor: Color,
    cornerRadius: Dp,
    minHeight: Dp,
    minWidth: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The same source is passed to HoldDownObserver together with holdDownState and to
    // materialPanel and clickable, so all three work on one set of interactions.
    val interactionSource = remember { MutableInteractionSource() }
    HoldDownObserver(holdDownState, interactionSource)
    // The remembered clickable reads the latest onClick through this state, so a new lambda does
    // not require rebuilding the modifier.
    val onClickState = rememberUpdatedState(onClick)
    // When material is on, the platform indication is dropped, and press feedback comes from
    // materialPanel alone.
    val nativeIndication = if (material) null else LocalIndication.current
    // Keyed on enabled and indication; when disabled, the modifier is empty, so the box has no
    // click handler and no Button role.
    val finalModifier = remember(enabled, nativeIndication) {
        if (enabled) {
            Modifier.clickable(
                interactionSource = interactionSource,
                indication = nativeIndication,
                role = Role.Button,
                onClick = {
                    onClickState.value.invoke()
                }
            )
        } else Modifier
    }
    // 宽高不相等时视为胶囊形状，改用不同的圆角平滑度
    var isCapsule by remember { mutableStateOf(false) }
    // clickable is chained last, after materialPanel and squircleSurface, while the caller's
    // modifier comes first, ahead of the minimum size.
    Box(
        modifier = with(COUIMaterialEffect) {
            modifier
                .defaultMinSize(
                    minWidth = minWidth,
                    minHeight = minHeight
                )
                .onSizeChanged {
                    // The first frame draws with the circular weight; only after measurement
                    // reports unequal sides does this change trigger recomposition with the
                    // unspecified weight.
                    isCapsule = it.width != it.height
                }
                .materialPanel(
                    interactionSource,
                    enabled = material,
                    motionEnabled = enabled,
                    cornerRadius = cornerRadius,
                )
        }
            .squircleSurface(
                color = backgroundColor,
                cornerRadius = cornerRadius,
                weight = if (isCapsule) COUIRoundCorner.unspecifiedWeight else COUIRoundCorner.circularWeight
            )
            .then(finalModifier),
        contentAlignment = Alignment.Center
    ) {
        // The content is centered within the box, which is at least minWidth by minHeight.
        content()
    }
}
