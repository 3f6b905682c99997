/*
 * Wraps content in a Box that opens a dropdown popup when the contextMenuGesture modifier invokes
 * its open callback, with a flag saying whether the press was long. Entries with no items are
 * dropped, and if none remain the gesture is disabled and no popup is composed. The expanded flag
 * is local state: handlePress sets it true and collapse, passed as the dismiss request, sets it
 * false. Each reports to onExpandedChange only on an actual change. One precise click state is
 * shared by the anchor modifier and the popup.
 */
package io.github.dortalor.coui.kmp.menu

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.preciseClickAnchor
import io.github.dortalor.coui.kmp.basic.rememberPreciseClickState
import io.github.dortalor.coui.kmp.popup.PopupAnchorHoverLock
import io.github.dortalor.coui.kmp.popup.WindowDropdownPopup

/**
 * 在组件上通过上下文菜单手势（如长按）打开下拉菜单。
 */
@Composable
fun WindowContextMenu(
    entries: List<DropdownEntry>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    maxHeight: Dp? = null,
    collapseOnSelection: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    anchorInteractionSource: MutableInteractionSource? = null,
    onExpandedChange: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val preciseClickState = rememberPreciseClickState()
    var expanded by remember { mutableStateOf(false) }
    // The lambdas below are remembered once, so these updated states let them read the latest
    // callback, haptic handler and flag rather than those of the first composition.
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    val currentHaptic by rememberUpdatedState(LocalHapticFeedback.current)
    val currentHapticEnabled by rememberUpdatedState(hapticFeedbackEnabled)
    // Recomputed only when entries changes; for example, three entries with one empty leave two.
    val nonEmptyEntries = remember(entries) { entries.filter { it.items.isNotEmpty() } }
    val hasEntries = nonEmptyEntries.isNotEmpty()
    anchorInteractionSource?.let { interactionSource ->
        PopupAnchorHoverLock(expanded, interactionSource)
    }
    val collapse = remember {
        {
            // This guard means repeated dismiss requests report false only once.
            if (expanded) {
                expanded = false
                currentOnExpandedChange?.invoke(false)
            }
        }
    }
    val handlePress = remember {
        { longPress: Boolean ->
            if (longPress && currentHapticEnabled) {
                currentHaptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // A second open while already expanded changes nothing and reports nothing.
            if (!expanded) {
                expanded = true
                currentOnExpandedChange?.invoke(true)
            }
            Unit
        }
    }
    // propagateMinConstraints passes the Box's minimum constraints on to content.
    Box(
        propagateMinConstraints = true,
        modifier = modifier
            .preciseClickAnchor(preciseClickState)
            .contextMenuGesture(
                enabled = enabled && hasEntries,
                onOpen = handlePress
            )
    ) {
        content()

        if (hasEntries) {
            WindowDropdownPopup(
                entries = nonEmptyEntries,
                expanded = expanded,
                onDismissRequest = collapse,
                maxHeight = maxHeight,
                colors = dropdownColors,
                collapseOnSelection = collapseOnSelection,
                preciseClickState = preciseClickState,
            )
        }
    }
}
