/*
 * Renders a rounded chip in three public variants: a selectable chip with a checkbox role, a
 * suggestion chip and a fixed-size icon chip. All three pass their own defaults, metrics and text
 * style into one private implementation. That implementation keeps several Animatable progress
 * values: the check blend, the close-slot reveal, and the press, hover and focus layers. Draw
 * lambdas and ColorProducers read these values when they run, so the tints follow each frame.
 * Container and content colors are blended between unchecked and checked colors in a
 * gamma-approximated linear space, with hover and press tints composited on top. A trailing close
 * slot animates its own width and draws a scaled, tinted icon over circular interaction layers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.squircle.squircleClip
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Exponent that chipLinearLightBlend uses to raise each color channel into approximate linear
 * light before mixing, and its inverse to bring the result back.
 */
private const val CHIP_ARGB_EVALUATOR_GAMMA = 2.2f

/**
 * Icon size and spacing for selectable chips. ChipImpl reads it for the leading icon box and for
 * the gap between the icon and the label.
 */
private val SelectionChipMetrics = ChipMetrics(ChipDefaults.iconSize, 0.dp, ChipDefaults.iconSpacing)

private val SuggestionChipMetrics = ChipMetrics(ChipDefaults.suggestionIconSize, 12.dp, ChipDefaults.iconSpacing)

/**
 * Icon metrics for IconChip. Its label is always empty, so the end spacing is added as padding
 * inside the icon box instead of as a spacer.
 */
private val CollapsableChipMetrics = ChipMetrics(ChipDefaults.collapsableIconSize, 6.dp, 6.dp)

/**
 * Built lazily on first access, so the vector is created once and shared by every close slot. The
 * black fill does not reach the screen, because the painter is drawn with a tint ColorFilter.
 */
private val ChipCloseIcon: ImageVector by lazy {
    ImageVector.Builder("ChipClose", 14.dp, 14.dp, 14f, 14f).apply {
        addPath(
            pathData = addPathNodes(
                "M12.286,2.54C12.4,2.426 12.4,2.242 12.286,2.128L11.874,1.715C11.76,1.601 11.575,1.601 11.461,1.715L7.001,6.176L2.54,1.715C2.426,1.601 2.242,1.601 2.128,1.715L1.715,2.128C1.601,2.242 1.601,2.426 1.715,2.54L6.176,7.001L1.715,11.461C1.601,11.575 1.601,11.76 1.715,11.874L2.128,12.286C2.242,12.4 2.426,12.4 2.54,12.286L7.001,7.826L11.461,12.286C11.575,12.4 11.76,12.4 11.874,12.286L12.286,11.874C12.4,11.76 12.4,11.575 12.286,11.461L7.826,7.001L12.286,2.54Z",
            ),
            fill = SolidColor(Color.Black),
        )
    }.build()
}

/**
 * Diameter of the red dot drawn beside the label and count group.
 */
private val ChipRedDotDiameter = 6.dp

/**
 * Gap between the text group's end edge and the red dot, mirrored in right-to-left layouts.
 */
private val ChipRedDotOffsetHorizontal = 2.dp

/**
 * Distance of the red dot from the top of a chip of minHeight; the draw code converts it into the
 * text group's own coordinates.
 */
private val ChipRedDotOffsetVertical = 6.dp

/**
 * Width of the focus ring stroke. The ring is centered on the chip edge, so 1.5dp of it falls
 * outside the bounds.
 */
private val ChipFocusStrokeWidth = 3.dp

/**
 * Spring that drives the check-state blend fraction. A damping ratio of 1 does not overshoot, and
 * the third argument is the visibility threshold at which the animation settles.
 */
private val ChipTintSpring: SpringSpec<Float> = spring(1f, 438.65f, 0.001f)

/**
 * Spring for the close-slot reveal and collapse. It has the same parameters as the tint spring but
 * is declared separately.
 */
private val ChipCloseIconSpring: SpringSpec<Float> = spring(1f, 438.65f, 0.001f)

/**
 * Scale of the close icon and its touch circle as the reveal progress nears zero. For example, at
 * progress 0.5 the scale is 0.3 + 0.7 × 0.5 = 0.65.
 */
private val ChipCloseIconMinScale = 0.3f

