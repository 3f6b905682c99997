/*
 * Renders a dismissible top tip bar with message text, an optional title, start icon, action
 * button and close button, arranged by measuring text during composition. TopTips owns an
 * Animatable progress that drives expand and collapse. TopTipsContent reads that progress only
 * inside layout, graphics-layer and draw lambdas. It measures the action label and the text with a
 * TextMeasurer and lets arrangeTopTips choose the inline or a stacked layout, along with the icon
 * and close offsets. The chosen layout gets a TopTipsParts bundle plus the arrangement and reuses
 * shared pieces such as the message, title, icon, action and close button.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.MarqueeSpacing
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Gap between the text and the first trailing control, whether that is the action button or the
 * close button. arrangeTopTips reserves it in every end padding that has a control.
 */
internal val TextToButtonGap: Dp = 4.dp

// 操作按钮与关闭按钮之间的间距。
internal val ActionCloseGap = 12.dp

// 关闭按钮的末端边距。
internal val CloseEndMargin = 12.dp

/**
 * The stacked layouts place the action button this far below the message, reusing the
 * title-to-message spacing.
 */
private val ActionTopMargin: Dp = TopTipsDefaults.titleMessageSpacing

/**
 * Space under the action button in the stacked layouts, replacing the message's bottom padding.
 */
private val MultiActionBottomMargin: Dp = 14.dp

/** 操作按钮文字两侧的内边距。 */
private val ActionHorizontalPadding = 12.dp

// 操作按钮的最小尺寸。
private val ActionMinWidth = ButtonDefaults.MinWidthSmall

private val ActionMinHeight = ButtonDefaults.MinHeightSmall

// 圆形关闭按钮的半径。
private val CloseCircleRadius = 10.dp

// 关闭按钮“✕”标记的臂长与笔画粗细。
private val CloseCrossArm = 3.24.toFloat().dp

private val CloseCrossStrokeWidth = 1.745.toFloat().dp

// 跑马灯参数：起始位置、重复文本之间的间隔、边缘渐隐长度。
private val MarqueeStartLocation = 10.dp

/**
 * The distance between repeats is split in two: the marquee spacing is this value minus
 * MarqueeStartLocation, and the start padding supplies the rest.
 */
private val MarqueeTextInterval = 80.dp

private val MarqueeFadingEdgeLength = 26.dp

// 展开 / 收起的时长。
private val ExpandCollapseDurationMillis = 250

// 圆角动画的时长。
internal val CornerAnimDurationMillis = 300

// COUI 缓入缓出缓动。
internal val COUIEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * COUI 风格的顶部提示条。[visible] 变化时以展开 / 收起动画显示或隐藏；
 * 完全收起且不可见时不绘制任何内容。空的 [title] 与 [actionText] 视同未设置。
 */
@Composable
fun TopTips(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    title: String? = null,
    startIcon: @Composable (() -> Unit)? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    marquee: Boolean = false,
    cornerRadius: Dp = Dp.Unspecified,
    colors: TopTipsColors = TopTipsDefaults.topTipsColors(),
) {
    // 展开 / 收起进度：1 = 展开，0 = 收起。
    val reveal = remember { Animatable(if (visible) 1f else 0f) }
    // Animates only when visible changes. The equality check skips the tween when progress already
    // sits at the target, as on first composition. A new visible value cancels the running effect
    // and animates from the current value.
    LaunchedEffect(visible) {
        val target = if (visible) 1f else 0f
        if (reveal.value != target) {
            reveal.animateTo(
                target,
                animationSpec = tween(
                    ExpandCollapseDurationMillis,
                    easing = COUIEaseEasing,
                ),
            )
        }
    }
    // 不可见且进度已归零时不绘制任何内容。
    val collapsed by remember { derivedStateOf { reveal.value == 0f } }
    // derivedStateOf keeps frame-by-frame progress changes from recomposing here; only reaching or
    // leaving zero does. When visible turns true, composition passes this check at once with
    // progress still 0 and then grows.
    if (!visible && collapsed) return

    // Empty strings become null, so every later check, including the title branch in
    // arrangeTopTips, treats them as absent.
    val titleText = title?.takeIf { it.isNotEmpty() }
    val action = actionText?.takeIf { it.isNotEmpty() }

    // Styles are resolved once here and passed down, so measurement and rendering use the same
    // TextStyle objects.
    val titleTextStyle = TopTipsDefaults.titleTextStyle()
    val textStyle = TopTipsDefaults.textStyle()
    val actionTextStyle = TopTipsDefaults.actionTextStyle()

    // propagateMinConstraints passes the caller's minimum size to the content. This scope's
    // constraints and maxWidth feed the arrangement.
    BoxWithConstraints(modifier = modifier, propagateMinConstraints = true) {
        TopTipsContent(
            text,
            titleText,
            startIcon,
            action,
            onAction,
            onClose,
            marquee,
            cornerRadius,
            colors,
            titleTextStyle,
            textStyle,
            actionTextStyle,
            reveal,
        )
    }
}

