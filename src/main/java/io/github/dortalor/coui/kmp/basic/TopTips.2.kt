package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.Colors

/** 操作按钮文字两侧的内边距。 */
private val ActionHorizontalPadding = 12.dp

/** 操作按钮的最小宽度。 */
private val ActionMinWidth = 56.dp

/** 悬停提示的操作按钮颜色方案。 */
data class TopTipsColors(
    /** 操作按钮容器颜色。 */
    val actionButtonColor: Color,
    /** 操作按钮内容颜色。 */
    val actionContentColor: Color,
    /** 提示容器颜色。 */
    val containerColor: Color,
    /** 提示主文本颜色。 */
    val contentColor: Color,
    /** 副标题文本颜色。 */
    val subtitleColor: Color,
    /** 标题文本颜色。 */
    val titleColor: Color,
)

/** 悬停提示组件默认值。 */
object TopTipsDefaults {
    /** 根据主题方案与操作风格生成默认颜色。 */
    @Composable
    fun colors(
        colorScheme: Colors = COUITheme.colorScheme,
        actionStyle: ButtonActionStyle = ButtonActionStyle.None,
    ): TopTipsColors =
        TopTipsColors(
            actionButtonColor = colorScheme.surfaceContainerHigh,
            actionContentColor =
                when (actionStyle) {
                    ButtonActionStyle.Normal -> colorScheme.onSurface
                    ButtonActionStyle.Destructive -> colorScheme.error
                    ButtonActionStyle.Accent -> colorScheme.primary
                    // None gets the same content color as Normal.
                    ButtonActionStyle.None -> colorScheme.onSurface
                },
            containerColor = colorScheme.surfaceContainerHigh,
            contentColor = colorScheme.onSurface,
            subtitleColor = colorScheme.onSurfaceVariantSummary,
            titleColor = colorScheme.onSurface,
        )
}

@Immutable private data class TopTipsParts(
    val text: String,
    val title: String?,
    val startIcon: (@Composable () -> Unit)?,
    val action: String?,
    val onAction: () -> Unit,
    val onClose: (() -> Unit)?,
    val marquee: Boolean,
    val colors: TopTipsColors,
    val titleStyle: TextStyle,
    val textStyle: TextStyle,
    val actionStyle: TextStyle,
)

/** 悬停提示主体：测量排布后绘制背景，并按展开进度裁剪、淡入内容。 */
@Composable
private fun BoxWithConstraintsScope.TopTipsContent(
    text: String,
    titleText: String?,
    startIcon: (@Composable () -> Unit)?,
    action: String?,
    onAction: () -> Unit,
    onClose: (() -> Unit)?,
    marquee: Boolean,
    cornerRadius: Dp,
    colors: TopTipsColors,
    titleStyle: TextStyle,
    textStyle: TextStyle,
    actionStyle: TextStyle,
    reveal: Animatable<Float, AnimationVector1D>,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // 操作按钮宽度：单行文字宽度加两侧内边距，且不小于最小宽度
    val actionWidth: Dp? =
        action?.let {
            with(density) {
                val labelWidth =
                    textMeasurer
                        .measure(AnnotatedString(it), style = actionStyle, maxLines = 1)
                        .size.width
                        .toDp()
                // The button is as wide as its one-line label plus 12dp each side, never under
                // 56dp. A 30dp label gives 54dp, which becomes 56dp; a 50dp label gives 74dp.
                max(labelWidth + ActionHorizontalPadding * 2, ActionMinWidth)
            }
        }
    val arrangement =
        if (constraints.hasBoundedWidth) {
            arrangeTopTips(
                textMeasurer,
                density,
                maxWidth,
                text,
                textStyle,
                titleText,
                titleStyle,
                startIcon != null,
                actionWidth,
                onClose != null,
                marquee,
            )
        } else {
            // With unbounded width nothing can be measured against a limit, so a fixed arrangement
            // is used and the inline layout is chosen below.
            TopTipsArrangement(false, titleText == null)
        }
    /**
     * The corner shape depends on whether the tip is a single line of text with no title.
     */
    val corner = rememberTopTipsCorner(cornerRadius, titleText == null && arrangement.singleLineText)
    val parts =
        TopTipsParts(
            text,
            titleText,
            startIcon,
            action,
            onAction,
            onClose,
            marquee,
            colors,
            titleStyle,
            textStyle,
            actionStyle,
        )
    Box {
        // The background fills the content box and gets the same reveal value as the content clip
        // below, so both open together.
        Box(
            Modifier
                .matchParentSize()
                .revealHeight { reveal.value }
                .squircleSurface(colors.containerColor, corner.radius, corner.weight),
        )
        Box(
            Modifier
                .graphicsLayer { alpha = reveal.value }
                .drawWithContent {
                    val progress = reveal.value
                    // At full progress the content is drawn unclipped. Below that only the top
                    // part is kept, e.g. progress 0.5 on 80px of content keeps the top 40px.
                    if (progress >= 1f) {
                        drawContent()
                    } else {
                        // 展开未完成时只绘制顶部对应比例的高度
                        clipRect(bottom = size.height * progress) {
                            // Inside clipRect the receiver is a plain DrawScope, so drawContent
                            // has to be called on the outer content scope.
                            this@drawWithContent.drawContent()
                        }
                    }
                },
        ) {
            // The inline layout is used unless the arrangement is multi-line. Multi-line tips
            // without a title are stacked, and those with a title use the titled stacked layout.
            when {
                !arrangement.multiLine -> TopTipsInlineLayout(parts, arrangement)
                titleText == null -> TopTipsStackedLayout(parts, arrangement)
                else -> TopTipsTitledStackedLayout(parts, arrangement)
            }
        }
    }
}