// Full width of the close slot: start padding, icon and end padding.
private val ChipCloseIconSlotWidth =
    ChipDefaults.closeIconStartPadding + ChipDefaults.closeIconSize + ChipDefaults.closeIconEndPadding

/**
 * Diameter of the circle on which the close button's hover, focus and press layers are drawn,
 * giving a 12dp radius at full scale.
 */
private val ChipCloseIconTouchSize = 24.dp

/**
 * Spring shared by the press, hover and focus mask layers of both the chip and its close button.
 */
private val ChipPressFeedbackSpring: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 438.65f)

// A short press still reaches this progress before the press tint fades out.
private val ChipPressedTintMinVisibleProgress = 0.7f

/**
 * COUI Chip with selectable and collapsable variants.
 *
 * @param selected Whether selectable chip is checked.
 * @param onClick Selectable chip click callback.
 * @param label Chip label. Empty labels render the icon-only variant.
 * @param showRedDot Whether to show the upstream red dot indicator.
 * @param icon Optional leading icon.
 * @param onClose Non-null shows the trailing close icon. A null callback keeps
 * the transition state but accepts no close click.
 * @param count Optional secondary count label.
 * @param cornerRadius Chip shape corner radius.
 * @param minWidth Minimum Chip width.
 * @param minHeight Minimum Chip height.
 * @param maxWidth Maximum Chip width.
 * @param colors Tint colors.
 * @param insideMargin Inner content padding.
 * @param interactionSource Optional stable interaction source.
 * @param indication Optional clickable indication, null by default.
 */
@Composable
fun Chip(
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showRedDot: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    count: String? = null,
    cornerRadius: Dp = ChipDefaults.cornerRadius,
    minWidth: Dp = ChipDefaults.minWidth,
    minHeight: Dp = ChipDefaults.minHeight,
    maxWidth: Dp = ChipDefaults.maxWidth,
    colors: ChipColors = ChipDefaults.chipColors(),
    insideMargin: PaddingValues = ChipDefaults.insideMargin,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
) {
    // Passes selectable = true, so clicks go through Modifier.selectable and the selected flag
    // drives the check-blend animation.
    ChipImpl(
        selectable = true,
        selected = selected,
        onClick = onClick,
        label = label,
        enabled = enabled,
        showRedDot = showRedDot,
        icon = icon,
        onClose = onClose,
        count = count,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        maxWidth = maxWidth,
        colors = colors,
        insideMargin = insideMargin,
        metrics = SelectionChipMetrics,
        textStyle = ChipDefaults.textStyle(),
        interactionSource = interactionSource,
        indication = indication,
        modifier = modifier,
    )
}

/**
 * Non-selectable chip with the button role. Selected is fixed to false, so checkProgress stays at
 * 0 and the enabled tint is always the unchecked color.
 */
@Composable
fun SuggestionChip(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showRedDot: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    count: String? = null,
    cornerRadius: Dp = ChipDefaults.suggestionCornerRadius,
    minWidth: Dp = ChipDefaults.minWidth,
    minHeight: Dp = ChipDefaults.suggestionMinHeight,
    maxWidth: Dp = ChipDefaults.maxWidth,
    colors: ChipColors = ChipDefaults.chipColors(),
    insideMargin: PaddingValues = ChipDefaults.insideMargin,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
) {
    ChipImpl(
        selectable = false,
        selected = false,
        onClick = onClick,
        label = label,
        enabled = enabled,
        showRedDot = showRedDot,
        icon = icon,
        onClose = onClose,
        count = count,
        cornerRadius = cornerRadius,
        minWidth = minWidth,
        minHeight = minHeight,
        maxWidth = maxWidth,
        colors = colors,
        insideMargin = insideMargin,
        metrics = SuggestionChipMetrics,
        textStyle = ChipDefaults.suggestionTextStyle(),
        interactionSource = interactionSource,
        indication = indication,
        modifier = modifier,
    )
}

/**
 * Icon-only chip. The label is empty, so no text group is composed, and it has no close button,
 * count, red dot or caller indication.
 */
