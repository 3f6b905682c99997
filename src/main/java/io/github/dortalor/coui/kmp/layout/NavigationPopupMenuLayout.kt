/*
 * Draws a popup list of dropdown items as a column with one clickable row per item. Clicking a row
 * first calls the dismiss callback passed most recently, then the item's own action. Each row
 * shows an optional icon and then bold text whose color follows the item's enabled flag, using the
 * colors passed in.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.popupListItem
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
internal fun NavigationPopupMenuContent(
    items: List<DropdownItem>,
    dropdownColors: DropdownColors,
    onDismissRequest: () -> Unit,
) {
    // Reading the callback through updated state means each click lambda is rebuilt with, and so
    // calls, the newest dismiss callback rather than the one captured at first composition.
    val currentOnDismissRequest by rememberUpdatedState(onDismissRequest)
    ListPopupColumn {
        items.forEachIndexed { index, item ->
            key(index) {
                // Dismiss the popup first, then run the item's own action.
                val onClick: () -> Unit = remember(currentOnDismissRequest, item) {
                    {
                        currentOnDismissRequest()
                        // An item with no action of its own only dismisses the popup.
                        item.onClick?.invoke()
                    }
                }
                NavigationPopupMenuRow(
                    item = item,
                    dropdownColors = dropdownColors,
                    onClick = onClick,
                )
            }
        }
    }
}

@Composable
private fun NavigationPopupMenuRow(
    item: DropdownItem,
    dropdownColors: DropdownColors,
    onClick: () -> Unit,
) {
    // Vertical padding comes after popupListItem in the chain, so the clickable area includes it.
    val rowModifier = Modifier
        .popupListItem(
            selected = item.selected,
            enabled = item.enabled,
            role = Role.Button,
            hasIcon = item.icon != null,
            onClick = onClick,
        )
        .padding(vertical = NavigationPopupMenuDefaults.itemVerticalPadding)

    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets only start padding, while the text is padded on both sides, so the gap
        // between icon and text is one horizontal padding.
        item.icon?.let { icon ->
            icon(
                Modifier.padding(start = NavigationPopupMenuDefaults.itemHorizontalPadding)
            )
        }

        Text(
            text = item.text,
            modifier = Modifier.padding(
                horizontal = NavigationPopupMenuDefaults.itemHorizontalPadding,
            ),
            color = if (item.enabled) {
                dropdownColors.contentColor
            } else {
                dropdownColors.disabledContentColor
            },
            fontWeight = FontWeight.Bold,
            style = COUITheme.textStyles.bodyXL,
        )
    }
}
