/*
 * Runs the content lambda into a fresh scope and emits each collected item as its own Column. Each
 * item gets a state object kept in a remembered map under its key. That state and the item's place
 * in the group reach the content through composition locals. Dividers read this row's and the next
 * row's states at draw time, so either row can hide the line between them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.anim.folmeSpring
import kotlin.math.roundToInt

val LocalCardListPosition: ProvidableCompositionLocal<CardListPosition> =
    staticCompositionLocalOf { CardListPosition.None }

val LocalCardListItem: ProvidableCompositionLocal<CardListItemState?> =
    staticCompositionLocalOf { null }

internal val DividerPressHideSpring: SpringSpec<Float> = folmeSpring(1f, 0.15f)

@Composable
fun CardListGroup(
    showDividers: Boolean = true,
    content: CardListGroupScope.() -> Unit,
) {
    val scope = CardListGroupScopeImpl().apply(content)
    val items = scope.items
    // Items without an explicit key fall back to their position.
    val keys = items.mapIndexed { index, item -> item.key ?: CardListGroupIndexKey(index) }
    // Survives recomposition, so a row keeps its state for as long as its key stays in the list.
    val itemStates = remember { mutableMapOf<Any, CardListItemState>() }
    // Two items with the same key share one state object.
    val slots = keys.map { key -> itemStates.getOrPut(key) { CardListItemState() } }
    val retainedKeys = keys.toSet()
    // Drops the states of removed items, so a key that comes back later starts with a fresh state.
    itemStates.keys.retainAll(retainedKeys)
    val dividerColor = DividerDefaults.DividerColor

    items.forEachIndexed { index, item ->
        key(keys[index]) {
            val slot = slots[index]
            val nextSlot = slots.getOrNull(index + 1)
            val rowModifier = if (showDividers && item.showDivider) {
                Modifier.cardListRowDivider(slot, nextSlot, dividerColor)
            } else {
                Modifier
            }
            CompositionLocalProvider(
                LocalCardListPosition provides cardListPositionOf(index, items.size),
                LocalCardListItem provides slot,
            ) {
                Column(modifier = rowModifier) {
                    item.content()
                }
            }
        }
    }
}

/**
 * Draws the divider below a row, hidden when either adjacent row is selected,
 * suppressed, or fully faded by a press.
 */
private fun Modifier.cardListRowDivider(
    slot: CardListItemState,
    nextSlot: CardListItemState?,
    dividerColor: Color,
): Modifier = this.drawWithContent {
    drawContent()
    if (!slot.isAttached) return@drawWithContent
    val topPosition = slot.position
    // Only rows in the Head or Middle position draw a line below themselves.
    if (topPosition != CardListPosition.Head && topPosition != CardListPosition.Middle) {
        return@drawWithContent
    }
    if (slot.selected || nextSlot?.selected == true) return@drawWithContent
    if (slot.dividerSuppressed || nextSlot?.dividerSuppressed == true) return@drawWithContent
    // The stronger press fade wins: a pressHide of 0.3 on this row and 0.7 on the next gives an
    // alpha of 0.3.
    val pressAlpha = maxOf(slot.pressHide, nextSlot?.pressHide ?: 0f)
    val alpha = 1f - pressAlpha
    if (alpha <= 0f) return@drawWithContent
    // Rounded to whole pixels with a minimum of 1, so a thickness of 0.4px still draws a 1px line.
    val strokeWidth = DividerDefaults.Thickness.toPx().roundToInt().coerceAtLeast(1).toFloat()
    val inset = DividerDefaults.CardInset.toPx()
    // A negative dividerStart counts as unset and falls back to the card inset.
    val start = slot.dividerStart.takeIf { it >= 0 }?.toFloat() ?: inset
    val end = size.width - inset
    if (end <= start) return@drawWithContent
    // Mirrors the line for RTL: with width 300, start 40 and end 284, the line sits at x 40 in LTR
    // and at x 16 in RTL.
    val left = if (layoutDirection == LayoutDirection.Rtl) size.width - end else start
    drawRect(
        color = dividerColor,
        topLeft = Offset(left, size.height - strokeWidth),
        size = Size(end - start, strokeWidth),
        alpha = alpha.coerceAtMost(1f),
    )
}
