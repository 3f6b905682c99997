/*
 * Shows a text-input dialog inside a separate window. All of its parameters go to
 * InputDialogContentLayout, along with a popupHost lambda that wraps the layout's content in
 * WindowDialogHost. The layout chooses the visibility it passes to that host. Dismissals raised by
 * the host reach whichever onDismissRequest was passed most recently, because the callback is held
 * in remembered updated state. The layout also receives onDismissRequest and onDismissFinished
 * directly, so both the host and the layout can trigger dismissal.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldDefaults
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.InputDialogContentLayout

/**
 * This function keeps no text state of its own. The text comes only from value, and edits leave
 * only through onValueChange, so the caller must store each new string and pass it back in. The
 * button actions, colors, maxCount, keyboard options and the dim and stroke flags are handed to
 * the layout unchanged. topInset is read from windowDialogTopInset() each time this function
 * recomposes.
 */
@Composable
fun WindowInputDialog(
    show: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = DialogDefaults.titleColor(),
    summary: String? = null,
    summaryColor: Color = DialogDefaults.summaryColor(),
    label: String = "",
    maxCount: Int? = null,
    showPasswordToggle: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textFieldColors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    materialStroke: Boolean = false,
) {
    // The window host always dismisses through the latest callback
    val currentOnDismissRequest = rememberUpdatedState(onDismissRequest)
    // The host is driven by the visibility the layout passes to popupHost, not by show
    // directly. Its dismiss lambda looks up the callback only when invoked, so a null
    // onDismissRequest makes a host-side dismissal do nothing here. The layout also receives
    // onDismissRequest itself.
    InputDialogContentLayout(
        show = show,
        value = value,
        onValueChange = onValueChange,
        popupHost = { visible, hostContent ->
            WindowDialogHost(
                visible = visible,
                onDismissRequest = { currentOnDismissRequest.value?.invoke() },
                content = hostContent
            )
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        label = label,
        maxCount = maxCount,
        showPasswordToggle = showPasswordToggle,
        keyboardOptions = keyboardOptions,
        textFieldColors = textFieldColors,
        negative = negative,
        positive = positive,
        neutral = neutral,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        topInset = windowDialogTopInset(),
        materialStroke = materialStroke
    )
}