/** 悬停提示主体：测量排布后绘制背景，并按展开进度裁剪、淡入内容。 */
@Composable
private fun BoxWithConstraintsScope.TopTipsContent(
    text: String,
    titleText: String?,
    startIcon: (@Composable () -> Unit)?,
    action: String?,
    onAction: (() -> Unit)?,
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
            // The label is measured unconstrained on one line. A 40dp label becomes 40 + 2 × 12 =
            // 64dp, raised to ActionMinWidth if that is larger. The layout reserves this width
            // before the button itself is composed.
            with(density) {
                val labelWidth =
                    textMeasurer
                        .measure(AnnotatedString(it), style = actionStyle, maxLines = 1)
                        .size.width
                        .toDp()
                max(labelWidth + ActionHorizontalPadding * 2, ActionMinWidth)
            }
        }
    // Without a bounded width there is nothing to measure against, so no text is measured and only
    // the presence of a title sets the arrangement's flags.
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
            TopTipsArrangement(false, titleText == null)
        }
    // The corner depends only on the radius and on whether the tip is a title-less single line;
    // its radius and weight shape the squircle background below.
    val corner = rememberTopTipsCorner(cornerRadius, titleText == null && arrangement.singleLineText)
    // Bundles the content pieces so the three layouts share one parameter.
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
    // Only the second child sizes this Box. The background uses matchParentSize and follows the
    // content's full size, even mid-animation.
    Box {
        // revealHeight reads progress in the layout phase, so the background grows from the top
        // each frame without recomposition. squircleSurface comes after it and paints only within
        // the revealed height.
        Box(
            Modifier
                .matchParentSize()
                .revealHeight { reveal.value }
                .squircleSurface(colors.containerColor, corner.radius, corner.weight),
        )
        // Content fades with the same progress and, below 1, is clipped to progress × height. At
        // 0.4 of a 120px block, only the top 48px are drawn, while the content keeps its full
        // height in layout.
        Box(
            Modifier
                .graphicsLayer { alpha = reveal.value }
                .drawWithContent {
                    val progress = reveal.value
                    if (progress >= 1f) {
                        drawContent()
                    } else {
                        // 展开未完成时只绘制顶部对应比例的高度
                        clipRect(bottom = size.height * progress) {
                            this@drawWithContent.drawContent()
                        }
                    }
                },
        ) {
            // arrangement.multiLine selects a stacked layout; the title then decides between the
            // plain and the titled variant.
            when {
                !arrangement.multiLine -> TopTipsInlineLayout(parts, arrangement)
                titleText == null -> TopTipsStackedLayout(parts, arrangement)
                else -> TopTipsTitledStackedLayout(parts, arrangement)
            }
        }
    }
}

