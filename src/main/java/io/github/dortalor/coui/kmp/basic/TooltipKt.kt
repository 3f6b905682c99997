/*
 * Composables that build tooltip bubbles for use inside a TooltipScope. The text Tooltip overload
 * wraps its string in a Text and hands it to the content overload. That overload reads the dismiss
 * state from the scope and places TooltipContent inside a TooltipBubble. ImageTooltipContent lays
 * out media, title and body in a scrollable area that sits above a dismiss button. That button
 * dismisses the state first and then runs the caller's callback.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Hosts a bubble in a Box whose minimum constraints pass down to the bubble. When probe is true,
 * the empty clearAndSetSemantics block removes the bubble's whole semantics subtree, so
 * accessibility services do not see that copy.
 */
@Composable
internal fun TooltipBubbleSlotContent(
    probe: Boolean,
    bubble: @Composable () -> Unit
) {
    Box(
        modifier = if (probe) {
            Modifier.clearAndSetSemantics { }
        } else {
            Modifier
        },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = true
    ) {
        bubble()
    }
}

/**
 * 在 [TooltipScope] 内部使用的提示气泡弹窗。
 *
 * @param text 提示气泡中的文本消息。
 * @param modifier 提示气泡内容的修饰符。
 * @param mode 气泡模式，用于区分提示（Tooltips）和菜单（Actions）。
 * @param colors 用于自定义气泡各个部分（如背景色、文本颜色）的颜色配置。
 * @param maxWidth 气泡的最大宽度。默认为 [TooltipDefaults.maxWidth]。
 * @param onCloseClick 点击关闭按钮时的回调。
 */
@Composable
fun TooltipScope.Tooltip(
    text: String,
    modifier: Modifier = Modifier,
    mode: TooltipMode = TooltipMode.Tooltips,
    colors: TooltipColors = TooltipDefaults.tooltipColors(mode = mode),
    maxWidth: Dp = TooltipDefaults.maxWidth,
    onCloseClick: (() -> Unit)? = null
) {
    // The text is drawn in colors.contentColor with the bodyS style, so it follows the same color
    // scheme as the bubble's container.
    Tooltip(
        modifier = modifier,
        mode = mode,
        colors = colors,
        maxWidth = maxWidth,
        onCloseClick = onCloseClick
    ) {
        Text(
            text = text,
            color = colors.contentColor,
            style = COUITheme.textStyles.bodyS
        )
    }
}

/**
 * 在 [TooltipScope] 内部使用的提示气泡弹窗，允许自定义内容。
 *
 * @param modifier 提示气泡内容的修饰符。
 * @param mode 气泡模式，用于区分提示（Tooltips）和菜单（Actions）。
 * @param colors 用于自定义气泡各个部分（如背景色、文本颜色）的颜色配置。
 * @param maxWidth 气泡的最大宽度。默认为 [TooltipDefaults.maxWidth]。
 * @param onCloseClick 点击关闭按钮时的回调。
 * @param content 放置在弹窗中的可组合内容。
 */
@Composable
fun TooltipScope.Tooltip(
    modifier: Modifier = Modifier,
    mode: TooltipMode = TooltipMode.Tooltips,
    colors: TooltipColors = TooltipDefaults.tooltipColors(mode = mode),
    maxWidth: Dp = TooltipDefaults.maxWidth,
    onCloseClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // Only CouiTooltipScopeImpl carries a TooltipState. For any other TooltipScope implementation,
    // state is null and TooltipContent receives no state.
    val state: TooltipState? = (this as? CouiTooltipScopeImpl)?.state

    TooltipBubble(
        modifier = modifier,
        style = TooltipStyle.Default,
        containerColor = colors.containerColor,
        mode = mode,
        maxWidth = maxWidth
    ) {
        // Only TooltipMode.Tooltips bubbles are closable.
        TooltipContent(
            isClosable = mode == TooltipMode.Tooltips,
            colors = colors,
            state = state,
            onDismissClick = onCloseClick,
            content = content
        )
    }
}

/**
 * With imageWithEdges, the media sits in a fixed-size, rounded, centred frame below 16dp of top
 * padding. Without it, the media fills a full-width strip of imageNoEdgesHeight.
 */
@Composable
internal fun ImageTooltipContent(
    imageWithEdges: Boolean, dismissText: String, colors: TooltipColors, state: TooltipState?, onDismissClick: (() -> Unit)?,
    media: @Composable BoxScope.() -> Unit, title: String, text: String
) {
    Column(Modifier.fillMaxWidth()) {
        val scrollState = rememberScrollState()
        // weight(1f, false) lets this area shrink so the dismiss button stays on screen when the
        // content is too tall. With fill false, it takes no extra space when the content is short.
        // The fading edges and the vertical scroll share one scrollState, so the fades follow the
        // scroll position.
        Box(
            modifier = Modifier
                .weight(1f, false)
                .padding(top = if (imageWithEdges) 16.dp else 0.dp)
                .tooltipFadingEdges(scrollState)
                .verticalScroll(scrollState),
            contentAlignment = Alignment.TopStart
        ) {
            Column(Modifier.fillMaxWidth()) {
                // The slot height is imageWithEdgesSize.height when imageWithEdges is set,
                // otherwise imageNoEdgesHeight.
                Box(
                    modifier = Modifier.fillMaxWidth().height(
                            if (imageWithEdges) TooltipDefaults.imageWithEdgesSize.height else TooltipDefaults.imageNoEdgesHeight
                        ),
                    contentAlignment = Alignment.TopCenter
                ) {
                    Box(
                        modifier = if (imageWithEdges) Modifier.size(TooltipDefaults.imageWithEdgesSize).clip(RoundedCornerShape(TooltipDefaults.mediaCornerRadius))
                                   else Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        media()
                    }
                }
                Column(modifier = Modifier.padding(horizontal = 16.dp).padding(top = 12.dp)) {
                    TooltipTitleAndBody(title, text, colors)
                }
            }
        }
        // remember keys the click lambda on state and onDismissClick, so it is rebuilt only when
        // either one changes. On click, the state is dismissed before the callback runs, and each
        // step is skipped when its value is null.
        TooltipDismissButton(dismissText, colors.actionColor, 4.dp, remember(state, onDismissClick) { { state?.dismiss(); onDismissClick?.invoke() } })
    }
}
