/*
 * Lays out a dialog's bottom action bar of up to three buttons, either as an equal-width row or as
 * a full-width vertical stack. DialogButtonBar clamps the available width and measures labels
 * through rowLabelWidth and labelsFit to choose a layout. It then hands the actions to
 * RowButtonBar or StackedButtonBar, which pick colors and paddings per slot and render each action
 * through BarButton. One touchedSlot state is created in DialogButtonBar and passed down; the
 * pointer hook in barCellDrawOrder writes it and reads it back to raise the last-pressed cell
 * above its neighbors.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.ButtonColors
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.CouiButton
import io.github.dortalor.coui.kmp.basic.TextButtonColors
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 对话框底部按钮栏：横排时依次为 NegativeButton、可选的 NeutralButton、PositiveButton；
 * 开启动态布局且横排放不下时纵向堆叠。
 *
 * @param material 是否使用 Material 按钮；默认取 `LocalDialogMaterial.current`
 */
@Composable
fun DialogButtonBar(
    negative: DialogButtonBarAction?,
    positive: DialogButtonBarAction?,
    modifier: Modifier = Modifier,
    neutral: DialogButtonBarAction? = null,
    dynamicLayout: Boolean = true,
    material: Boolean = LocalDialogMaterial.current,
    colors: TextButtonColors = if (material) DialogButtonBarDefaults.materialButtonColors() else DialogButtonBarDefaults.buttonColors(),
    neutralColors: TextButtonColors = if (material) DialogButtonBarDefaults.materialNeutralButtonColors() else DialogButtonBarDefaults.neutralButtonColors(),
    recommendedColors: TextButtonColors = DialogButtonBarDefaults.recommendedButtonColors(),
    textStyle: TextStyle = COUITheme.textStyles.buttonL
) {
    // Created before the early return, so the remembered slot survives a recomposition in which
    // all actions are null. Both layouts share it and nothing clears it, so it keeps the last
    // pressed slot.
    val touchedSlot = remember { mutableStateOf<BarSlot?>(null) }
    // With no actions at all nothing is emitted, not even the BoxWithConstraints.
    if (negative == null && positive == null && neutral == null) return
    BoxWithConstraints(modifier = modifier) {
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // The bar never uses more than the dialog's maximum width, even inside a wider parent, so
        // measuring and laying out use the same width.
        val barWidth = minOf(maxWidth, DialogDefaults.maxWidth)
        val buttonCount = listOfNotNull(negative, positive, neutral).size
        // 开启动态布局时，除恰好两个按钮且标签都能单行放下外，一律竖排堆叠。
        // 测量仅在宽度 / 文案 / 开关等变化时重算，而非每次重组。
        val stacked = remember(
            barWidth, buttonCount, dynamicLayout, textStyle, density,
            negative?.text, positive?.text, neutral?.text
        ) {
            // Worked cases: with dynamicLayout false the bar is a row for any count. With it true,
            // one or three buttons always stack, and two buttons stack only if a label is wider
            // than its half of the bar minus paddings. The labels list is in a different order
            // from the layout, which does not change the result because every label must fit.
            dynamicLayout && !(
                    buttonCount == 2 && labelsFit(
                        labels = listOfNotNull(positive?.text, negative?.text, neutral?.text),
                        availableWidth = rowLabelWidth(barWidth, buttonCount),
                        textStyle = textStyle,
                        textMeasurer = measurer,
                        density = density
                    )
                    )
        }
        if (stacked) {
            StackedButtonBar(
                negative, positive, neutral, barWidth, material, colors, neutralColors,
                recommendedColors, textStyle, measurer, density, touchedSlot
            )
        } else {
            RowButtonBar(
                negative, positive, neutral, material, colors, neutralColors,
                recommendedColors, textStyle, touchedSlot
            )
        }
    }
}

