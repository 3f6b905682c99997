/*
 * Helps popup anchors in Compose. A hover lock keeps an interaction source hovered while a popup
 * is open, and a click opener hides a visible soft keyboard and waits a delay that depends on
 * window height before opening. Color and text helpers style dropdown values. The lock uses
 * PopupAnchorHoverHolder to tell its own hover enters apart from others. The opener keeps its
 * pending coroutine in a remembered ClickSelectPendingOpen, so repeat clicks during the wait are
 * ignored.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps [interactionSource] in the hovered state while [locked] is true, entering hover again
 * whenever a hover exit arrives that the holder does not own.
 */
@Composable
fun PopupAnchorHoverLock(
    locked: Boolean,
    interactionSource: MutableInteractionSource,
) {
    // Keyed on the source, so a new source gets a fresh holder instead of one that tracks an enter
    // sent to the old source.
    val holder = remember(interactionSource) {
        PopupAnchorHoverHolder()
    }

    // Restarts when locked or the source changes, which cancels the previous collect. The unlocked
    // branch releases the held hover and ends the effect.
    LaunchedEffect(locked, interactionSource) {
        if (!locked) {
            holder.release(interactionSource)
            return@LaunchedEffect
        }

        if (!holder.isHolding) {
            holder.enter(interactionSource)
        }

        // An Exit paired with an enter the holder does not own triggers a new holder.enter, so the
        // source stays hovered for as long as the lock lasts.
        interactionSource.interactions.collect { interaction ->
            if (
                interaction is HoverInteraction.Exit &&
                !holder.owns(interaction.enter)
            ) {
                holder.enter(interactionSource)
            }
        }
    }

    // Cancelling the LaunchedEffect only stops the collect and never calls release, so leaving
    // composition needs this releaseNow to drop the held hover.
    DisposableEffect(interactionSource) {
        onDispose {
            holder.releaseNow(interactionSource)
        }
    }
}

/**
 * Returns the actual click-mode opener.
 *
 * When the soft keyboard is showing, it is hidden first and the menu opens after a short delay.
 */
@Composable
fun rememberClickSelectMenuOpener(
    onOpen: () -> Unit,
): () -> Unit {
    val coroutineScope = rememberCoroutineScope()
    val currentOnOpen by rememberUpdatedState(onOpen)
    val keyboardController = LocalSoftwareKeyboardController.current
    val currentKeyboardController by rememberUpdatedState(keyboardController)
    val imeInsets = WindowInsets.ime
    val currentImeInsets by rememberUpdatedState(imeInsets)
    val density = LocalDensity.current
    val currentDensity by rememberUpdatedState(density)
    val windowInfo = LocalWindowInfo.current
    val currentWindowInfo by rememberUpdatedState(windowInfo)
    val pendingOpen = remember {
        ClickSelectPendingOpen()
    }

    // The lambda stays the same across recompositions. Values read through rememberUpdatedState
    // are looked up at click time, so it always uses the latest callback, keyboard controller,
    // insets, density and window.
    return remember(coroutineScope, pendingOpen) {
        {
            val pendingJob = pendingOpen.job
            // While a delayed open is still running, clicks do nothing. Once the job completes or
            // is cancelled, the next click goes through.
            if (pendingJob?.isActive != true) {
                val activeKeyboardController = currentKeyboardController
                val hasVisibleKeyboard = currentImeInsets.getBottom(currentDensity) > 0
                if (activeKeyboardController == null || !hasVisibleKeyboard) {
                    currentOnOpen()
                } else {
                    activeKeyboardController.hide()
                    // containerSize is in pixels, so dividing by density gives dp. For example,
                    // 2400 px at 2.75 is about 873 dp, which is at least 840 and picks 240 ms.
                    // 1600 px at 2.0 is 800 dp, which picks 100 ms.
                    val windowHeightDp =
                        currentWindowInfo.containerSize.height / currentDensity.density
                    val delayMillis = if (
                        windowHeightDp >= CLICK_SELECT_TALL_WINDOW_HEIGHT_DP
                    ) {
                        CLICK_SELECT_IME_DELAY_TALL_MILLIS
                    } else {
                        CLICK_SELECT_IME_DELAY_MILLIS
                    }
                    pendingOpen.job = coroutineScope.launch {
                        delay(delayMillis)
                        currentOnOpen()
                    }
                }
            }
        }
    }
}

private const val CLICK_SELECT_IME_DELAY_MILLIS = 100L
private const val CLICK_SELECT_IME_DELAY_TALL_MILLIS = 240L
private const val CLICK_SELECT_TALL_WINDOW_HEIGHT_DP = 840f

/**
 * Both color helpers move one label tier lighter when disabled, and the arrow sits one tier below
 * the value text.
 */
@Composable
fun dropdownArrowColor(enabled: Boolean): Color =
    if (enabled) {
        COUITheme.colorScheme.labelTertiary
    } else {
        COUITheme.colorScheme.labelQuaternary
    }

@Composable
fun dropdownValueColor(enabled: Boolean): Color =
    if (enabled) {
        COUITheme.colorScheme.labelSecondary
    } else {
        COUITheme.colorScheme.labelTertiary
    }

@Composable
fun RowScope.DropdownValueText(
    text: String,
    color: Color,
) {
    // A weight with fill = false caps the text at the row space left but lets it shrink to its
    // content. It is end-aligned and ends with an ellipsis after two lines.
    Text(
        text = text,
        modifier = Modifier
            .padding(end = DropdownValueEndPadding)
            .align(Alignment.CenterVertically)
            .weight(1f, fill = false),
        textAlign = TextAlign.End,
        color = color,
        style = COUITheme.textStyles.bodyS,
        maxLines = DROPDOWN_VALUE_MAX_LINES,
        overflow = TextOverflow.Ellipsis,
    )
}

private const val DROPDOWN_VALUE_MAX_LINES = 2
private val DropdownValueEndPadding = 4.dp
