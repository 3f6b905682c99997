/*
 * Three dialog composables (a plain list, single choice and multiple choice) each hand their
 * arguments to a shared layout from the layout package and supply a popup host that routes to
 * OverlayDialogHost. Only the item-state logic differs between them. The plain list forwards
 * clicks as they are. The single-choice dialog turns selectedIndex into a predicate. The
 * multi-choice dialog reads checked states from a list and sends clicks through toggleMultiChoice.
 * OverlayDialogHost turns the plain visible flag into the MutableState that
 * COUIPopupUtils.DialogLayout expects.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.layout.ChoiceDialogContentLayout
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.ListDialogColors
import io.github.dortalor.coui.kmp.layout.ListDialogContentLayout
import io.github.dortalor.coui.kmp.layout.ListDialogDefaults
import io.github.dortalor.coui.kmp.layout.ListDialogItem
import io.github.dortalor.coui.kmp.layout.toggleMultiChoice
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * Keeps no selection state: onItemClick receives the tapped item's index, and every other argument
 * goes unchanged to ListDialogContentLayout.
 */
@Composable
fun OverlayListDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = DialogDefaults.titleColor(),
    summary: String? = null,
    summaryColor: Color = DialogDefaults.summaryColor(),
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
) {
    // The layout calls popupHost with its own visible flag and content; renderInRootScaffold is
    // captured from this call because the layout does not receive it directly.
    ListDialogContentLayout(
        show = show,
        items = items,
        onItemClick = onItemClick,
        popupHost = { visible, content ->
            OverlayDialogHost(
                visible = visible,
                renderInRootScaffold = renderInRootScaffold,
                content = content
            )
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        negative = negative,
        positive = positive,
        neutral = neutral,
        colors = colors,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        materialStroke = materialStroke
    )
}

/**
 * The caller owns the selection: a tap only reports the index through onSelectedIndexChange, so
 * the mark moves only after the caller passes the new selectedIndex back in.
 */
@Composable
fun OverlaySingleChoiceDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    selectedIndex: Int,
    onSelectedIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = DialogDefaults.titleColor(),
    summary: String? = null,
    summaryColor: Color = DialogDefaults.summaryColor(),
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
) {
    // Rebuilt only when selectedIndex changes, so the layout sees the same lambda across other
    // recompositions; with selectedIndex 2, index 2 is selected and all others are not, and an
    // index matching no item marks nothing.
    val isSelected = remember(selectedIndex) { { index: Int -> index == selectedIndex } }

    // multiChoice = false is what distinguishes this from the multi-choice variant sharing
    // ChoiceDialogContentLayout.
    ChoiceDialogContentLayout(
        show = show,
        items = items,
        checked = isSelected,
        multiChoice = false,
        onItemClick = onSelectedIndexChange,
        popupHost = { visible, content ->
            OverlayDialogHost(
                visible = visible,
                renderInRootScaffold = renderInRootScaffold,
                content = content
            )
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        negative = negative,
        positive = positive,
        neutral = neutral,
        colors = colors,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        materialStroke = materialStroke
    )
}

/**
 * checked is matched to items by position and owned by the caller, who must apply each
 * onCheckedChange(index, value) to it; maxCheckedCount and onMaxCheckedReached are only passed on
 * to toggleMultiChoice.
 */
@Composable
fun OverlayMultiChoiceDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    checked: List<Boolean>,
    onCheckedChange: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = DialogDefaults.titleColor(),
    summary: String? = null,
    summaryColor: Color = DialogDefaults.summaryColor(),
    maxCheckedCount: Int = 0,
    onMaxCheckedReached: (() -> Unit)? = null,
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    colors: ListDialogColors = ListDialogDefaults.listDialogColors(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
) {
    // These wrappers let the toggle lambda below, which is remembered only per maxCheckedCount,
    // read values from the latest recomposition instead of those captured when it was created.
    val currentChecked by rememberUpdatedState(checked)
    val currentOnCheckedChange by rememberUpdatedState(onCheckedChange)
    val currentOnMaxCheckedReached by rememberUpdatedState(onMaxCheckedReached)
    // getOrElse treats any index past the end of checked as unchecked; with checked [true, false],
    // index 0 is checked and indexes 1 and 3 are not.
    val isChecked = remember(checked) { { index: Int -> checked.getOrElse(index) { false } } }
    // The latest checked list and callbacks are read when an item is toggled.
    val onItemCheckedChange = remember(
        maxCheckedCount
    ) {
        { index: Int ->
            toggleMultiChoice(
                checked = currentChecked,
                index = index,
                maxCheckedCount = maxCheckedCount,
                onCheckedChange = currentOnCheckedChange,
                onMaxCheckedReached = currentOnMaxCheckedReached
            )
        }
    }

    // Taps go to onItemCheckedChange rather than straight to the caller, so the max-count rule is
    // applied before onCheckedChange runs.
    ChoiceDialogContentLayout(
        show = show,
        items = items,
        checked = isChecked,
        multiChoice = true,
        onItemClick = onItemCheckedChange,
        popupHost = { visible, content ->
            OverlayDialogHost(
                visible = visible,
                renderInRootScaffold = renderInRootScaffold,
                content = content
            )
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        negative = negative,
        positive = positive,
        neutral = neutral,
        colors = colors,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        materialStroke = materialStroke
    )
}

/**
 * Adapts a Boolean visibility flag to COUIPopupUtils.DialogLayout; the enter/exit animation and
 * dimming are left to the layout composables that call this host.
 */
@Composable
fun OverlayDialogHost(
    visible: Boolean,
    renderInRootScaffold: Boolean,
    content: @Composable () -> Unit,
) {
    // The same MutableState instance is kept across recompositions so DialogLayout keeps observing
    // one object.
    val visibleState = remember { mutableStateOf(false) }
    // Written on every recomposition, so the state always mirrors the latest visible argument, and
    // DialogLayout reacts when it flips.
    visibleState.value = visible

    // No enter or exit transition, dim or inset padding is applied at this level.
    COUIPopupUtils.DialogLayout(
        show = visibleState,
        enterTransition = EnterTransition.None,
        exitTransition = ExitTransition.None,
        enableWindowDim = false,
        defaultWindowInsetsPadding = false,
        renderInRootScaffold = renderInRootScaffold,
    ) {
        // Whatever the calling layout supplied is drawn inside the popup with no extra wrapping
        // here.
        content()
    }
}