// Layout arithmetic that decides how a tip's text and title are arranged against the icon,
// the action and the close button.
private fun arrangeTopTips(
    measurer: TextMeasurer,
    density: Density,
    maxWidth: Dp,
    text: String,
    textStyle: TextStyle,
    title: String?,
    titleStyle: TextStyle,
    hasIcon: Boolean,
    actionWidth: Dp?,
    hasClose: Boolean,
    marquee: Boolean
): TopTipsArrangement {
    val textStyleValue = textStyle

    return with(density) {
        // Without a title, marquee text never wraps, so it returns at once without any
        // measurement.
        if (title == null) {
            // 无标题，仅正文
            if (marquee) return TopTipsArrangement(false, true)

            // Start padding reserves the outer padding, plus the icon slot and its spacing when an
            // icon is shown.
            var textStartPadding = TopTipsDefaults.horizontalPadding
            if (hasIcon) {
                textStartPadding = textStartPadding + TopTipsDefaults.iconSize + TopTipsDefaults.iconSpacing
            }
            // With an action, end padding reserves the gap and the action width, followed by
            // either the close button with its gap and end margin or just the outer padding.
            // Without an action, only the close slot or the outer padding is reserved.
            val textEndPadding = if (actionWidth != null) {
                TextToButtonGap + actionWidth + if(hasClose) ActionCloseGap + TopTipsDefaults.iconSize + CloseEndMargin else TopTipsDefaults.horizontalPadding
            } else {
                if (hasClose) TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding else TopTipsDefaults.horizontalPadding
            }
            val textAreaWidth = maxWidth - textStartPadding - textEndPadding
            // No room or no text gives the all-false arrangement without measuring.
            if (textAreaWidth <= 0.dp || text.isEmpty()) return TopTipsArrangement(false, false)

            // The line count at the inline width decides the mode.
            val textLayoutResult = measure(measurer, density, text, textStyleValue, textAreaWidth)
            val lineCount = textLayoutResult.lineCount

            // Only an icon combined with three or more lines switches to the stacked layout.
            return if (hasIcon && lineCount > 2) {
                // In the stacked layout the action moves below the text, so this re-measure
                // reserves only the close button or the outer padding at the end.
                val iconEndPadding = if (hasClose) {
                    TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding
                } else {
                    TopTipsDefaults.horizontalPadding
                }
                val wideTextMeasurer = measure(
                    measurer,
                    density,
                    text,
                    textStyleValue,
                    maxWidth - textStartPadding - iconEndPadding
                )
                val firstTwoLineCenterY = if (wideTextMeasurer.lineCount >= 2) {
                    (wideTextMeasurer.getLineTop(0) + wideTextMeasurer.getLineBottom(1)) / 2f
                } else {
                    0f
                }
                val contentAreaHeight = firstTwoLineCenterY.toDp()
                // The icon top is verticalPadding plus that center minus half the icon size,
                // floored at zero so a large icon never rises above the padding.
                val iconTop =
                    TopTipsDefaults.verticalPadding + (contentAreaHeight - TopTipsDefaults.iconSize / 2).coerceAtLeast(
                        0.dp
                    )
                // The same offset goes to both the icon and the close slot, aligning both with the
                // text's first two lines.
                TopTipsArrangement(true, false, iconTop, iconTop)
            } else {
                // Fewer than three lines, or no icon, keeps the inline layout; the second flag
                // records whether the text fits on one line.
                TopTipsArrangement(false, lineCount == 1)
            }
        } else {
            // 双行文本模式 (Title + Text)
            var textStartPadding = TopTipsDefaults.horizontalPadding
            // The titled variant uses the title icon size and spacing instead of the body ones.
            if (hasIcon) textStartPadding = textStartPadding + TopTipsDefaults.titleIconSize + TopTipsDefaults.titleIconSpacing
            // Unlike the body-only branch, a close button without an action ends with
            // CloseEndMargin rather than horizontalPadding.
            val textEndPadding = when {
                actionWidth != null && hasClose -> TextToButtonGap + actionWidth + ActionCloseGap + TopTipsDefaults.iconSize + CloseEndMargin
                actionWidth != null -> TextToButtonGap + actionWidth + TopTipsDefaults.horizontalPadding
                hasClose -> TextToButtonGap + TopTipsDefaults.iconSize + CloseEndMargin
                else -> TopTipsDefaults.horizontalPadding
            }
            val textAreaWidth = maxWidth - textStartPadding - textEndPadding

            // Title and text are measured unconstrained on one line. Their widths are compared
            // with the area left beside the trailing controls to tell whether either would wrap.
            val titleContentWidth = measure(measurer, density, title, titleStyle, maxLines = 1).size.width.toDp()
            val singleTextContentWidth = measure(measurer, density, text, textStyleValue, maxLines = 1).size.width.toDp()

            val titleNeedsWrapping = titleContentWidth > textAreaWidth
            val textNeedsWrapping = singleTextContentWidth > textAreaWidth
            // Wrapping switches to the titled stacked layout only with an icon. Without an icon,
            // or when both fit, the all-false arrangement is returned.
            if (hasIcon && (titleNeedsWrapping || textNeedsWrapping)) {
                val iconEndPadding = if (hasClose) {
                    TextToButtonGap + TopTipsDefaults.iconSize + TopTipsDefaults.horizontalPadding
                } else {
                    TopTipsDefaults.horizontalPadding
                }
                // In the stacked form the action sits below, so this width reserves only the icon
                // and the close slot.
                val oneLineTextAreaWidth = maxWidth - textStartPadding - iconEndPadding

                // If the title still wraps at this wider width, the icon is centered on the title
                // alone. The title is measured at up to two lines to match TopTipsTitle's
                // maxLines.
                val iconTopPadding = if (titleNeedsWrapping && titleContentWidth > oneLineTextAreaWidth) {
                    val titleHeightLayout = measure(
                        measurer,
                        density,
                        title,
                        titleStyle,
                        oneLineTextAreaWidth,
                        maxLines = 2
                    )
                    // titleMinHeight floors the height, just as TopTipsTitle's minimum height does
                    // on screen.
                    val titleHeight = max(
                        TopTipsDefaults.titleMinHeight,
                        titleHeightLayout.size.height.toDp()
                    )
                    TopTipsDefaults.verticalPadding + (titleHeight - TopTipsDefaults.titleIconSize) / 2
                } else {
                    // Otherwise the icon is centered between the middle of the title and the
                    // middle of the message's first line.
                    val titleHeight = max(
                        TopTipsDefaults.titleMinHeight,
                        measure(measurer, density, title, titleStyle, maxLines = 1).size.height.toDp()
                    )
                    // Marquee text is measured on one line, matching how TopTipsMarqueeText
                    // renders it.
                    val bodyMeasurer = measure(
                        measurer,
                        density,
                        text,
                        textStyleValue,
                        maxWidth - textStartPadding - TopTipsDefaults.horizontalPadding,
                        if (marquee) 1 else Int.MAX_VALUE
                    )
                    val bodyFirstLineCenter = ((bodyMeasurer.getLineTop(0) + bodyMeasurer.getLineBottom(0)) / 2f).toDp()
                    val titleCenter = TopTipsDefaults.verticalPadding + titleHeight / 2
                    val bodyFirstLineActualCenter = TopTipsDefaults.verticalPadding + titleHeight + bodyFirstLineCenter
                    // With a 20dp title and a first-line center 10dp into the message, titleCenter
                    // is V + 10 and the message center is V + 30. The icon therefore centers at V
                    // + 20, where V is verticalPadding.
                    val contentCenter = (titleCenter + bodyFirstLineActualCenter) / 2
                    contentCenter - TopTipsDefaults.titleIconSize / 2
                }
                // Negative offsets are clamped to zero. The close button keeps the plain vertical
                // padding, the same top padding the title gets.
                TopTipsArrangement(true, false, iconTopPadding.coerceAtLeast(0.dp), TopTipsDefaults.verticalPadding)
            } else {
                TopTipsArrangement(false, false)
            }
        }
    }
}

