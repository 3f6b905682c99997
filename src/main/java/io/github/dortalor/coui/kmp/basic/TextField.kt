/*
 * Builds a COUI text field on BasicTextField with a TextFieldState, while the caller's String
 * value stays the source of truth. TextField syncs that value both ways with two effects, derives
 * a label animation state from text, focus and mode, masks passwords with an output
 * transformation, and sends IME actions to the matching KeyboardActions callback. TextFieldChrome
 * picks the outline colour and width from the enabled, error and focus flags, and shakes once when
 * the field enters error. It lays out a row of leading icon, label and text column, clear button,
 * password toggle, trailing icon and counter.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.maxLength
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.roundToInt

/** Label size in sp used when the text style's size is not given in sp. */
internal const val DefaultLabelFontSize = 16f

/** Size of the password toggle that [TextField] draws. */
val LocalTextFieldPasswordToggleSize = compositionLocalOf { TextFieldDefaults.PasswordIconSize }

/**
 * COUI text field. [mode] picks a rounded border ([TextFieldMode.Rectangle]), an underline
 * ([TextFieldMode.Line]) or no outline ([TextFieldMode.None]). [label] floats above the text once
 * there is text or focus; without a label, [hint] is shown while the field is empty. [maxLength]
 * caps the text, [maxCount] shows a "length/max" counter, and [showClearButton] shows a clear
 * button while the focused field holds text.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    mode: TextFieldMode = TextFieldMode.Rectangle,
    label: String = "",
    hint: String = "",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    isError: Boolean = false,
    maxLength: Int? = null,
    maxCount: Int? = null,
    showClearButton: Boolean = false,
    showPasswordToggle: Boolean = false,
    justShowFocusLine: Boolean = false,
    contentPadding: DpSize = TextFieldDefaults.insideMargin(mode),
    minHeight: Dp = TextFieldDefaults.minHeight(mode),
    cornerRadius: Dp = TextFieldDefaults.CornerRadius,
    titleTopPadding: Dp = TextFieldDefaults.LineLabelPaddingTop,
    colors: TextFieldColors = TextFieldDefaults.textFieldColors(),
    textStyle: TextStyle = TextFieldDefaults.textStyle(mode),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    interactionSource: MutableInteractionSource? = null,
) {
    // The state is seeded from the first value only. Later values reach it through the sync effect
    // below.
    val state = rememberTextFieldState(value)
    // rememberUpdatedState lets the long-running collector below read the latest value and
    // callback without restarting when they change.
    val currentValue by rememberUpdatedState(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Counts the edits reported through onValueChange, so each report recomposes this field.
    var reportedEdits by remember { mutableIntStateOf(0) }
    // The caller's value wins: a new value is written into the field state, and an edit the
    // caller did not take up (its value stayed the same) is undone.
    LaunchedEffect(value, reportedEdits) {
        // Example: the caller holds "ab" and ignores an edit to "abc". The collector reports "abc"
        // and bumps reportedEdits, so this effect restarts, sees "abc" differs from "ab", and
        // writes "ab" back with the cursor at the end. When the texts already match, nothing is
        // written, so an edit the caller takes up leaves the cursor where the user put it.
        if (state.text.toString() != value) state.setTextAndPlaceCursorAtEnd(value)
    }
    // Keyed on state only, so one collector runs for the whole life of the field. snapshotFlow
    // emits each time the text changes and drops repeats of an equal value.
    LaunchedEffect(state) {
        snapshotFlow { state.text.toString() }.collect { text ->
            if (text != currentValue) {
                currentOnValueChange(text)
                // The counter is bumped even when the caller keeps its old value, because only
                // then does the sync effect restart to undo the edit; value alone would not
                // change.
                reportedEdits++
            }
        }
    }

    // A caller-supplied source lets the caller observe focus and presses too. Otherwise a source
    // is remembered for this field alone.
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val isFocused = source.collectIsFocusedAsState()
    // Starts false, so a field with the password toggle shows its text masked at first.
    val passwordVisible = remember { mutableStateOf(false) }
    // With an empty label the hint takes the label's slot as shownLabel. While the field is empty,
    // useLabelAsPlaceholder keeps it in place even with focus.
    val useLabelAsPlaceholder = label.isEmpty()
    val shownLabel = label.ifEmpty { hint }
    // derivedStateOf re-runs when the text or focus state changes. The remember keys cover the
    // plain values it captures, so a new label or mode rebuilds it. Worked case in Rectangle mode
    // with a label: empty and unfocused gives Placeholder, empty and focused gives Floating, and
    // any text gives Floating.
    val labelState = remember(state, shownLabel, useLabelAsPlaceholder, mode) {
        derivedStateOf {
            when {
                shownLabel.isEmpty() -> LabelAnimState.Hidden
                // A hint stays in place while the field is empty, even with focus.
                state.text.isEmpty() && (!isFocused.value || useLabelAsPlaceholder) -> LabelAnimState.Placeholder
                // Without a border there is no room above the text, so the label stays inside
                // as long as the field is empty.
                mode == TextFieldMode.None && state.text.isEmpty() -> LabelAnimState.Normal
                // In None mode, once the field holds text, the label is hidden entirely instead of
                // floating.
                mode == TextFieldMode.None -> LabelAnimState.Hidden
                else -> LabelAnimState.Floating
            }
        }
    }
    // A disabled field always uses disabledTextColor. An enabled field keeps the style's colour,
    // or falls back to labelPrimary when that colour is unspecified.
    val resolvedTextStyle = textStyle.merge(
        TextStyle(color = if (enabled) textStyle.color.takeOrElse(COUITheme.colorScheme.labelPrimary) else colors.disabledTextColor)
    )
    // While the password is hidden, masking replaces the caller's visualTransformation. Once the
    // password is revealed, the caller's transformation applies again.
    val transformation = if (showPasswordToggle && !passwordVisible.value) {
        PasswordVisualTransformation()
    } else {
        visualTransformation
    }
    // Only a transformation other than VisualTransformation.None installs an output
    // transformation, so plain fields render the stored text directly.
    val outputTransformation = if (transformation == VisualTransformation.None) {
        null
    } else {
        OutputTransformation {
            // Bridges the VisualTransformation API by filtering the text and replacing all of it.
            // Only the filtered text is used and its offset mapping is dropped. As an output
            // transformation, it changes only what is shown, never the text held in state.
            val shown = transformation.filter(AnnotatedString(asCharSequence().toString())).text.text
            replace(0, length, shown)
        }
    }

    BasicTextField(
        state = state,
        modifier = modifier
            .titlePadding(mode, shownLabel, useLabelAsPlaceholder, titleTopPadding),
        enabled = enabled,
        readOnly = readOnly,
        inputTransformation = maxLength?.let { InputTransformation.maxLength(it) },
        textStyle = resolvedTextStyle,
        keyboardOptions = keyboardOptions,
        onKeyboardAction = { performDefault ->
            // KeyboardActions hold one callback per IME action; the one for this field's action
            // runs, or the default behaviour when none is set.
            when (keyboardOptions.imeAction) {
                // IME actions without a slot here, such as Default or None, fall through to null,
                // so performDefault runs for them.
                ImeAction.Done -> keyboardActions.onDone
                ImeAction.Go -> keyboardActions.onGo
                ImeAction.Next -> keyboardActions.onNext
                ImeAction.Previous -> keyboardActions.onPrevious
                ImeAction.Search -> keyboardActions.onSearch
                ImeAction.Send -> keyboardActions.onSend
                else -> null
            }?.invoke(KeyboardActionScopeImpl(performDefault)) ?: performDefault()
        },
        lineLimits = if (singleLine) {
            // Single line ignores maxLines. MultiLine caps the visible height at maxLines lines,
            // and text beyond that scrolls inside the field.
            TextFieldLineLimits.SingleLine
        } else {
            TextFieldLineLimits.MultiLine(maxHeightInLines = maxLines)
        },
        interactionSource = source,
        cursorBrush = SolidColor(if (isError) colors.errorColor else colors.borderColor),
        outputTransformation = outputTransformation,
        decorator = TextFieldDecoration(
            state = state,
            label = shownLabel,
            useLabelAsPlaceholder = useLabelAsPlaceholder,
            resolvedTextStyle = resolvedTextStyle,
            colors = colors,
            cornerRadius = cornerRadius,
            insideMargin = contentPadding,
            minHeight = minHeight,
            backgroundMode = mode,
            justShowFocusLine = justShowFocusLine,
            enabled = enabled,
            isError = isError,
            maxCount = maxCount,
            showClearButton = showClearButton,
            showPasswordToggle = showPasswordToggle,
            passwordVisible = passwordVisible,
            leadingIcon = leadingIcon ?: {},
            trailingIcon = trailingIcon ?: {},
            labelState = labelState,
            isFocused = isFocused
        )
    )
}

/**
 * Adapts BasicTextField's performDefault to the KeyboardActionScope that KeyboardActions callbacks
 * expect. Whatever action a callback passes to defaultKeyboardAction, the field's own default
 * action runs.
 */
