/*
 * Lays out a full-page statement with a title, a content block and either a stacked
 * primary-button-plus-text-link pair or a side-by-side button row, chosen from the window size.
 * The title and the content each sit in their own height-capped box that scrolls only when its
 * text overflows. The caller owns the content's scroll state, while the title's state is kept
 * internally. Both boxes use verticalFadingEdges, which reads the matching scroll state at draw
 * time to mask the top and bottom edges with alpha gradients. StatementButton gives the two
 * buttons in the side-by-side row one shared look.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 全屏声明页布局。
 *
 * 普通窗口使用“标题 -> 内容 -> 主按钮 -> 次按钮”的纵向层级；最短边小于
 * [FullPageStatementDefaults.SmallLandSmallestWidth] 且横屏时，两个按钮改为横向并排。
 * 标题与内容各自独立滚动，并在可滚动时显示上下渐隐边缘。
 */
@Composable
fun FullPageStatement(
    title: String,
    content: AnnotatedString,
    primaryButtonText: String,
    onPrimaryButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryButtonText: String? = null,
    onSecondaryButtonClick: (() -> Unit)? = null,
    primaryButtonWidth: Dp? = null,
    statementMaxHeight: Dp = FullPageStatementDefaults.StatementMaxHeight,
    colors: FullPageStatementColors = FullPageStatementDefaults.fullPageStatementColors(),
    primaryButtonColors: ButtonColors = ButtonDefaults.buttonColorsPrimary(),
    contentPadding: PaddingValues = FullPageStatementDefaults.ContentPadding,
    scrollState: ScrollState = rememberScrollState(),
) {
    // The window size in dp drives three choices: the button layout, the title and button margins,
    // and the title's height cap.
    val windowSize = LocalWindowInfo.current.containerDpSize
    // Needs both a smallest side below the threshold and width strictly greater than height, so a
    // square window never counts as landscape. For example, an 800x400 dp window tests its 400 dp
    // side against the threshold.
    val smallLand = minOf(windowSize.width.value, windowSize.height.value).dp <
        FullPageStatementDefaults.SmallLandSmallestWidth &&
        windowSize.width > windowSize.height
    // Only the window height is checked; when true, the title and primary-button margins switch to
    // their short variants.
    val shortWindow = windowSize.height < FullPageStatementDefaults.ShortWindowHeight
    // Kept apart from the caller's scrollState so the title and content scroll independently; the
    // caller cannot observe or drive the title's position.
    val titleScrollState = rememberScrollState()

    Column(modifier = modifier) {
        // The margins are applied before heightIn, so the cap from titleMaxHeight limits only the
        // text viewport. The fading edges come before verticalScroll, so the mask covers the fixed
        // viewport rather than the scrolled text. Scrolling is enabled only when the title
        // actually overflows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = if (shortWindow) {
                        FullPageStatementDefaults.TitleMarginShort
                    } else {
                        FullPageStatementDefaults.TitleMarginTop
                    },
                    bottom = if (shortWindow) {
                        FullPageStatementDefaults.TitleMarginShort
                    } else {
                        FullPageStatementDefaults.TitleMarginBottom
                    },
                )
                .padding(horizontal = FullPageStatementDefaults.TitleMarginHorizontal)
                .heightIn(max = FullPageStatementDefaults.titleMaxHeight(windowSize.height))
                .verticalFadingEdges(
                    scrollState = titleScrollState,
                    fadeLength = FullPageStatementDefaults.ScrollFadeLength,
                )
                .verticalScroll(titleScrollState, enabled = titleScrollState.maxValue > 0),
        ) {
            // The font size is taken from the theme's headlineXS style, while the weight and
            // centring are set here.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = colors.titleColor,
                fontSize = COUITheme.textStyles.headlineXS.fontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }

        // With weight(1f, fill = false) the content gets at most the space left after the title
        // and buttons but may stay shorter, so long text scrolls instead of pushing the buttons
        // off screen; statementMaxHeight caps it further.
        Box(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .heightIn(max = statementMaxHeight)
                .verticalFadingEdges(
                    scrollState = scrollState,
                    fadeLength = FullPageStatementDefaults.ScrollFadeLength,
                )
                .verticalScroll(scrollState, enabled = scrollState.maxValue > 0),
        ) {
            // contentPadding sits inside the scrolling box, so the padding scrolls together with
            // the text.
            Text(
                text = content,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(contentPadding),
                color = colors.contentColor,
                style = COUITheme.textStyles.bodyS,
            )
        }

        // The compact landscape case uses one row of equal-width buttons; every other window uses
        // the centred vertical stack.
        if (smallLand) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = FullPageStatementDefaults.LandButtonMarginTop,
                        bottom = FullPageStatementDefaults.LandButtonMarginBottom,
                    )
                    .padding(horizontal = FullPageStatementDefaults.LandButtonMarginHorizontal),
                horizontalArrangement = Arrangement.spacedBy(FullPageStatementDefaults.LandButtonSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                // The secondary button is emitted first, so it takes the start side of the row. A
                // null callback with non-null text still shows a button whose click does nothing.
                if (secondaryButtonText != null) {
                    StatementButton(
                        text = secondaryButtonText,
                        onClick = { onSecondaryButtonClick?.invoke() },
                        colors = ButtonDefaults.buttonColors(),
                        modifier = Modifier
                            .weight(1f)
                            .height(FullPageStatementDefaults.LandButtonHeight),
                    )
                }
                // Both buttons carry weight(1f), so they split the row evenly. Without a secondary
                // button, the primary one takes the whole row width.
                StatementButton(
                    text = primaryButtonText,
                    onClick = onPrimaryButtonClick,
                    colors = primaryButtonColors,
                    modifier = Modifier
                        .weight(1f)
                        .height(FullPageStatementDefaults.LandButtonHeight),
                )
            }
        } else {
            // BoxWithConstraints supplies maxWidth, which is needed only when the caller gives no
            // primaryButtonWidth.
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // 未显式传入宽度时，按可用宽度取默认主按钮宽度。
                val resolvedPrimaryButtonWidth = primaryButtonWidth
                    ?: FullPageStatementDefaults.primaryButtonWidth(maxWidth)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The top and bottom margins follow shortWindow, the same as the title
                    // margins, so short windows tighten both areas together.
                    StatementButton(
                        text = primaryButtonText,
                        onClick = onPrimaryButtonClick,
                        colors = primaryButtonColors,
                        modifier = Modifier
                            .padding(
                                top = if (shortWindow) {
                                    FullPageStatementDefaults.PrimaryButtonMarginTopShort
                                } else {
                                    FullPageStatementDefaults.PrimaryButtonMarginTop
                                },
                                bottom = if (shortWindow) {
                                    FullPageStatementDefaults.PrimaryButtonMarginBottomShort
                                } else {
                                    FullPageStatementDefaults.PrimaryButtonMarginBottom
                                },
                            )
                            .width(resolvedPrimaryButtonWidth),
                    )
                    // In the stacked layout the secondary action is clickable text rather than a
                    // Button and uses colors.secondaryButtonColor.
                    if (secondaryButtonText != null) {
                        // This source is remembered only while the text is shown; it is created
                        // again whenever secondaryButtonText goes from null back to non-null.
                        val secondaryInteractionSource = remember { MutableInteractionSource() }
                        // Passing indication = null removes any press feedback, and Role.Button
                        // still exposes the text as a button to accessibility services.
                        Text(
                            text = secondaryButtonText,
                            modifier = Modifier
                                .padding(
                                    top = 0.dp,
                                    bottom = FullPageStatementDefaults.SecondaryButtonMarginBottom,
                                )
                                .clickable(
                                    interactionSource = secondaryInteractionSource,
                                    indication = null,
                                    role = Role.Button,
                                    onClick = { onSecondaryButtonClick?.invoke() },
                                ),
                            color = colors.secondaryButtonColor,
                            fontSize = COUITheme.textStyles.headlineXS.fontSize,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Wraps Button with centred button-style text of at most two lines, ending in an ellipsis; the
 * size and weight come from the caller's modifier.
 */
@Composable
private fun StatementButton(
    text: String,
    onClick: () -> Unit,
    colors: ButtonColors,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = colors,
    ) {
        Text(
            text = text,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = COUITheme.textStyles.buttonL,
        )
    }
}

/**
 * Fades the top and bottom edges of a scrollable area in proportion to how far it can scroll in
 * each direction, by masking the drawn content rather than drawing an overlay colour.
 */
fun Modifier.verticalFadingEdges(
    scrollState: ScrollState,
    fadeLength: Dp,
): Modifier {
    return this
        .graphicsLayer {
            // Offscreen compositing makes the DstIn rectangles below blend only with this layer's
            // pixels. Without it, the mask would also erase whatever sits behind the component.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            drawContent()
            // Capping the fade at half the height keeps the top and bottom fades from overlapping.
            // For example, 24 dp at density 2 gives 48 px, which is cut to 30 px in a 60 px tall
            // box.
            val fadePx = fadeLength.toPx().coerceAtMost(size.height / 2f)
            // Content that fits without scrolling, or a box with no height, is drawn unmasked.
            if (fadePx <= 0f || scrollState.maxValue <= 0) return@drawWithContent

            // The top fade grows with the scroll offset: with fadePx 40, value 0 gives none, value
            // 10 gives 0.25 (a 10 px fade) and any value of 40 or more gives the full 40 px.
            val autoHideReveal = (scrollState.value / fadePx).coerceIn(0f, 1f)
            val topFade = fadePx * autoHideReveal
            if (topFade > 0f) {
                // DstIn keeps the content in proportion to the gradient's alpha, so it is
                // invisible at the very edge and fully shown where the gradient turns black.
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black),
                        startY = 0f,
                        endY = topFade,
                    ),
                    topLeft = Offset.Zero,
                    size = Size(size.width, topFade),
                    blendMode = BlendMode.DstIn,
                )
            }

            // This mirrors the top fade using the distance left to scroll. With fadePx 40, 100 px
            // left gives the full 40 px fade, 20 px left gives 20 px, and none remains at the end.
            val distanceToEnd = scrollState.maxValue - scrollState.value
            val bottomFade = (distanceToEnd / fadePx).coerceIn(0f, 1f) * fadePx
            if (bottomFade > 0f) {
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color.Black, Color.Transparent),
                        startY = size.height - bottomFade,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, size.height - bottomFade),
                    size = Size(size.width, bottomFade),
                    blendMode = BlendMode.DstIn,
                )
            }
        }
}