@Composable
fun IconChip(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ChipColors = ChipDefaults.chipColors(),
    interactionSource: MutableInteractionSource? = null,
    icon: @Composable () -> Unit,
) {
    // Equal minimum and maximum widths pin the width to collapsableSize. A corner radius of half
    // that size makes the clip as round as the shape allows.
    ChipImpl(
        selectable = false,
        selected = false,
        onClick = onClick,
        label = "",
        enabled = enabled,
        showRedDot = false,
        icon = icon,
        onClose = null,
        count = null,
        cornerRadius = ChipDefaults.collapsableSize / 2,
        minWidth = ChipDefaults.collapsableSize,
        minHeight = ChipDefaults.collapsableSize,
        maxWidth = ChipDefaults.collapsableSize,
        colors = colors,
        insideMargin = PaddingValues(),
        metrics = CollapsableChipMetrics,
        textStyle = ChipDefaults.suggestionTextStyle(),
        interactionSource = interactionSource,
        indication = null,
        modifier = modifier,
    )
}

/**
 * Builds the chip for every variant. The outer Box carries press scale, width cap, focus ring,
 * squircle clip, the animated background and the click handling. Inside it, a Row lays out the
 * optional icon, the label and count group, and the close slot. The caller's interaction source,
 * or a remembered one, feeds the pressed, hovered and focused states that drive the mask layers.
 */
