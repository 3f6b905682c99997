/*
 * Draws an input card made of a rounded background, an optional title and a TextField, with an
 * error line under the card that fades in and out. Each edit goes through handleValueChange, which
 * counts attempts to go past maxCount, cuts the text to maxCount and then passes it to the
 * caller's onValueChange. The caller must write that value back into value. Single-line mode lets
 * TextField draw the count. Multi-line mode hands the field to MultiInputArea, which adds
 * tap-to-focus and a MultiInputViewCount row that turns the count red for a while, using
 * overflowAttempts from InputView as a restart key.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos

/** 输入字号。 */
val InputFontSize = 15.sp

/**
 * Milliseconds for the tween that fades the error text in; used only with CouiEase.
 */
private const val ErrorAppearDuration = 217
/**
 * Milliseconds for the fade-out tween; displayedError keeps the old text on screen for this whole
 * fade.
 */
private const val ErrorDisappearDuration = 283
// 计数颜色过渡时长
private const val CountColorAnimDuration = 250
/**
 * Milliseconds passed to delay(); each restart of the count effect cancels a pending delay, so the
 * red colour clears this long after the last change at the limit.
 */
private const val CountErrorColorDelay = 1000L
/** 正弦缓入缓出：cos((1+x)·π)/2+0.5。 */
private val CountColorEasing = Easing { x -> cos((1f + x) * PI.toFloat()) / 2f + .5f }

/**
 * cou 样式输入框：在带圆角背景的卡片中放置一个 [TextField]，可选标题、输入计数、清除按钮、
 * 密码切换与错误提示。
 *
 * [singleLine] 为 true 时为单行输入；为 false 时为固定高度的多行输入区，计数单独显示在输入区下方右侧。
 * [maxCount] 大于 0 时，超出的输入会被截断后再经 [onValueChange] 传出。
 *
 * @param value 当前输入内容。
 * @param onValueChange 输入变化回调，传出截断后的值；调用方自行赋值给 [value]。
 * @param singleLine true 为单行，false 为多行。
 * @param maxLines 最大行数；默认单行为 1，多行为 [InputViewDefaults.maxLines]。
 * @param errorMessage 非空时在卡片下方淡入显示。
 */