/**
 * A null width measures unconstrained. Any other width is rounded to pixels and clamped at zero,
 * so a negative area becomes a zero-width constraint.
 */
private fun measure(
    textMeasurer: TextMeasurer,
    density: Density,
    text: String,
    style: TextStyle,
    width: Dp? = null,
    maxLines: Int = Int.MAX_VALUE
): TextLayoutResult =
    textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        maxLines = maxLines,
        constraints = if (width == null) Constraints() else Constraints(
            maxWidth = with(density) { width.roundToPx().coerceAtLeast(0) }
        )
    )

// Stacked layout: the optional start icon, the message and the close button share
// the first row, and the action button sits below, aligned with the message text.
@Composable
internal fun TopTipsStackedLayout(
    parts: TopTipsParts,
    arrangement: TopTipsArrangement
) {
    // Horizontal padding sits on the column, so the icon, message, close button and action all
    // start inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = TopTipsDefaults.horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Top) {
            parts.startIcon?.let {
                TopTipsIcon(
                    size = TopTipsDefaults.iconSize,
                    modifier = Modifier
                        .padding(top = arrangement.iconTop),
                    content = it
                )
                Spacer(Modifier.width(TopTipsDefaults.iconSpacing))
            }

            // The message takes the remaining width. Its bottom padding is dropped when an action
            // follows, because the action adds ActionTopMargin above and MultiActionBottomMargin
            // below.
            TopTipsMessage(
                parts = parts,
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        top = TopTipsDefaults.verticalPadding,
                        bottom = if (parts.action != null) 0.dp else TopTipsDefaults.verticalPadding
                    )
            )

            parts.onClose?.let { closeClick ->
                Spacer(Modifier.width(TextToButtonGap))
                // The arrangement's closeTop offsets the close button; in the body-only stacked
                // case it equals iconTop.
                TopTipsCloseButton(
                    colors = parts.colors,
                    onClick = closeClick,
                    modifier = Modifier
                        .padding(top = arrangement.closeTop)
                )
            }
        }

        parts.action?.let {
            // This start padding places the action under the message, past the icon slot and its
            // spacing.
            val actionStartPadding = if (parts.startIcon != null) {
                TopTipsDefaults.iconSize + TopTipsDefaults.iconSpacing
            } else {
                0.dp
            }

            TopTipsActionButton(
                parts = parts,
                modifier = Modifier
                    .padding(start = actionStartPadding, top = ActionTopMargin, bottom = MultiActionBottomMargin)
            )
        }
    }
}