@Composable
private fun RowButtonBar(
    negative: DialogButtonBarAction?,
    positive: DialogButtonBarAction?,
    neutral: DialogButtonBarAction?,
    material: Boolean,
    colors: TextButtonColors,
    neutralColors: TextButtonColors,
    recommendedColors: TextButtonColors,
    textStyle: TextStyle,
    touchedSlot: MutableState<BarSlot?>
) {
    // 只保留非 null 的按钮，按 Negative / Neutral / Positive 顺序排列。
    val buttons = listOfNotNull(
        negative?.let { BarSlot.Negative to it },
        neutral?.let { BarSlot.Neutral to it },
        positive?.let { BarSlot.Positive to it }
    )
    val lastIndex = buttons.lastIndex
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DialogDefaults.buttonBarMinHeight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        buttons.forEachIndexed { index, (slot, action) ->
            val paddingStart = if (index == 0) DialogButtonBarDefaults.cellPaddingEdge else DialogButtonBarDefaults.cellPaddingCentral
            val paddingEnd = if (index == lastIndex) DialogButtonBarDefaults.cellPaddingEdge else DialogButtonBarDefaults.cellPaddingCentral
            // A recommended action takes recommendedColors even in the neutral slot; otherwise
            // only the neutral slot differs from the default colors.
            val buttonColors = if (action.recommended) recommendedColors
            else if (slot == BarSlot.Neutral) neutralColors
            else colors
            // weight(1f) on every cell splits the row evenly, so each cell gets the row width
            // divided by the button count. The draw-order modifier comes before padding, so its
            // zIndex and touch area cover the whole cell including the padding.
            BarButton(
                action,
                material,
                buttonColors,
                DialogDefaults.buttonBarMinHeight,
                textStyle,
                Modifier
                    .weight(1f)
                    .barCellDrawOrder(slot, touchedSlot)
                    .padding(
                        start = paddingStart,
                        end = paddingEnd,
                        top = DialogButtonBarDefaults.cellPaddingTop,
                        bottom = DialogButtonBarDefaults.cellPaddingBottom
                    )
            )
        }
    }
}

@Composable
private fun StackedButtonBar(
    negative: DialogButtonBarAction?, positive: DialogButtonBarAction?, neutral: DialogButtonBarAction?,
    barWidth: Dp, material: Boolean, colors: TextButtonColors, neutralColors: TextButtonColors,
    recommendedColors: TextButtonColors, textStyle: TextStyle,
    textMeasurer: TextMeasurer,
    density: Density,
    touchedSlot: MutableState<BarSlot?>
) {
    // Stacked order from top to bottom is Neutral, Positive, Negative, unlike the row's Negative,
    // Neutral, Positive.
    val slots = listOfNotNull(
        neutral?.let { BarSlot.Neutral to it },
        positive?.let { BarSlot.Positive to it },
        negative?.let { BarSlot.Negative to it }
    )
    // 标签可用宽度：去掉两侧 edge padding 与按钮内部水平 padding。
    val labelMaxWidth = barWidth - DialogButtonBarDefaults.cellPaddingEdge * 2 -
            DialogButtonBarDefaults.buttonHorizontalPadding * 2
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        slots.forEachIndexed { index, (slot, action) ->
            val isLast = index == slots.lastIndex
            // 标签单行放不下时按多行按钮处理，使用更大的最小高度。
            val lines = remember(action.text, labelMaxWidth, textStyle, density) {
                // Only 1 or 2 is produced. Here 2 only selects the taller multiline minimum
                // height; the real line count is capped by labelMaxLines in BarButton.
                if (labelsFit(listOf(action.text), labelMaxWidth, textStyle, textMeasurer, density)) 1 else 2
            }
            val buttonColors = if (action.recommended) recommendedColors
            else if (slot == BarSlot.Neutral) neutralColors
            else colors
            // Every cell has edge padding on both sides, matching what labelMaxWidth subtracts.
            // Cells have cellPaddingTop above and below, except that the last one uses
            // cellPaddingBottom below.
            BarButton(
                action, material, buttonColors,
                DialogButtonBarDefaults.run { if (lines > 1) stackedButtonMinHeightMultiline else stackedButtonMinHeight },
                textStyle,
                Modifier
                    .fillMaxWidth()
                    .barCellDrawOrder(slot, touchedSlot)
                    .padding(horizontal = DialogButtonBarDefaults.cellPaddingEdge)
                    .padding(
                        top = DialogButtonBarDefaults.cellPaddingTop,
                        bottom = if (isLast) DialogButtonBarDefaults.cellPaddingBottom else DialogButtonBarDefaults.cellPaddingTop
                    )
            )
        }
    }
}

