/*
 * Shows list, single-choice and multi-choice dialogs in their own platform dialog window by
 * passing their parameters to shared content layouts. Each dialog also gives the layout two extra
 * things: the top inset from windowDialogTopInset as topInset, and a popupHost lambda
 * that wraps the layout's content in WindowDialogHost. The visible flag that the layout hands to
 * popupHost decides whether the platform window exists at all. Dismiss callbacks go through
 * rememberUpdatedState, so the window's dismiss lambda stays the same object but still calls the
 * caller's newest onDismissRequest. The choice variants turn a selected index or a checked list
 * into an isChecked predicate and an action callback.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import io.github.dortalor.coui.kmp.layout.ChoiceDialogContentLayout
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.ListDialogColors
import io.github.dortalor.coui.kmp.layout.ListDialogContentLayout
import io.github.dortalor.coui.kmp.layout.ListDialogDefaults
import io.github.dortalor.coui.kmp.layout.ListDialogItem
import io.github.dortalor.coui.kmp.layout.toggleMultiChoice
import io.github.dortalor.coui.kmp.utils.RemovePlatformDialogDefaultEffects
import io.github.dortalor.coui.kmp.utils.WindowNavigationEventScope
import io.github.dortalor.coui.kmp.utils.platformDialogProperties

/**
 * Plain list dialog: a tapped row's index goes straight to onItemClick with no selection state
 * kept here, so the caller decides what a tap means.
 */
@Composable
fun WindowListDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    onItemClick: (index: Int) -> Unit,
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
    materialStroke: Boolean = false,
) {
    // The State's value is refreshed on every recomposition, and the dismiss lambda below reads it
    // only when it is called. A later onDismissRequest is therefore honoured without building a
    // new lambda, and when it is null the window's dismiss does nothing.
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    // Read here in the enclosing composition, not inside the dialog window, so the insets come
    // from the window that opens the dialog.
    val windowTopInset = windowDialogTopInset()

    // onDismissRequest is passed both raw to the layout and, through the wrapped dismiss lambda,
    // to the platform window host.
    ListDialogContentLayout(
        show = show,
        items = items,
        onItemClick = onItemClick,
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
        topInset = windowTopInset,
        materialStroke = materialStroke,
        popupHost = { visible, content ->
            val dismiss = remember<() -> Unit>(currentOnDismissRequest) {
                { currentOnDismissRequest.value?.invoke() }
            }
            WindowDialogHost(
                visible = visible,
                onDismissRequest = dismiss,
                content = content,
            )
        },
    )
}

/**
 * Single-choice dialog whose selection is owned by the caller: a tapped row's index goes to
 * onSelectedIndexChange, and the shown check only moves when the caller passes a new
 * selectedIndex.
 */
@Composable
fun WindowSingleChoiceDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    selectedIndex: Int,
    onSelectedIndexChange: (index: Int) -> Unit,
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
    materialStroke: Boolean = false,
) {
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val windowTopInset = windowDialogTopInset()
    // Captures selectedIndex directly, so it is keyed on it and rebuilt when it changes. With
    // selectedIndex = 2 only row 2 reads as checked, and with -1 or any index past the last item
    // no row is checked.
    val isSelected = remember(selectedIndex) {
        { index: Int -> index == selectedIndex }
    }

    ChoiceDialogContentLayout(
        show = show,
        items = items,
        checked = isSelected,
        multiChoice = false,
        onItemClick = onSelectedIndexChange,
        popupHost = { visible, content ->
            val dismiss = remember<() -> Unit>(currentOnDismissRequest) {
                { currentOnDismissRequest.value?.invoke() }
            }
            WindowDialogHost(
                visible = visible,
                onDismissRequest = dismiss,
                content = content,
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
        topInset = windowTopInset,
        materialStroke = materialStroke,
    )
}

/**
 * Multi-choice dialog where checked[i] holds the state of items[i]; toggling is left to
 * toggleMultiChoice, which receives maxCheckedCount and the caller's callbacks.
 */
@Composable
fun WindowMultiChoiceDialog(
    show: Boolean,
    items: List<ListDialogItem>,
    checked: List<Boolean>,
    onCheckedChange: (index: Int, checked: Boolean) -> Unit,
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
    materialStroke: Boolean = false,
) {
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    val windowTopInset = windowDialogTopInset()
    // These three are read through State inside onToggle, so a new list or new callbacks reach the
    // toggle logic without rebuilding the lambda.
    val currentChecked = rememberUpdatedState(checked)
    val currentOnCheckedChange = rememberUpdatedState(onCheckedChange)
    val currentOnMaxCheckedReached = rememberUpdatedState(onMaxCheckedReached)
    // Rebuilt whenever checked changes because it captures the list itself. A list shorter than
    // items is allowed: with checked = [true, false] and three items, index 2 falls to getOrElse
    // and reads as false.
    val isChecked = remember(checked) {
        { index: Int -> checked.getOrElse(index) { false } }
    }
    // The State holders stay the same objects across recompositions, so in practice this lambda is
    // rebuilt only when maxCheckedCount changes, the one value it captures directly.
    val onToggle = remember(
        maxCheckedCount,
        currentChecked,
        currentOnCheckedChange,
        currentOnMaxCheckedReached,
    ) {
        { index: Int ->
            toggleMultiChoice(
                checked = currentChecked.value,
                index = index,
                maxCheckedCount = maxCheckedCount,
                onCheckedChange = currentOnCheckedChange.value,
                onMaxCheckedReached = currentOnMaxCheckedReached.value,
            )
        }
    }

    ChoiceDialogContentLayout(
        show = show,
        items = items,
        checked = isChecked,
        multiChoice = true,
        onItemClick = onToggle,
        popupHost = { visible, content ->
            val dismiss = remember<() -> Unit>(currentOnDismissRequest) {
                { currentOnDismissRequest.value?.invoke() }
            }
            WindowDialogHost(
                visible = visible,
                onDismissRequest = dismiss,
                content = content,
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
        topInset = windowTopInset,
        materialStroke = materialStroke,
    )
}

/**
 * Hosts dialog content in a platform Dialog only while visible is true. Returning early removes
 * the Dialog from composition, which closes its window.
 */
@Composable
fun WindowDialogHost(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    if (!visible) return

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = platformDialogProperties(),
    ) {
        // Runs inside the new window before the caller's content, so the platform's default dialog
        // effects are handled first.
        RemovePlatformDialogDefaultEffects()
        // Content is composed inside this scope so it sits within the window's navigation event
        // handling.
        WindowNavigationEventScope {
            content()
        }
    }
}

// Largest top inset among the status bar, caption bar and display cutout.
@Composable
fun windowDialogTopInset(): Dp {
    val statusBarsTop =
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionBarTop =
        WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val displayCutoutTop =
        WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // Keyed on all three values, so the maximum is only recomputed when one of them changes. For
    // example, with a status bar of 24.dp, no caption bar and a cutout of 32.dp, the result is
    // 32.dp.
    return remember(statusBarsTop, captionBarTop, displayCutoutTop) {
        maxOf(statusBarsTop, captionBarTop, displayCutoutTop)
    }
}