@Composable
fun InputView(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "",
    label: String = "",
    enabled: Boolean = true,
    readOnly: Boolean = false,
    showCount: Boolean = false,
    maxCount: Int = 0,
    showClearButton: Boolean = false,
    showPasswordToggle: Boolean = false,
    errorMessage: String = "",
    cornerRadius: Dp = InputViewDefaults.cornerRadius,
    colors: InputViewColors = InputViewDefaults.inputViewColors(),
    textFieldColors: TextFieldColors = InputViewDefaults.textFieldColors(),
    textStyle: TextStyle = InputViewDefaults.textStyle(),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else InputViewDefaults.maxLines,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null,
) {
    // 保持最新的 onValueChange，供已记住的回调使用。
    val currentOnValueChange by rememberUpdatedState(onValueChange)

    // 超出 maxCount 的输入次数，用于触发多行计数的错误色。
    var overflowAttempts by remember { mutableIntStateOf(0) }

    // 在截断前用原始长度判断是否超出上限；只对外传出截断后的值。
    val handleValueChange = remember(maxCount) {
        { newValue: String ->
            if (maxCount > 0 && newValue.length > maxCount) {
                // For example, with maxCount 10, pasting 13 characters adds 1 here and passes on
                // the first 10. The counter grows even when the text the caller receives is
                // unchanged, which is what lets the count row react to it.
                overflowAttempts++
            }
            // When maxCount is 0 or negative, nothing is cut. The lambda is remembered per
            // maxCount but reads currentOnValueChange, so it always calls the latest callback.
            currentOnValueChange(if (maxCount > 0) newValue.take(maxCount) else newValue)
        }
    }
    // Any non-empty text counts, even whitespace; this flag also drives TextField's isError.
    val errorVisible = errorMessage.isNotEmpty()
    // Requiring a positive maxCount means a "length/0" count is never drawn.
    val countVisible = showCount && maxCount > 0

    // 保留最后一条非空错误文案，使淡出期间仍显示原文案。
    var displayedError by remember { mutableStateOf(errorMessage) }
    // This state write runs during composition. Once the values are equal it does not run again,
    // so it cannot loop. It is skipped while errorMessage is empty, which leaves the old text in
    // place during the fade.
    if (errorVisible && displayedError != errorMessage) {
        displayedError = errorMessage
    }

    // Controls whether the title is drawn and which single-line paddings apply.
    val hasTitle = title.isNotEmpty()

    // 输入框本身，由单行 / 多行布局分别传入修饰符。
    val field = @Composable { fieldModifier: Modifier ->
        TextField(
            value = value,
            onValueChange = handleValueChange,
            mode = TextFieldMode.None,
            contentPadding = DpSize(0.dp, 0.dp),
            colors = textFieldColors,
            label = label,
            enabled = enabled,
            readOnly = readOnly,
            isError = errorVisible,
            // 仅单行时由 TextField 显示计数；多行计数由 MultiInputArea 单独绘制。
            maxCount = if (countVisible && singleLine) maxCount else null,
            showClearButton = showClearButton,
            showPasswordToggle = showPasswordToggle,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            singleLine = singleLine,
            maxLines = maxLines,
            visualTransformation = visualTransformation,
            interactionSource = interactionSource,
            modifier = fieldModifier
        )
    }

    // The outer column stacks the card and the error line, so the caller's modifier covers both.
    Column(modifier = modifier) {
        // The card: title and field share one squircle background and the same horizontal padding.
        Column(
            modifier = Modifier
                .squircleBackground(colors.cardColor, cornerRadius, COUIRoundCorner.Normal.weight)
                .padding(horizontal = InputViewDefaults.contentPadding)
        ) {
            if (hasTitle) {
                Text(
                    text = title,
                    modifier = Modifier
                        .padding(
                            top = InputViewDefaults.titlePaddingTop,
                            bottom = InputViewDefaults.titlePaddingBottom
                        )
                        .defaultMinSize(minHeight = InputViewDefaults.titleMinHeight),
                    color = colors.titleColor(enabled),
                    style = InputViewDefaults.titleTextStyle()
                )
            }

            // In multi-line mode, tap-to-focus is enabled only when the view is enabled and not
            // read-only. The length passed down is capped at maxCount, so a 12-character value
            // with maxCount 10 shows as 10.
            if (singleLine) {
                // 单行：有标题时顶部不留白，底部使用带标题的间距。
                val fieldPaddingTop =
                    if (hasTitle) 0.dp else InputViewDefaults.fieldPaddingVertical
                // With a title, the field has no top gap and uses fieldPaddingBottomWithTitle
                // below; without one, fieldPaddingVertical applies on both sides.
                val fieldPaddingBottom =
                    if (hasTitle) InputViewDefaults.fieldPaddingBottomWithTitle
                    else InputViewDefaults.fieldPaddingVertical
                // The field fills the card width; the outer padding comes from the horizontal
                // padding above.
                field(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = fieldPaddingTop, bottom = fieldPaddingBottom)
                )
            } else {
                // 多行：输入区 + 底部计数。
                MultiInputArea(
                    enabled = enabled && !readOnly,
                    countVisible = countVisible,
                    length = value.length.coerceAtMost(maxCount.coerceAtLeast(0)),
                    maxCount = maxCount,
                    overflowAttempts = overflowAttempts,
                    colors = colors,
                    field = field
                )
            }
        }

        // 错误文案在卡片下方淡入淡出。
        AnimatedVisibility(
            visible = errorVisible,
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = ErrorAppearDuration,
                    easing = CouiEase
                )
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = ErrorDisappearDuration,
                    easing = CouiEase
                )
            )
        ) {
            // Shows displayedError rather than errorMessage, so the exit fade still shows the last
            // text after errorMessage becomes empty.
            Text(
                text = displayedError,
                modifier = Modifier.padding(
                    start = InputViewDefaults.contentPadding,
                    top = InputViewDefaults.errorPaddingTop,
                    end = InputViewDefaults.contentPadding
                ),
                color = colors.errorColor,
                fontSize = InputViewDefaults.errorFontSize
            )
        }
    }
}

/**
 * 多行输入区：固定高度，输入框占满剩余空间，计数显示在下方。
 * 点击输入区时请求焦点并弹出键盘。
 */