@Composable
private fun BarButton(
    action: DialogButtonBarAction,
    material: Boolean,
    colors: TextButtonColors,
    minHeight: Dp,
    textStyle: TextStyle,
    modifier: Modifier = Modifier
) {
    // 将文字按钮配色映射为按钮配色，仅在 colors 变化时重建。
    val mappedColors = remember(colors) {
        ButtonColors(
            colors.color,
            colors.disabledColor,
            colors.textColor,
            colors.disabledTextColor
        )
    }
    // Without material no material type is passed. With it, a recommended action gets
    // DrawablePrimary and every other action gets DrawableSecondary.
    CouiButton(
        action.onClick,
        mappedColors,
        if (!material) null else if (action.recommended) ContentButtonMaterialType.DrawablePrimary else ContentButtonMaterialType.DrawableSecondary,
        modifier,
        action.enabled,
        true,
        ButtonDefaults.cornerRadius,
        0.dp,
        minHeight,
        DialogDefaults.buttonBarInsideMargin,
        interactionSource = null,
        indication = null
    ) {
        // A label that needs more than labelMaxLines lines is cut with an ellipsis instead of
        // making the button taller.
        Text(
            text = action.text,
            overflow = TextOverflow.Ellipsis,
            maxLines = DialogButtonBarDefaults.labelMaxLines,
            style = textStyle
        )
    }
}

/**
 * The cell whose slot matches touchedSlot gets zIndex 1 and all others 0, so the last pressed cell
 * draws above its neighbors.
 */
private fun Modifier.barCellDrawOrder(
    slot: BarSlot,
    touchedSlot: MutableState<BarSlot?>
): Modifier = zIndex(if (touchedSlot.value == slot) 1f else 0f).pointerInput(slot, touchedSlot) {
    awaitEachGesture {
        // Listening on the Initial pass with requireUnconsumed false lets this outer modifier see
        // the down before the button's own handler, whether or not it is consumed later. Nothing
        // is consumed here, so the button still receives the press.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Written on every press; reading it for zIndex then recomposes the cells and reorders
        // their drawing.
        touchedSlot.value = slot
    }
}

/** 行布局下单按钮可用标签宽度（不含内边距）。 */
private fun rowLabelWidth(barWidth: Dp, buttonCount: Int): Dp {
    // Zero buttons yield 0dp, which labelsFit treats as fitting.
    if (buttonCount <= 0) return 0.dp
    // Example: a 320dp bar with two buttons gives 160dp per cell before the button and cell
    // paddings are taken off.
    val cellWidth = barWidth / buttonCount
    return cellWidth - DialogButtonBarDefaults.buttonHorizontalPadding * 2 -
            DialogButtonBarDefaults.cellPaddingEdge -
            DialogButtonBarDefaults.cellPaddingCentral
}

private fun labelsFit(
    labels: List<String>,
    availableWidth: Dp,
    textStyle: TextStyle,
    textMeasurer: TextMeasurer,
    density: Density
): Boolean {
    val maxWidthPx = with(density) { availableWidth.roundToPx() }
    // A width that rounds to zero or less counts as fitting. So when the paddings use up the whole
    // cell, two buttons stay in a row.
    if (maxWidthPx <= 0) return true
    // Each label is measured on one unwrapped line, so its width is the full text width. Every
    // label must be no wider than the space, and an empty list fits.
    return labels.all { label ->
        textMeasurer.measure(text = label, style = textStyle, softWrap = false, maxLines = 1).size.width <= maxWidthPx
    }
}

/** 是否使用 Material 按钮，默认 false。 */
val LocalDialogMaterial: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