// Stacked layout: the title row with its optional start icon and close button,
// the message below it, and the optional action button under the whole block.
@Composable
internal fun TopTipsTitledStackedLayout(
    parts: TopTipsParts,
    arrangement: TopTipsArrangement
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = TopTipsDefaults.horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            if (parts.startIcon != null) {
                TopTipsIcon(
                    size = TopTipsDefaults.titleIconSize,
                    modifier = Modifier.padding(top = arrangement.iconTop),
                    content = parts.startIcon
                )
                Spacer(Modifier.width(TopTipsDefaults.titleIconSpacing))
            }
            // The title row and the message share this column, so the message sits under the title
            // and not under the icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The title takes the remaining width with verticalPadding on top, the same
                    // offset the arrangement gives the close button here.
                    TopTipsTitle(
                        modifier = Modifier.weight(1f).padding(top = TopTipsDefaults.verticalPadding),
                        parts = parts
                    )
                    if (parts.onClose != null) {
                        Spacer(Modifier.width(TextToButtonGap))
                        TopTipsCloseButton(
                            modifier = Modifier.padding(top = arrangement.closeTop),
                            colors = parts.colors,
                            onClick = parts.onClose
                        )
                    }
                }
                // No top padding is added, so the message starts directly under the title.
                TopTipsMessage(
                    modifier =
                        Modifier.fillMaxWidth()
                            .padding(
                                bottom =
                                    if (parts.action != null)
                                        0.dp
                                    else TopTipsDefaults.verticalPadding
                            ),
                    parts = parts
                )
            }
        }
        if (parts.action != null) {
            // Align the action with the text column, past the start icon if there is one
            TopTipsActionButton(
                modifier =
                    Modifier.padding(
                        start = if (parts.startIcon != null) {
                            TopTipsDefaults.titleIconSize + TopTipsDefaults.titleIconSpacing
                        } else {
                            0.dp
                        },
                        top = ActionTopMargin,
                        bottom = MultiActionBottomMargin
                    ),
                parts = parts
            )
        }
    }
}

