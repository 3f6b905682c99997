/*
 * Renders a form row with an optional title, a single-line text field and an error message that
 * fades in and out, sized for its position within a card list. The card position sets both the
 * field's underline mode and extra top and bottom padding. A remembered copy of the last non-empty
 * error keeps the message text on screen while it fades out. When a title is present, a private
 * layout modifier trims the field's top padding so the field sits closer to the title.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.InputViewDefaults
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.TextField
import io.github.dortalor.coui.kmp.basic.TextFieldColors
import io.github.dortalor.coui.kmp.basic.TextFieldMode

/**
 * Fade-in and fade-out lengths in milliseconds for the error text, passed to tween below.
 */
private const val ERROR_APPEAR_DURATION = 217
private const val ERROR_DISAPPEAR_DURATION = 283
/**
 * Both fades use this one curve, so the error enters and leaves with the same easing.
 */
private val CouiEaseEasing = CubicBezierEasing(0.33f, 0.00f, 0.67f, 1.00f)

/**
 * COUI Input Preference with configurable styles.
 */
@Composable
fun InputPreference(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    hint: String = "",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    justShowFocusLine: Boolean = true,
    maxCount: Int? = null,
    showClearButton: Boolean = true,
    showPasswordToggle: Boolean = false,
    errorMessage: String = "",
    colors: InputPreferenceColors = InputPreferenceDefaults.inputPreferenceColors(),
    textFieldColors: TextFieldColors = InputViewDefaults.textFieldColors(),
    textStyle: TextStyle = InputViewDefaults.textStyle(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    insideMargin: PaddingValues = InputPreferenceDefaults.InsideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    interactionSource: MutableInteractionSource? = null,
) {
    // Null and empty titles both count as no title; this flag picks the field padding and the top
    // trim.
    val hasTitle = !title.isNullOrEmpty()
    // An empty errorMessage means no error; any non-empty text puts the field in its error state
    // and shows the message.
    val isError = errorMessage.isNotEmpty()
    // Decide background: if last row of card -> None(transparent), otherwise Line
    val isLastRow = cardListPosition == CardListPosition.Tail || cardListPosition == CardListPosition.Full
    // Full counts as a last row because a single-row card is both head and tail.
    val background = if (isLastRow) TextFieldMode.None else TextFieldMode.Line

    // Apply optional extra padding for card head/tail semantics
    val extraPaddingTop: Dp = when (cardListPosition) {
        // Full gets HeadOrTailPadding on both top and bottom, Head only on top; every other
        // position adds zero here.
        CardListPosition.Head, CardListPosition.Full -> CardListPosition.HeadOrTailPadding
        else -> 0.dp
    }
    val extraPaddingBottom: Dp = when (cardListPosition) {
        CardListPosition.Tail, CardListPosition.Full -> CardListPosition.HeadOrTailPadding
        else -> 0.dp
    }
    // Holds the most recent non-empty error across recompositions so the text survives after
    // errorMessage is cleared.
    var lastError by remember { mutableStateOf(errorMessage) }
    if (isError) {
        // SideEffect runs only after a composition is applied, so lastError records committed
        // error text. Clearing to an empty message skips this, so the previous text is kept.
        SideEffect { lastError = errorMessage }
    }
    // When errorMessage goes from "Too long" to "", isError is false but displayedError stays "Too
    // long". The fade-out then shows the old text instead of a blank line.
    val displayedError = if (isError) errorMessage else lastError

    // insideMargin is applied first as the outer inset, and the card-position padding is added
    // inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(insideMargin)
            .padding(top = extraPaddingTop, bottom = extraPaddingBottom),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title (if provided)
        if (!title.isNullOrEmpty()) {
            // Style and color are resolved only when a title is shown; the color follows the
            // enabled flag.
            val titleStyle = InputViewDefaults.titleTextStyle()
            val titleColor = colors.titleColor(enabled)
            Text(
                text = title,
                modifier = Modifier
                    .padding(
                        top = InputPreferenceDefaults.TitlePaddingTop,
                        bottom = InputPreferenceDefaults.TitlePaddingBottom,
                    )
                    .defaultMinSize(minHeight = InputPreferenceDefaults.TitleMinHeight),
                color = titleColor,
                style = titleStyle,
            )
        }

        // Inner TextField padding: when title exists, use the smaller padding
        val fieldPadding: Dp = if (hasTitle) InputPreferenceDefaults.FieldPaddingBottomWithTitle else InputPreferenceDefaults.FieldPaddingVertical

        // When a title exists, trim the field's top area after layout to reduce the
        // visual top spacing (measure full, then place with negative y offset).
        val innerFieldModifier = Modifier
            .fillMaxWidth()
            .then(if (hasTitle) Modifier.trimTop(fieldPadding) else Modifier)
        // Zero horizontal content padding leaves the side insets to insideMargin. titleTopPadding
        // is zero because the title is drawn separately above. singleLine is always true here.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = innerFieldModifier,
            mode = background,
            contentPadding = DpSize(width = 0.dp, height = fieldPadding),
            colors = textFieldColors,
            titleTopPadding = 0.dp,
            hint = hint,
            justShowFocusLine = justShowFocusLine,
            enabled = enabled,
            readOnly = readOnly,
            isError = isError,
            maxCount = maxCount,
            showClearButton = showClearButton,
            showPasswordToggle = showPasswordToggle,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
        )

        // Error text (if any) with small vertical padding
        AnimatedVisibility(
            visible = isError,
            enter = fadeIn(animationSpec = tween(durationMillis = ERROR_APPEAR_DURATION, delayMillis = 0, easing = CouiEaseEasing)),
            exit = fadeOut(animationSpec = tween(durationMillis = ERROR_DISAPPEAR_DURATION, delayMillis = 0, easing = CouiEaseEasing)),
        ) {
            // Shows displayedError rather than errorMessage, so the exit fade still has text to
            // render.
            io.github.dortalor.coui.kmp.basic.Text(
                text = displayedError,
                modifier = Modifier.padding(vertical = InputPreferenceDefaults.ErrorPaddingVertical),
                color = colors.errorColor,
                fontSize = InputPreferenceDefaults.ErrorFontSize,
            )
        }
    }
}

/**
 * Measures the content, then shrinks its height by [trim] and shifts it up by the same amount.
 */
private fun Modifier.trimTop(trim: Dp): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Capping at the measured height keeps the reported height from going negative: a 40px field
    // with a 60px trim gives trimPx 40 and height 0.
    val trimPx = trim.roundToPx().coerceAtMost(placeable.height)
    // A 100px-tall field with a 12px trim reports 88px, and its content is placed at y = -12. The
    // parent Column then lays out the next child 88px below the field's start.
    layout(placeable.width, placeable.height - trimPx) {
        placeable.place(0, -trimPx)
    }
}
