/*
 * Draws a preference row that shows its current text value and, when clicked, opens an overlay
 * dialog with a single-line field for editing it. The row and the dialog share three pieces of
 * remembered state: whether the dialog is shown, whether the row is drawn as held down, and the
 * draft text. Typing changes only the draft. The caller's value changes only when the confirm
 * button is pressed, and cancelling or dismissing throws the draft away. The held-down look is
 * cleared only after the dialog has finished dismissing.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import io.github.dortalor.coui.kmp.basic.BasicComponentColors
import io.github.dortalor.coui.kmp.basic.BasicComponentDefaults
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldDefaults
import io.github.dortalor.coui.kmp.basic.TextField
import io.github.dortalor.coui.kmp.basic.TextFieldMode
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.layout.DialogButtonBar
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.overlay.OverlayDialog
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * The caller owns the value, and this function never writes it directly; it reports a confirmed
 * edit through onValueChange and every open or close of the dialog through onExpandedChange.
 */
@Composable
fun EditTextPreference(
    value: String,
    onValueChange: (String) -> Unit,
    title: String,
    positiveButtonText: String,
    negativeButtonText: String,
    modifier: Modifier = Modifier,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    dialogTitle: String = title,
    dialogMessage: String? = null,
    hint: String = "",
    showValue: Boolean = true,
    supportEmptyInput: Boolean = false,
    textFieldColors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    startAction: @Composable (() -> Unit)? = null,
    bottomAction: @Composable (() -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    enabled: Boolean = true,
    renderInRootScaffold: Boolean = true,
    onExpandedChange: ((Boolean) -> Unit)? = null,
) {
    val isDialogShown = remember { mutableStateOf(false) }
    val isHoldDown = remember { mutableStateOf(false) }
    // Seeded from value on the first composition only; later changes to value reach the draft only
    // when the dialog is next opened.
    val draft = remember { mutableStateOf(value) }

    // These wrappers let the remembered lambdas below read the newest value and callbacks without
    // being rebuilt, so a confirm always reports to the current onValueChange.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    // Only notifies the listener when the shown state actually changes.
    val setExpanded = remember {
        { expanded: Boolean ->
            if (isDialogShown.value != expanded) {
                isDialogShown.value = expanded
                currentOnExpandedChange?.invoke(expanded)
            }
        }
    }
    // Opening the dialog resets the edited text to the current value.
    val handleClick = remember(enabled) {
        {
            // Keying the remember on enabled rebuilds this lambda when enabled flips, so a
            // disabled row's click does nothing.
            if (enabled) {
                draft.value = currentValue
                // Keeps the row drawn as pressed while the dialog is open; closing the dialog does
                // not clear it, onDismissFinished does.
                isHoldDown.value = true
                setExpanded(true)
            }
        }
    }

    ArrowPreference(
        title = title,
        modifier = modifier,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        startAction = startAction,
        endActions = {
            if (showValue && value.isNotEmpty()) {
                // The value is shown only when showValue is set and the text is non-empty. A
                // weight without fill lets it take at most the leftover width, cut to one line
                // with an ellipsis.
                Text(
                    text = value,
                    modifier = Modifier.weight(weight = 1f, fill = false),
                    color = if (enabled) COUITheme.colorScheme.labelSecondary else COUITheme.colorScheme.disabledNeutral,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = COUITheme.textStyles.bodyS,
                )
            }
        },
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = handleClick,
        holdDownState = isHoldDown.value,
        enabled = enabled,
    )

    // Confirm is enabled only when supportEmptyInput is set or the draft is non-empty, so with the
    // default false, clearing the field disables the positive button. Confirming passes the draft
    // to the caller before closing. The negative button, like an outside dismiss, only closes and
    // leaves the value unchanged.
    OverlayDialog(
        show = isDialogShown.value,
        title = dialogTitle,
        summary = dialogMessage,
        onDismissRequest = { setExpanded(false) },
        onDismissFinished = { isHoldDown.value = false },
        renderInRootScaffold = renderInRootScaffold,
        content = {
            EditTextPreferenceDialogField(
                text = draft.value,
                onTextChange = { draft.value = it },
                hint = hint,
                textFieldColors = textFieldColors,
                keyboardOptions = keyboardOptions,
            )
        },
        bottomAction = {
            val dismissAction = DialogButtonBarAction(text = negativeButtonText, onClick = { setExpanded(false) })
            val confirmEnabled = supportEmptyInput || draft.value.isNotEmpty()
            DialogButtonBar(
                negative = dismissAction,
                positive = DialogButtonBarAction(text = positiveButtonText, enabled = confirmEnabled, onClick = {
                    currentOnValueChange(draft.value)
                    setExpanded(false)
                }),
            )
        },
    )
}

/**
 * Edits the draft text inside the dialog, asking for focus as soon as it enters composition.
 */
@Composable
private fun EditTextPreferenceDialogField(
    text: String,
    onTextChange: (String) -> Unit,
    hint: String,
    textFieldColors: TextFieldColors,
    keyboardOptions: KeyboardOptions,
) {
    val focusRequester = remember { FocusRequester() }
    // Keyed on a remembered requester, so focus is requested once per time the field enters
    // composition. runCatching keeps an exception from requestFocus from escaping the effect.
    LaunchedEffect(focusRequester) {
        runCatching { focusRequester.requestFocus() }
    }
    // A single-line field in line mode, with its minimum height and margins taken from
    // EditTextPreferenceDefaults.
    TextField(
        value = text,
        onValueChange = onTextChange,
        modifier = Modifier
            .padding(horizontal = EditTextPreferenceDefaults.FieldHorizontalMargin)
            .padding(bottom = EditTextPreferenceDefaults.FieldBottomMargin)
            .fillMaxWidth()
            .focusRequester(focusRequester),
        mode = TextFieldMode.Line,
        colors = textFieldColors,
        minHeight = EditTextPreferenceDefaults.FieldMinHeight,
        hint = hint,
        singleLine = true,
        keyboardOptions = keyboardOptions,
    )
}
