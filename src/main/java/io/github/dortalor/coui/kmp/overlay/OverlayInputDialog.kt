/*
 * Shows an input dialog through the overlay layer by passing every argument through to
 * InputDialogContentLayout and adding only a popup host built on OverlayDialogHost. The text is
 * hoisted state: the caller holds value and receives edits through onValueChange. The show flag
 * and the optional title, summary and button actions are also handed over unchanged.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldDefaults
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.InputDialogContentLayout

/**
 * Every parameter except renderInRootScaffold is forwarded under the same name to
 * InputDialogContentLayout. Defaults come from DialogDefaults and TextFieldDefaults, and the
 * optional parts default to null or an empty label.
 */
@Composable
fun OverlayInputDialog(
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
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false
) {
    // The popupHost lambda receives a visible flag and content from the layout and forwards both
    // to OverlayDialogHost. It also adds renderInRootScaffold, which is the only argument that
    // goes to the host rather than to the layout.
    InputDialogContentLayout(
        show = show,
        value = value,
        onValueChange = onValueChange,
        popupHost = { visible, content -> OverlayDialogHost(visible, renderInRootScaffold, content) },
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
        materialStroke = materialStroke
    )
}
