/*
 * Builds the body of an input dialog by handing a text field and a button bar to
 * DialogContentLayout, which draws the title, summary, background and dismissal through the
 * supplied popupHost. The field is picked by maxCount: a plain line-style TextField when it is
 * null, or an InputView with a character count otherwise. Both branches share one remembered
 * FocusRequester, so the field takes focus when the content appears. Button actions pass straight
 * to DialogButtonBar, and a null action is forwarded as it is.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.InputView
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldDefaults
import io.github.dortalor.coui.kmp.basic.TextField
import io.github.dortalor.coui.kmp.basic.TextFieldMode

/** 输入窗口内容布局（字段自定义）。 */
@Composable
fun InputDialogContentLayout(
    show: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    popupHost: @Composable (visible: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    titleColor: Color = Color.Unspecified,
    summary: String? = null,
    summaryColor: Color = Color.Unspecified,
    label: String = "",
    maxCount: Int? = null,
    showPasswordToggle: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    textFieldColors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    negative: DialogButtonBarAction? = null,
    positive: DialogButtonBarAction? = null,
    neutral: DialogButtonBarAction? = null,
    backgroundColor: Color = Color.Unspecified,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false
) {
    // The field is fully hoisted, so the caller must feed onValueChange back into value or typing
    // has no visible effect. customContentPaddingBottom is zero because the field carries its own
    // padding, and margins always come from DialogDefaults.
    DialogContentLayout(
        show = show,
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        title = title,
        titleColor = titleColor,
        summary = summary,
        summaryColor = summaryColor,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        topInset = topInset,
        materialStroke = materialStroke,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = popupHost,
        customContentPaddingBottom = 0.dp,
        customContent = {
            val focusRequester = remember { FocusRequester() }
            // Focus the input field once the content is shown
            LaunchedEffect(focusRequester) {
                // The effect is keyed on a remembered requester, so it runs once each time this
                // content enters composition, not on each keystroke. It runs after the field below
                // has been composed with the focusRequester modifier. Compose throws when a
                // requester is not attached to any node, and runCatching turns that into no focus
                // rather than a crash.
                runCatching { focusRequester.requestFocus() }
            }
            if (maxCount == null) {
                // With no limit (maxCount == null), the field is a line-mode TextField with a
                // clear button, padded vertically on both sides by editMarginVertical. Input wraps
                // up to InputDialogDefaults.maxLines lines.
                TextField(
                    value = value,
                    onValueChange = onValueChange,
                    mode = TextFieldMode.Line,
                    label = label,
                    showClearButton = true,
                    showPasswordToggle = showPasswordToggle,
                    modifier = Modifier
                        .padding(horizontal = InputDialogDefaults.fieldMarginHorizontal)
                        .padding(vertical = InputDialogDefaults.editMarginVertical)
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    keyboardOptions = keyboardOptions,
                    colors = textFieldColors,
                    maxLines = InputDialogDefaults.maxLines
                )
            } else {
                // With a limit, for example maxCount = 20, InputView shows the count alongside the
                // text. It uses bottom-only padding from inputMarginBottom instead of vertical
                // padding on both sides, so the spacing differs from the TextField branch. It sets
                // singleLine = false, so it wraps up to the same maxLines as the plain field.
                InputView(
                    value = value,
                    onValueChange = onValueChange,
                    label = label,
                    showCount = true,
                    maxCount = maxCount,
                    showPasswordToggle = showPasswordToggle,
                    keyboardOptions = keyboardOptions,
                    textFieldColors = textFieldColors,
                    singleLine = false,
                    maxLines = InputDialogDefaults.maxLines,
                    modifier = Modifier
                        .padding(horizontal = InputDialogDefaults.fieldMarginHorizontal)
                        .padding(bottom = InputDialogDefaults.inputMarginBottom)
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                )
            }
        },
        content = {
            DialogButtonBar(
                negative = negative,
                positive = positive,
                neutral = neutral
            )
        }
    )
}