@Composable
internal fun TopTipsMessage(
    parts: TopTipsParts,
    modifier: Modifier = Modifier,
) {
    // defaultMinSize with CenterStart centers a short line vertically within textMinHeight, while
    // longer text grows the box.
    Box(
        modifier = modifier.defaultMinSize(minHeight = TopTipsDefaults.textMinHeight),
        contentAlignment = Alignment.CenterStart,
    ) {
        if (parts.marquee) {
            TopTipsMarqueeText(
                text = parts.text,
                color = parts.colors.contentColor,
                style = parts.textStyle,
            )
        } else {
            Text(
                text = parts.text,
                color = parts.colors.contentColor,
                style = parts.textStyle,
            )
        }
    }
}

@Composable
internal fun TopTipsIcon(
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The icon content is stretched to at least the fixed slot size.
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = true,
    ) {
        content()
    }
}

@Composable
internal fun TopTipsTitle(
    parts: TopTipsParts,
    modifier: Modifier = Modifier,
) {
    val titleText = parts.title.orEmpty()
    // Two lines with ellipsis match the two-line measurement arrangeTopTips uses to center the
    // icon on a wrapping title.
    Text(
        modifier = modifier.defaultMinSize(minHeight = TopTipsDefaults.titleMinHeight),
        text = titleText,
        color = parts.colors.titleColor,
        style = parts.titleStyle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

@OptIn(ExperimentalCOUIApi::class)
@Composable
internal fun TopTipsActionButton(parts: TopTipsParts, modifier: Modifier = Modifier) {
    val onAction = parts.onAction
    // Remembering the wrapper keyed on onAction keeps the same lambda across recompositions until
    // onAction changes. A null onAction leaves a button whose click does nothing.
    val onClick = remember<() -> Unit>(onAction) {
        { onAction?.invoke() }
    }

    Button(
        onClick = onClick,
        modifier = modifier,
        minWidth = ActionMinWidth,
        minHeight = ActionMinHeight,
        colors = ButtonDefaults.buttonColorsPrimary(
            color = parts.colors.actionColor,
            contentColor = parts.colors.actionContentColor,
        ),
        insideMargin = ButtonDefaults.insideMarginSmall,
        material = ButtonMaterial.None,
    ) {
        // One line with ellipsis matches the single-line measurement used for actionWidth.
        Text(
            text = parts.action ?: "",
            color = parts.colors.actionContentColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = parts.actionStyle,
        )
    }
}

@Composable
private fun TopTipsMarqueeText(
    text: String,
    color: Color,
    style: TextStyle,
) {
    // Both widths start at 0, so the first frame shows plain text. The size callbacks then write
    // state, which recomposes and turns the effects on when the text overflows.
    var containerWidth by remember { mutableIntStateOf(0) }
    var textWidth by remember { mutableIntStateOf(0) }
    // Fading edges and start padding only apply while the text is wider than its container.
    val shouldMarquee = containerWidth > 0 && containerWidth < textWidth

    Text(
        text = text,
        modifier = Modifier
            .onSizeChanged { containerWidth = it.width }
            .then(if (shouldMarquee) Modifier.topTipsFadingEdges() else Modifier)
            .basicMarquee(
                iterations = Int.MAX_VALUE,
                repeatDelayMillis = 0,
                initialDelayMillis = 0,
                spacing = MarqueeSpacing(
                    MarqueeTextInterval - MarqueeStartLocation,
                ),
                velocity = TopTipsDefaults.marqueeVelocity,
            )
            .then(
                if (shouldMarquee) {
                    // This padding is inside the marquee, so every repeat carries it. The 70dp
                    // spacing plus 10dp padding leaves 80dp between the end of one copy and the
                    // start of the next.
                    Modifier.padding(start = MarqueeStartLocation)
                } else {
                    Modifier
                },
            ),
        color = color,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { layoutResult: androidx.compose.ui.text.TextLayoutResult ->
            textWidth = layoutResult.size.width
        },
        style = style,
    )
}

// Fades the start and end of the content out to transparency.
private fun Modifier.topTipsFadingEdges(): Modifier {
    // Offscreen compositing gives the content its own buffer, so the DstIn rectangles below remove
    // alpha from this content only, not from what lies beneath.
    return graphicsLayer {
        compositingStrategy = CompositingStrategy.Offscreen
    }.drawWithCache {
        // Each edge is capped at half the width so the two gradients never overlap; a 40dp-wide
        // box gets 20dp edges.
        val edgeWidth = MarqueeFadingEdgeLength.toPx().coerceAtMost(size.width / 2f)
        val edgeSize = Size(width = edgeWidth, height = size.height)
        val leftEdge = Brush.horizontalGradient(
            colorStops = arrayOf(0f to Color.Transparent, 1f to Color.Black),
            startX = 0f,
            endX = edgeWidth,
        )
        val rightEdge = Brush.horizontalGradient(
            colorStops = arrayOf(0f to Color.Black, 1f to Color.Transparent),
            startX = size.width - edgeWidth,
            endX = size.width,
        )

        onDrawWithContent {
            drawContent()
            if (edgeWidth <= 0f) {
                return@onDrawWithContent
            }

            // DstIn scales the content by the brush alpha, making it transparent at the outer edge
            // and opaque at the inner one.
            drawRect(
                brush = leftEdge,
                topLeft = Offset.Zero,
                size = edgeSize,
                blendMode = BlendMode.DstIn,
            )
            drawRect(
                brush = rightEdge,
                topLeft = Offset(size.width - edgeWidth, 0f),
                size = edgeSize,
                blendMode = BlendMode.DstIn,
            )
        }
    }
}

/**
 * Reveals the receiver over [progress] of its full height.
 *
 * The content is measured at the full width and at `full height * progress` (clamped to 0..1),
 * while the reported size stays the full width and height of the incoming constraints.
 */
internal fun Modifier.revealHeight(progress: () -> Float): Modifier = layout { measurable, constraints ->
    val fullWidth = constraints.maxWidth
    val fullHeight = constraints.maxHeight
    // With a 200px height and progress 0.25, the content is measured at exactly 50px. Out-of-range
    // progress is clamped first.
    val revealed = (fullHeight * progress().coerceIn(0f, 1f)).roundToInt()
    val placeable = measurable.measure(Constraints.fixed(fullWidth, revealed))
    // Reporting the full size keeps the parent's layout fixed while the revealed height changes.
    layout(fullWidth, fullHeight) {
        // Nothing is placed while no height is revealed.
        if (revealed > 0) placeable.place(0, 0)
    }
}

@Composable
internal fun TopTipsCloseButton(
    colors: TopTipsColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val backgroundColor = colors.closeButtonColor
    val iconColor = colors.closeIconColor
    // With no indication, the clickable shows no ripple. The role and contentDescription expose it
    // to accessibility as a Close button.
    Box(
        modifier = modifier
            .size(TopTipsDefaults.iconSize)
            .clickable(interactionSource = null, indication = null, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Close" },
        contentAlignment = Alignment.Center,
    ) {
        // Keying the remembered draw lambda on both colors gives Canvas the same lambda until a
        // color changes.
        val onDraw = remember(backgroundColor, iconColor) {
            val draw: DrawScope.() -> Unit = {
                val arm = CloseCrossArm.toPx()
                val stroke = CloseCrossStrokeWidth.toPx()
                val center = this.center
                drawCircle(backgroundColor, radius = CloseCircleRadius.toPx(), center = center)
                drawLine(
                    color = iconColor,
                    start = Offset(center.x - arm, center.y - arm),
                    end = Offset(center.x + arm, center.y + arm),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = iconColor,
                    start = Offset(center.x - arm, center.y + arm),
                    end = Offset(center.x + arm, center.y - arm),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
            draw
        }
        // The cross arms reach 3.24dp from the center along both diagonals, so the mark spans
        // about 6.5dp each way inside the 10dp-radius circle.
        Canvas(Modifier.size(TopTipsDefaults.iconSize), onDraw = onDraw)
    }
}