@Suppress("COMPOSE_APPLIER_CALL_MISMATCH")
@Composable
private fun ChipImpl(
    selectable: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    label: String,
    enabled: Boolean,
    showRedDot: Boolean,
    icon: (@Composable () -> Unit)?,
    onClose: (() -> Unit)?,
    count: String?,
    cornerRadius: Dp,
    minWidth: Dp,
    minHeight: Dp,
    maxWidth: Dp,
    colors: ChipColors,
    insideMargin: PaddingValues,
    metrics: ChipMetrics,
    textStyle: TextStyle,
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    modifier: Modifier,
) {
    // The fallback source is remembered, so the interaction state survives recomposition. When the
    // caller passes a source, the caller can also observe the chip's interactions.
    val chipInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Starts at the current selection, so the first composition shows the final tint without
    // animating.
    val checkProgress = remember { Animatable(if (selected) 1f else 0f) }
    // The check state animates only while the chip was and stays enabled;
    // otherwise it snaps to the target.
    val lastEnabled = remember { booleanArrayOf(enabled) }
    // Keyed on both values, so every change cancels the running effect and starts a new one. For
    // example, if enabled turns true while selected flips in the same frame, oldEnabled is false
    // and the tint snaps.
    LaunchedEffect(selected, enabled) {
        val targetProgress = if (selected) 1f else 0f
        val oldEnabled = lastEnabled[0]
        // Written before the suspend call, so the next launch sees this run's enabled value even
        // if this animation is cancelled midway.
        lastEnabled[0] = enabled
        if (enabled && oldEnabled) {
            checkProgress.animateTo(targetProgress, ChipTintSpring)
        } else {
            checkProgress.snapTo(targetProgress)
        }
    }
    // The ColorProducer reads checkProgress.value only when it is invoked. Callers that invoke it
    // during composition or drawing therefore pick up the animated fraction at that moment.
    val contentColor = remember(enabled, colors, selected, checkProgress) {
        ColorProducer {
            chipTint(
                unchecked = colors.contentColor,
                checked = colors.selectedContentColor,
                disabledUnchecked = colors.disabledContentColor,
                disabledChecked = colors.selectedDisabledContentColor,
                enabled = enabled,
                selected = selected,
                fraction = checkProgress.value,
            )
        }
    }
    // Falls back to the animated content tint when colors.countColor is unspecified. The close
    // icon color below follows the same rule.
    val countColor = remember(contentColor, colors) {
        ColorProducer { colors.countColor.takeOrElse { contentColor() } }
    }
    val closeIconColor = remember(contentColor, colors) {
        ColorProducer { colors.closeIconColor.takeOrElse { contentColor() } }
    }
    val pressed by chipInteractionSource.collectIsPressedAsState()
    val hovered by chipInteractionSource.collectIsHoveredAsState()
    val focused by chipInteractionSource.collectIsFocusedAsState()
    // The press layer uses the minimum-visible behavior of rememberChipMaskPress. Hover and focus
    // use the plain layer, which follows its flag directly.
    val pressProgress = rememberChipMaskPress(pressed, enabled)
    val hoverProgress = rememberChipMaskLayer(hovered, enabled)
    val focusProgress = rememberChipMaskLayer(focused, enabled)
    val focusOutline = COUITheme.colorScheme.focusOutline
    val pressTint = COUITheme.colorScheme.press
    val hoverTint = COUITheme.colorScheme.hover
    val closeVisible = onClose != null
    // Initialized to the current visibility, so a chip that starts with a close button shows it
    // fully expanded without animating.
    val closeProgress = remember { Animatable(if (closeVisible) 1f else 0f) }
    LaunchedEffect(closeVisible) {
        closeProgress.animateTo(if (closeVisible) 1f else 0f, ChipCloseIconSpring)
    }
    // Through derivedStateOf, composition reacts only when the progress crosses zero, not on every
    // animation frame.
    val closeIconVisible by remember { derivedStateOf { closeProgress.value > 0f } }
    // Keeps the slot composed while it collapses. When onClose becomes null, closeVisible turns
    // false but closeProgress is still 1, so the slot stays until the spring reaches 0.
    val showCloseIcon = closeVisible || closeIconVisible

    // Press scale and the maximum width apply to the whole chip.
    val couiInteraction = modifier
        .couiPressScale(
            pressed = pressed,
            enabled = enabled,
        )
        .widthIn(max = maxWidth)
    // The focus ring is centered on the chip edge, so half of it lies outside
    // the chip bounds.
    val focusShapeModifier = remember(focusProgress, cornerRadius, focusOutline) {
        // This modifier comes before squircleClip in the chain. drawContent therefore draws the
        // clipped chip, and the ring drawn afterwards is not clipped, so its outer half stays
        // visible.
        Modifier.drawWithContent {
            drawContent()
            val progress = focusProgress.value
            if (progress > 0f) {
                val strokeWidth = ChipFocusStrokeWidth.toPx()
                // The radius is capped at half the shorter side, and the ring radius grows by half
                // the stroke so it stays concentric with the clip. For example, a 40dp-tall chip
                // with a 100dp corner radius gets a 20dp base radius and a 21.5dp ring radius.
                val baseRadius = min(cornerRadius.toPx(), size.minDimension / 2f)
                drawRoundRect(
                    color = focusOutline,
                    topLeft = Offset(-strokeWidth / 2f, -strokeWidth / 2f),
                    size = Size(size.width + strokeWidth, size.height + strokeWidth),
                    cornerRadius = CornerRadius(baseRadius + strokeWidth / 2f),
                    style = Stroke(strokeWidth),
                    alpha = progress.coerceIn(0f, 1f),
                )
            }
        }
    }
    // The clip comes after the focus ring and before the background draw, so only the fill and the
    // content are clipped.
    val clippedInteraction = couiInteraction
        .then(focusShapeModifier)
        .squircleClip(
            cornerRadius,
            COUIRoundCorner.unspecifiedWeight,
        )
    // Remembered with every value it captures as a key. The progress values are read inside the
    // lambda, so animation frames only trigger a redraw of this layer.
    val interactiveChipStateDraw: DrawScope.() -> Unit =
        remember(
            enabled,
            colors,
            selected,
            checkProgress,
            hoverProgress,
            hoverTint,
            pressProgress,
            pressTint,
        ) {
            {
                // When disabled, chipTint ignores the fraction and returns the fixed disabled
                // color for the current selection.
                val defaultContainerColor = chipTint(
                    unchecked = colors.containerColor,
                    checked = colors.selectedContainerColor,
                    disabledUnchecked = colors.disabledContainerColor,
                    disabledChecked = colors.selectedDisabledContainerColor,
                    enabled = enabled,
                    selected = selected,
                    fraction = checkProgress.value,
                )
                // Clamped at 1, so the hover layer's alpha never exceeds the theme tint's own
                // alpha.
                val hoverLayerProgress = hoverProgress.value.coerceAtMost(1f)
                // Scales the tint's alpha by the progress before compositing. For example, a hover
                // tint with alpha 0.1 at progress 0.5 becomes 0.05 over the container color.
                val backgroundColor = if (hoverLayerProgress > 0f) {
                    hoverTint.copy(alpha = hoverTint.alpha * hoverLayerProgress)
                        .compositeOver(defaultContainerColor)
                } else {
                    defaultContainerColor
                }
                // The press layer is composited over the hover layer.
                val layerProgress = pressProgress.value.coerceAtMost(1f)
                // Both layers are merged into a single color, so the background is filled with one
                // drawRect per frame.
                if (layerProgress > 0f) {
                    drawRect(
                        pressTint.copy(alpha = pressTint.alpha * layerProgress)
                            .compositeOver(backgroundColor),
                    )
                } else {
                    drawRect(backgroundColor)
                }
            }
        }
    // Added after the clip, so the background fill takes the squircle shape.
    val interactiveChipStateModifier =
        clippedInteraction.drawBehind(interactiveChipStateDraw)
    // Selectable chips report the checkbox role, the others the button role.
    val clickableModifier = if (selectable) {
        // The click modifiers use the same interaction source the states above are collected from,
        // so the chip's presses, hovers and focus feed the mask layers.
        Modifier.selectable(
            selected = selected,
            interactionSource = chipInteractionSource,
            indication = indication,
            enabled = enabled,
            role = Role.Checkbox,
            onClick = onClick,
        )
    } else {
        Modifier.clickable(
            interactionSource = chipInteractionSource,
            indication = indication,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    }

    // With propagateMinConstraints, the Box passes its incoming minimum constraints on to the Row,
    // which then fills at least that size.
    Box(
        modifier = interactiveChipStateModifier.then(clickableModifier),
        propagateMinConstraints = true,
    ) {
        // With a close slot, the requested end padding becomes the slot's
        // collapsed width instead of row padding.
        val layoutDirection = LocalLayoutDirection.current
        // Read from insideMargin before the padding is replaced. The close slot uses it as its
        // collapsed width, so the collapsed slot takes up the same space as the end padding.
        val closeEndPadding = insideMargin.calculateEndPadding(layoutDirection)
        val contentPadding = if (showCloseIcon) {
            PaddingValues(
                start = insideMargin.calculateStartPadding(layoutDirection),
                top = insideMargin.calculateTopPadding(),
                end = 0.dp,
                bottom = insideMargin.calculateBottomPadding(),
            )
        } else {
            insideMargin
        }
        // The minimum size is applied before the inside padding.
        Row(
            modifier = Modifier
                .defaultMinSize(minWidth = minWidth, minHeight = minHeight)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon box and the spacer after it appear only when an icon is supplied.
            if (icon != null) {
                Box(
                    modifier = Modifier
                        // Without a label, the end gap is part of the icon box
                        // instead of a separate spacer.
                        .padding(
                            start = metrics.iconStartPadding,
                            end = if (label.isEmpty()) {
                                metrics.iconEndPadding
                            } else {
                                0.dp
                            },
                        )
                        .size(metrics.iconSize),
                    contentAlignment = Alignment.Center,
                ) {
                    // ChipIconTint calls contentColor() during composition, so the icon's tint
                    // follows the check blend by recomposing.
                    ChipIconTint(
                        contentColor = contentColor,
                        icon = icon,
                    )
                }
                // The gap after the icon is added only when a label follows it.
                if (label.isNotEmpty()) {
                    Spacer(modifier = Modifier.width(metrics.iconEndPadding))
                }
            }
            // The text group is composed when there is a label, a count, or both. Without either,
            // the chip shows only the icon and the close slot.
            if (label.isNotEmpty() || count != null) {
                // The red dot takes its color from the badge container color.
                val redDotColor = BadgeDefaults.badgeColors().containerColor
                Row(
                    modifier = if (showRedDot) {
                        // The red dot is drawn next to the text group without
                        // affecting its measurement.
                        remember(minHeight, layoutDirection, redDotColor) {
                            // Drawn after the text group's content, in the group's local
                            // coordinates, so the dot can sit outside the group without changing
                            // its measured size.
                            Modifier.drawWithContent {
                                drawContent()
                                val diameter = ChipRedDotDiameter.toPx()
                                val rightGap = ChipRedDotOffsetHorizontal.toPx()
                                val topGap = ChipRedDotOffsetVertical.toPx()
                                val minHeightPx = minHeight.toPx()
                                // The group is centered vertically, so its top lies (minHeight −
                                // height) / 2 below the chip's top. For example, with a 32dp
                                // minHeight and a 20dp group, top = 6 − 6 = 0, the group's own top
                                // edge.
                                val top = topGap - (minHeightPx - size.height) / 2f
                                // In left-to-right layouts the dot starts rightGap past the
                                // group's end. In right-to-left layouts it ends rightGap before
                                // the group's start.
                                val left = if (layoutDirection == LayoutDirection.Ltr) {
                                    size.width + rightGap
                                } else {
                                    -rightGap - diameter
                                }
                                drawCircle(
                                    color = redDotColor,
                                    radius = diameter / 2f,
                                    center = Offset(left + diameter / 2f, top + diameter / 2f),
                                )
                            }
                        }
                    } else {
                        Modifier
                    },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (label.isNotEmpty()) {
                        // The label is capped at textMaxWidth and ellipsized onto one line. Its
                        // color is read during composition, so it follows the check blend by
                        // recomposing.
                        Text(
                            text = label,
                            color = contentColor(),
                            modifier = Modifier.widthIn(
                                max = ChipDefaults.textMaxWidth,
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = textStyle,
                        )
                    }
                    if (count != null) {
                        // The count is placed after a fixed gap and has no width cap, so a long
                        // label gives up its space before the count does.
                        Text(
                            text = count,
                            color = countColor(),
                            modifier = Modifier.padding(
                                start = ChipDefaults.countSpacing,
                            ),
                            maxLines = 1,
                            style = textStyle,
                        )
                    }
                }
            }
            // True while onClose is set and also during the collapse animation, so the slot can
            // shrink visibly before it leaves composition.
            if (showCloseIcon) {
                ChipCloseIconSlot(
                    progress = { closeProgress.value },
                    onClose = onClose,
                    enabled = enabled,
                    closeEndPadding = closeEndPadding,
                    minHeight = minHeight,
                    iconColor = closeIconColor,
                )
            }
        }
    }
}

/** Provides the current tint as the icon's content color. */
@Composable
private fun ChipIconTint(
    contentColor: ColorProducer,
    icon: @Composable () -> Unit,
) {
    // The current color is read once per composition of this provider and handed to the icon
    // through LocalContentColor.
    CompositionLocalProvider(LocalContentColor provides contentColor(), content = icon)
}

/**
 * Draws the trailing close button inside a slot whose width animates with progress. The hover,
 * focus and press layers are circles around the icon, drawn in drawBehind from interaction state
 * that is separate from the chip's. The icon is painted last with a scale and alpha that follow
 * progress.
 */
@Composable
private fun ChipCloseIconSlot(
    progress: () -> Float,
    onClose: (() -> Unit)?,
    enabled: Boolean,
    closeEndPadding: Dp,
    minHeight: Dp,
    iconColor: ColorProducer,
    modifier: Modifier = Modifier,
) {
    // This source is separate from the chip's, so these layers track only interactions on the
    // close target.
    val closeInteractionSource = remember { MutableInteractionSource() }
    // False while collapsing (onClose is null) or when disabled, which makes every close layer
    // snap to 0.
    val closeInteractive = onClose != null && enabled
    val closePressed by closeInteractionSource.collectIsPressedAsState()
    val closeHovered by closeInteractionSource.collectIsHoveredAsState()
    val closeFocused by closeInteractionSource.collectIsFocusedAsState()
    val closePressProgress =
        rememberChipMaskPress(closePressed, closeInteractive)
    val closeHoverProgress =
        rememberChipMaskLayer(closeHovered, closeInteractive)
    val closeFocusProgress =
        rememberChipMaskLayer(closeFocused, closeInteractive)
    val pressTint = COUITheme.colorScheme.press
    val hoverTint = COUITheme.colorScheme.hover
    val focusTint = COUITheme.colorScheme.focus
    val closePainter = rememberVectorPainter(ChipCloseIcon)
    val slotWidthModifier = remember(
        closeEndPadding,
        progress,
        minHeight,
    ) {
        // Width moves between the collapsed end padding and the full slot
        // width; the height stays fixed.
        Modifier.layout { measurable, constraints ->
            val maxWidth = ChipCloseIconSlotWidth.roundToPx()
            val minWidth = closeEndPadding.roundToPx()
            val animationProgress = progress().coerceIn(0f, 1f)
            val width = (minWidth + (maxWidth - minWidth) * animationProgress)
                .roundToInt()
            // The height is coerced into the parent's constraints, and the empty child is measured
            // at exactly this size.
            val height = minHeight.roundToPx()
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            val placeable = measurable.measure(
                Constraints.fixed(width, height),
            )
            layout(width, height) {
                placeable.place(0, 0)
            }
        }
    }
    // Only attached while onClose is non-null, so a collapsing slot accepts no clicks.
    val closeClickableModifier = if (onClose != null) {
        // No indication: the pressed state is drawn as a circular layer.
        Modifier.clickable(
            interactionSource = closeInteractionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClose,
        )
    } else {
        Modifier
    }
    // The drawBehind below sits after the width layout and the clickable, so it draws in the
    // slot's animated bounds.
    val closeDrawModifier = slotWidthModifier.then(closeClickableModifier)
    val drawCloseIcon: DrawScope.() -> Unit =
        remember(
            closeEndPadding,
            progress,
            closeHoverProgress,
            hoverTint,
            closeFocusProgress,
            focusTint,
            closePressProgress,
            pressTint,
            closePainter,
            iconColor,
        ) {
            {
                val animationProgress = progress().coerceIn(0f, 1f)
                // Nothing is drawn at progress 0, which also covers the moment the slot is fully
                // collapsed.
                if (animationProgress > 0f) {
                    val scale = ChipCloseIconMinScale +
                        (1f - ChipCloseIconMinScale) * animationProgress
                    val iconSize = ChipDefaults.closeIconSize.toPx()
                    val slotWidth = ChipCloseIconSlotWidth.toPx()
                    val minSlotWidth = closeEndPadding.toPx()
                    // restCenter puts the icon's end closeIconEndPadding before the collapsed
                    // slot's end. centerDistance then moves the center toward the full slot's
                    // layout. For example, with a 12dp collapsed width, 8dp end padding, a 16dp
                    // icon and a 40dp slot, restCenter is −4dp and progress 1 gives 24dp, which is
                    // 40 − 8 − 8.
                    val restCenter =
                        minSlotWidth - ChipDefaults.closeIconEndPadding.toPx() - iconSize / 2f
                    val centerDistance = restCenter +
                        (slotWidth - minSlotWidth) * (animationProgress + 1f) / 2f
                    // In right-to-left layouts the same distance is measured from the slot's right
                    // edge.
                    val centerX = if (layoutDirection == LayoutDirection.Ltr) {
                        centerDistance
                    } else {
                        size.width - centerDistance
                    }
                    val center = Offset(centerX, size.height / 2f)
                    val touchRadius = ChipCloseIconTouchSize.toPx() / 2f
                    // Hover, focus and press layers share one circle that
                    // scales with the fade-in progress.
                    val radius = touchRadius * scale
                    val hoverLayerProgress =
                        closeHoverProgress.value.coerceAtMost(1f)
                    // The layers are drawn in the order hover, focus, press, so the press circle
                    // sits on top.
                    if (hoverLayerProgress > 0f) {
                        drawCircle(
                            color = hoverTint,
                            radius = radius,
                            center = center,
                            alpha = hoverLayerProgress,
                        )
                    }
                    val focusLayerProgress =
                        closeFocusProgress.value.coerceAtMost(1f)
                    if (focusLayerProgress > 0f) {
                        drawCircle(
                            color = focusTint,
                            radius = radius,
                            center = center,
                            alpha = focusLayerProgress,
                        )
                    }
                    val layerProgress =
                        closePressProgress.value.coerceAtMost(1f)
                    if (layerProgress > 0f) {
                        drawCircle(
                            color = pressTint,
                            radius = radius,
                            center = center,
                            alpha = layerProgress,
                        )
                    }
                    // The icon scales and fades in with the progress.
                    val iconDrawSize = iconSize * scale
                    // Moves the origin to the top-left corner of the scaled icon, so the painter
                    // draws it centered on the circles.
                    translate(
                        left = center.x - iconDrawSize / 2f,
                        top = center.y - iconDrawSize / 2f,
                    ) {
                        with(closePainter) {
                            // The tint ColorFilter replaces the vector's fill with iconColor, and
                            // alpha fades the icon in with progress.
                            draw(
                                size = Size(iconDrawSize, iconDrawSize),
                                alpha = animationProgress,
                                colorFilter = ColorFilter.tint(iconColor()),
                            )
                        }
                    }
                }
            }
        }
    // The Box has no children. Its size comes from the layout modifier, and everything visible is
    // drawn in drawBehind.
    Box(
        modifier = modifier
            .then(closeDrawModifier)
            .drawBehind(drawCloseIcon),
    )
}

/**
 * Returns a press-layer progress that ensures even a short tap shows a noticeable tint. For
 * example, if the press is released while the progress is 0.3, it keeps animating toward 1 until
 * it reaches 0.7 and then fades to 0. If it is released at 0.8, it fades straight away.
 */
@Composable
private fun rememberChipMaskPress(pressed: Boolean, enabled: Boolean): Animatable<Float, AnimationVector1D> {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(enabled, pressed) {
        if (!enabled || !pressed) {
            if (!enabled) {
                // Disabling removes the tint at once, without animation.
                progress.snapTo(0f)
            } else if (progress.value > 0f) {
                if (progress.value < ChipPressedTintMinVisibleProgress) {
                    try {
                        progress.animateTo(1f, ChipPressFeedbackSpring) {
                            if (value >= ChipPressedTintMinVisibleProgress) {
                                // Throwing from the per-frame block ends animateTo early, and the
                                // catch below handles only this exception type.
                                throw ChipPressTintThresholdReached()
                            }
                        }
                    } catch (e: ChipPressTintThresholdReached) {
                        // The tint became visible enough; fade it out now.
                    }
                }
                // Reached both after the threshold stop and when the progress was already at or
                // above 0.7 on release.
                progress.animateTo(0f, ChipPressFeedbackSpring)
            }
        } else {
            progress.animateTo(1f, ChipPressFeedbackSpring)
        }
    }
    return progress
}

/**
 * Progress for a hover or focus layer. It springs toward 1 while the flag is active and toward 0
 * otherwise, and snaps to 0 while disabled.
 */
@Composable
private fun rememberChipMaskLayer(active: Boolean, enabled: Boolean): Animatable<Float, AnimationVector1D> {
    val progress = remember { Animatable(0f) }
    LaunchedEffect(enabled, active) {
        if (!enabled) {
            progress.snapTo(0f)
        } else {
            progress.animateTo(if (active) 1f else 0f, ChipPressFeedbackSpring)
        }
    }
    return progress
}

/**
 * Blends unchecked to checked by fraction only when enabled. When disabled, it picks one of the
 * two fixed colors by selected, so toggling enabled switches colors without a blend.
 */
private fun chipTint(
    unchecked: Color,
    checked: Color,
    disabledUnchecked: Color,
    disabledChecked: Color,
    enabled: Boolean,
    selected: Boolean,
    fraction: Float,
): Color = if (enabled) chipArgbEvaluate(unchecked, checked, fraction) else if (selected) disabledChecked else disabledUnchecked

/**
 * The end points are returned unchanged, avoiding the pow round trip. Alpha is mixed linearly, and
 * only the color channels go through the gamma blend.
 */
private fun chipArgbEvaluate(
    start: Color,
    end: Color,
    fraction: Float,
): Color {
    if (fraction <= 0f) return start
    if (fraction >= 1f) return end
    return Color(
        red = chipLinearLightBlend(start.red, end.red, fraction),
        green = chipLinearLightBlend(start.green, end.green, fraction),
        blue = chipLinearLightBlend(start.blue, end.blue, fraction),
        alpha = start.alpha + (end.alpha - start.alpha) * fraction,
    )
}

/**
 * Mixes one channel in gamma-expanded space. For example, blending 0 and 1 at fraction 0.5 gives a
 * linear value of 0.5, and 0.5^(1/2.2) ≈ 0.73, not 0.5.
 */
private fun chipLinearLightBlend(
    start: Float,
    end: Float,
    fraction: Float,
): Float {
    val startLinear = start.pow(CHIP_ARGB_EVALUATOR_GAMMA)
    val endLinear = end.pow(CHIP_ARGB_EVALUATOR_GAMMA)
    val mixed = startLinear + (endLinear - startLinear) * fraction
    // The clamp keeps pow away from negative bases, which would give NaN for the fractional
    // exponent.
    return mixed.coerceIn(0f, 1f).pow(1f / CHIP_ARGB_EVALUATOR_GAMMA)
}