private class KeyboardActionScopeImpl(
    private val performDefault: () -> Unit
) : KeyboardActionScope {
    override fun defaultKeyboardAction(imeAction: ImeAction) = performDefault()
}

/**
 * Takes the fallback as a value rather than a lambda, so the fallback is evaluated even when the
 * colour is specified. In resolvedTextStyle that fallback is the theme's labelPrimary.
 */
private fun Color.takeOrElse(other: Color): Color = if (this != Color.Unspecified) this else other

/** A floating label in Line mode needs [titleTopPadding] of room above the field. */
private fun Modifier.titlePadding(
    mode: TextFieldMode,
    label: String,
    useLabelAsPlaceholder: Boolean,
    titleTopPadding: Dp
): Modifier = if (mode == TextFieldMode.Line && label.isNotEmpty() && !useLabelAsPlaceholder) {
    padding(top = titleTopPadding)
} else {
    this
}

/**
 * Draws the outline, label, icons, clear button, password toggle and counter around the text
 * [content] of a [TextField].
 */
@Composable
internal fun TextFieldChrome(
    label: String,
    labelAnimState: LabelAnimState,
    showLabel: Boolean,
    labelFontSize: Float,
    colors: TextFieldColors,
    cornerRadius: Dp,
    insideMargin: DpSize,
    minHeight: Dp,
    backgroundMode: TextFieldMode,
    justShowFocusLine: Boolean,
    enabled: Boolean,
    isError: Boolean,
    counterText: String?,
    counterOverflow: Boolean,
    showClearButton: Boolean,
    onClear: (() -> Unit)?,
    showPasswordToggle: Boolean?,
    onPasswordToggle: () -> Unit,
    leadingIcon: @Composable () -> Unit,
    trailingIcon: @Composable () -> Unit,
    isFocused: Boolean,
    content: @Composable () -> Unit,
) {
    // Disabled outranks error, and error outranks focus. For example, a disabled field in error
    // still draws the disabled border colour.
    val outlineColor = when {
        !enabled -> colors.disabledBorderColor
        isError -> colors.errorColor
        isFocused -> colors.borderColor
        else -> colors.unfocusedBorderColor
    }
    // The width does not look at enabled, so a disabled field that is in error uses BorderWidth
    // with the disabled colour.
    val outlineWidth = if (isFocused || isError) TextFieldDefaults.BorderWidth else TextFieldDefaults.UnfocusedBorderWidth
    val iconColor = if (enabled) colors.iconColor else colors.disabledIconColor

    // A field turning to error shakes sideways once.
    val shake = remember { Animatable(0f) }
    // Runs on first composition and whenever isError changes, but only a value of true animates.
    // The keyframes move through 1, -1, 0.6 and -0.3 within 300 ms and settle at 0. The offset
    // below scales them by ShakeAmplitude, so the row swings to the positive side first.
    LaunchedEffect(isError) {
        if (isError) {
            shake.animateTo(0f, keyframes {
                durationMillis = 300
                1f at 50
                -1f at 125
                0.6f at 200
                -0.3f at 250
            })
        }
    }
    // Floating progress from 0 to 1. It animates both ways and drives the floating label's font
    // size and bottom padding.
    val floating by animateFloatAsState(if (labelAnimState == LabelAnimState.Floating) 1f else 0f)

    val shape = RoundedCornerShape(cornerRadius)
    val outline = when (backgroundMode) {
        TextFieldMode.Rectangle -> Modifier.border(outlineWidth, outlineColor, shape)
        TextFieldMode.Line -> Modifier.drawBehind {
            // With justShowFocusLine the underline is drawn only while the field has focus.
            if (!justShowFocusLine || isFocused || isError) {
                // The line is centred half a stroke above the bottom, so the whole stroke stays
                // inside the field's bounds.
                val stroke = outlineWidth.toPx()
                drawLine(
                    color = outlineColor,
                    start = Offset(0f, size.height - stroke / 2),
                    end = Offset(size.width, size.height - stroke / 2),
                    strokeWidth = stroke
                )
            }
        }
        TextFieldMode.None -> Modifier
    }

    // The shake is read inside the offset lambda, so each frame only re-places the row and does
    // not recompose it. The outline comes before the inner padding, so it frames the full padded
    // row.
    Row(
        modifier = Modifier
            .offset { IntOffset((shake.value * TextFieldDefaults.ShakeAmplitude.toPx()).roundToInt(), 0) }
            .then(outline)
            .defaultMinSize(minHeight = minHeight)
            .padding(horizontal = insideMargin.width, vertical = insideMargin.height),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leadingIcon()
        Column(modifier = Modifier.weight(1f)) {
            // The floating label is composed only while floating is above 0, and never in None
            // mode. Its size interpolates from labelFontSize sp at 0 to LabelFontSizeFloating at
            // 1.
            if (showLabel && backgroundMode != TextFieldMode.None && floating > 0f) {
                Text(
                    text = label,
                    color = if (isError) colors.errorColor else colors.labelColor,
                    fontSize = lerp(labelFontSize.sp, TextFieldDefaults.LabelFontSizeFloating, floating),
                    maxLines = 1,
                    modifier = Modifier.padding(bottom = TextFieldDefaults.LineLabelPaddingMiddle * floating)
                )
            }
            Box(contentAlignment = Alignment.CenterStart) {
                // Normal, the empty state of None mode, draws the label inside like a placeholder.
                // It shares one start-aligned Box with the text content, so the label and text
                // overlap.
                val placeholder = labelAnimState == LabelAnimState.Placeholder ||
                    labelAnimState == LabelAnimState.Normal
                if (placeholder && label.isNotEmpty()) {
                    Text(
                        text = label,
                        color = if (enabled) colors.labelColor else colors.disabledTextColor,
                        fontSize = labelFontSize.sp,
                        maxLines = 1
                    )
                }
                Box(modifier = Modifier.fillMaxWidth()) { content() }
            }
        }
        // The clear button needs both the flag and a handler. It is a filled circle in the icon
        // colour that carries an accessibility description.
        if (showClearButton && onClear != null) {
            Box(
                modifier = Modifier
                    .padding(start = TextFieldDefaults.PasswordButtonPaddingStart)
                    .size(TextFieldDefaults.ClearButtonVisualSize)
                    .clickable(onClick = onClear)
                    .semantics { contentDescription = "Clear" }
                    .background(iconColor, CircleShape)
            )
        }
        // A null value means no toggle; otherwise true means the password is visible, which
        // selects the open-eye shape and the "Hide password" description. The size comes from
        // LocalTextFieldPasswordToggleSize, so callers can change it with a
        // CompositionLocalProvider.
        if (showPasswordToggle != null) {
            val toggleSize = LocalTextFieldPasswordToggleSize.current
            Box(
                modifier = Modifier
                    .padding(start = TextFieldDefaults.PasswordButtonPaddingStart)
                    .size(toggleSize)
                    .clickable(enabled = enabled, onClick = onPasswordToggle)
                    .semantics { contentDescription = if (showPasswordToggle) "Hide password" else "Show password" },
                contentAlignment = Alignment.Center
            ) {
                // An open eye is a full oval, a closed one a flat bar.
                Box(
                    modifier = Modifier
                        .size(toggleSize * 0.7f, if (showPasswordToggle) toggleSize * 0.45f else toggleSize * 0.12f)
                        .background(iconColor, CircleShape)
                )
            }
        }
        trailingIcon()
        // The counter comes last in the row, after the trailing icon. It switches to
        // counterErrorColor when counterOverflow is set.
        if (counterText != null) {
            Text(
                text = counterText,
                color = if (counterOverflow) colors.counterErrorColor else colors.counterColor,
                fontSize = TextFieldDefaults.CounterFontSize,
                modifier = Modifier.padding(start = TextFieldDefaults.CounterPadding)
            )
        }
    }
}
