/*
 * Decorates the text field by reading its text, label-animation and focus state on each
 * composition. From these it derives the character counter, clear-button and password-toggle
 * inputs. It passes them, together with the fixed styling values given to the constructor, to
 * TextFieldChrome, which draws everything around the inner text field. The only state changed here
 * is the text state, which the clear action empties, and passwordVisible, which the toggle lambda
 * flips.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.clearText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize

/**
 * Custom [TextFieldDecorator] for COUI's text field.
 */
internal class TextFieldDecoration(
    private val state: TextFieldState,
    private val label: String,
    private val useLabelAsPlaceholder: Boolean,
    private val resolvedTextStyle: TextStyle,
    private val colors: TextFieldColors,
    private val cornerRadius: Dp,
    private val insideMargin: DpSize,
    private val minHeight: Dp,
    private val backgroundMode: TextFieldMode,
    private val justShowFocusLine: Boolean,
    private val enabled: Boolean,
    private val isError: Boolean,
    private val maxCount: Int?,
    private val showClearButton: Boolean,
    private val showPasswordToggle: Boolean,
    private val passwordVisible: MutableState<Boolean>,
    private val leadingIcon: @Composable () -> Unit,
    private val trailingIcon: @Composable () -> Unit,
    private val labelState: State<LabelAnimState>,
    private val isFocused: State<Boolean>
) : TextFieldDecorator {

    @Composable
    override fun Decoration(innerTextField: @Composable () -> Unit) {
        // Read on every composition, so the counter text, overflow flag and clear-button
        // visibility follow each edit.
        val textLength = state.text.length
        val labelAnim = labelState.value
        // A separate label is drawn only when the label is not serving as the placeholder and has
        // text.
        val showLabel = !useLabelAsPlaceholder && label.isNotEmpty()
        val fontSize = resolvedTextStyle.fontSize
        // Only an sp size is used directly, for example 17.sp gives 17f; an unspecified or em size
        // falls back to DefaultLabelFontSize.
        val labelFontSize = if (fontSize.isSp) fontSize.value else DefaultLabelFontSize

        // With maxCount 20 and 5 characters this gives "5/20"; a null maxCount gives null, so no
        // counter is passed.
        val counterText = maxCount?.let { "$textLength/$it" }
        // Reaching the limit already counts as overflow: 20 of 20 gives true.
        val counterOverflow = maxCount != null && textLength >= maxCount
        // Visibility also needs the field to be enabled, focused and non-empty. The action below
        // exists whenever the feature is on, and is remembered per state so the lambda stays the
        // same across recompositions.
        val showClear = showClearButton && enabled && isFocused.value && textLength > 0
        val clearAction = if (showClearButton) {
            remember(state) { { state.clearText() } }
        } else null

        // Null tells TextFieldChrome there is no toggle; otherwise the current visibility is
        // passed.
        val passVisible = if (showPasswordToggle) passwordVisible.value else null
        // Remembered per passwordVisible holder and built even when the toggle is off; it inverts
        // the shared mutable value.
        val onPasswordToggle = remember(passwordVisible) {
            { passwordVisible.value = !passwordVisible.value }
        }

        TextFieldChrome(
            label = label,
            labelAnimState = labelAnim,
            showLabel = showLabel,
            labelFontSize = labelFontSize,
            colors = colors,
            cornerRadius = cornerRadius,
            insideMargin = insideMargin,
            minHeight = minHeight,
            backgroundMode = backgroundMode,
            justShowFocusLine = justShowFocusLine,
            enabled = enabled,
            isError = isError,
            counterText = counterText,
            counterOverflow = counterOverflow,
            showClearButton = showClear,
            onClear = clearAction,
            showPasswordToggle = passVisible,
            onPasswordToggle = onPasswordToggle,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            isFocused = isFocused.value,
            content = innerTextField
        )
    }
}