@Composable
private fun MultiInputArea(
    enabled: Boolean,
    countVisible: Boolean,
    length: Int,
    maxCount: Int,
    overflowAttempts: Int,
    colors: InputViewColors,
    field: @Composable (Modifier) -> Unit,
) {
    // Remembered so the same requester stays attached to the field through the focusRequester
    // modifier; requestFocus needs that link.
    val focusRequester = remember { FocusRequester() }
    // May be null on platforms without a soft keyboard controller; the call below is then skipped.
    val keyboardController = LocalSoftwareKeyboardController.current
    // The pointerInput block restarts only when focusRequester changes, not when enabled changes,
    // so it reads the latest value through this state.
    val currentEnabled by rememberUpdatedState(enabled)
    Column(
        Modifier
            .fillMaxWidth()
            .height(InputViewDefaults.multiInputHeight)
            .padding(bottom = InputViewDefaults.multiCountMarginBottom)
    ) {
        // weight(1f) gives the field box whatever height the count row leaves inside the fixed
        // multiInputHeight.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(focusRequester) {
                    // Taps anywhere in the box, including the padding around the field, focus the
                    // field.
                    detectTapGestures(
                        onTap = {
                            if (currentEnabled) {
                                // 请求焦点可能失败，失败时忽略，仍尝试弹出键盘。
                                runCatching { focusRequester.requestFocus() }
                                // Called even when requestFocus threw, since that failure is
                                // swallowed above.
                                keyboardController?.show()
                            }
                        }
                    )
                }
        ) {
            // The focusRequester modifier is what makes the tap handler able to focus this field.
            field(
                Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    // 显示计数时底部不留白，由计数行占据。
                    .padding(
                        top = InputViewDefaults.multiFieldPadding,
                        bottom = if (countVisible) 0.dp else InputViewDefaults.multiFieldPadding,
                    )
            )
        }
        // Without a count, the field keeps its bottom padding and no row is added.
        if (countVisible) {
            // Because length is capped, atLimit is true exactly when length equals maxCount; for
            // example 10/10.
            MultiInputViewCount(
                length = length,
                maxCount = maxCount,
                atLimit = length >= maxCount,
                overflowAttempts = overflowAttempts,
                colors = colors
            )
        }
    }
}

/**
 * 多行输入的计数行（右对齐）。
 *
 * 长度达到上限后的每次输入都会让计数变为错误色，约 [CountErrorColorDelay] 毫秒无新输入后
 * 再渐变回计数色。
 */
@Composable
private fun MultiInputViewCount(
    length: Int,
    maxCount: Int,
    atLimit: Boolean,
    overflowAttempts: Int,
    colors: InputViewColors,
) {
    // Picks the target colour of the count; the effect below switches it.
    var overflowShown by remember { mutableStateOf(false) }

    // 用于区分首次组合与后续变化。
    val isFirst = remember { booleanArrayOf(true) }

    // 首次组合不触发错误色；之后到达上限时亮错误色，延时后恢复。
    val effectBlock: suspend CoroutineScope.() -> Unit = remember(isFirst, atLimit) {
        {
            // The first run only clears the flag, so a field that is already at the limit on its
            // first composition does not turn red.
            if (isFirst[0]) {
                isFirst[0] = false
            } else {
                // When not at the limit, for example after a deletion, the colour goes back to
                // normal at once.
                if (atLimit) {
                    overflowShown = true
                    // A new key (a new length, a change in atLimit or another overflow attempt)
                    // cancels this coroutine here. The new run sets the colour to red again, so it
                    // stays red until the input has been quiet for the whole delay.
                    delay(CountErrorColorDelay)
                }
                // Example: at 10/10, a typed character raises overflowAttempts from 3 to 4 while
                // the length stays 10. The effect restarts and the count is red for 1000 ms, then
                // turns back here.
                overflowShown = false
            }
        }
    }
    // overflowAttempts 作为 key：长度不变的超限输入也能重新触发。
    LaunchedEffect(length, atLimit, overflowAttempts, block = effectBlock)

    // Both switches animate over CountColorAnimDuration with the sine in-out easing, so even a
    // short red flash fades smoothly.
    val countColor by animateColorAsState(
        targetValue = if (overflowShown) colors.errorColor else colors.countColor,
        animationSpec = tween(CountColorAnimDuration, easing = CountColorEasing)
    )

    // CenterEnd aligns the count to the right under the field.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // Shows text such as "7/10", using the capped length.
        Text(
            text = "$length/$maxCount",
            color = countColor,
            fontSize = InputViewDefaults.multiCountFontSize
        )
    }
}
