/*
 * Shows a paged guide dialog inside a separate platform Dialog window. GuideDialogContentLayout
 * receives every styling and callback parameter unchanged, plus a popupHost lambda and a top
 * inset. When the layout calls popupHost with visible set to true, the host opens the window and
 * draws the layout's content inside it. The top inset comes from the current window insets.
 */
package io.github.dortalor.coui.kmp.window

import androidx.compose.foundation.layout.PaddingValues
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
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.GuideDialogColors
import io.github.dortalor.coui.kmp.layout.GuideDialogContentLayout
import io.github.dortalor.coui.kmp.layout.GuideDialogDefaults
import io.github.dortalor.coui.kmp.layout.GuideDialogPage
import io.github.dortalor.coui.kmp.utils.RemovePlatformDialogDefaultEffects
import io.github.dortalor.coui.kmp.utils.platformDialogProperties
import io.github.dortalor.coui.kmp.utils.WindowNavigationEventScope

@Composable
fun WindowGuideDialog(
    show: Boolean,
    pages: List<GuideDialogPage>,
    onStart: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    onSkip: (() -> Unit)? = null,
    onNext: ((Int) -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    skipText: String = GuideDialogDefaults.skipText,
    nextText: String = GuideDialogDefaults.nextText,
    startText: String = GuideDialogDefaults.startText,
    imageHeight: Dp = GuideDialogDefaults.imageHeight,
    imagePadding: PaddingValues = GuideDialogDefaults.imagePadding,
    colors: GuideDialogColors = GuideDialogDefaults.guideDialogColors(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    materialStroke: Boolean = false,
    onDismissFinished: (() -> Unit)? = null
) {
    // Top insets are read on every composition, so a rotation or cutout change yields new values
    // and recomputes safeTopInset.
    val statusBarsPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionBarPadding = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val displayCutoutPadding = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // Largest top inset among status bar, caption bar and display cutout
    val safeTopInset = remember(statusBarsPadding, captionBarPadding, displayCutoutPadding) {
        // For example, a 24dp status bar, a 0dp caption bar and a 32dp cutout give a 32dp
        // topInset.
        maxOf(statusBarsPadding, captionBarPadding, displayCutoutPadding)
    }
    // Wrapping the callback in state lets the remembered onDismiss below always call the newest
    // onDismissRequest without being rebuilt.
    val currentOnDismissRequest = rememberUpdatedState(newValue = onDismissRequest)

    // onDismissRequest reaches both the layout and the window's own dismiss path, so either route
    // calls the same callback.
    GuideDialogContentLayout(
        show = show,
        pages = pages,
        onStart = onStart,
        popupHost = { visible, hostContent ->
            if (visible) {
                // The key is the state holder, which stays the same across recompositions, so this
                // lambda is built once for as long as the host stays visible.
                val onDismiss = remember(currentOnDismissRequest) {
                    {
                        currentOnDismissRequest.value?.invoke()
                        // The safe call yields Unit?, and returning Unit keeps the lambda a () ->
                        // Unit; a null callback makes dismissal do nothing.
                        Unit
                    }
                }

                // The window exists only while visible is true and leaves composition once the
                // host reports false.
                Dialog(
                    onDismissRequest = onDismiss,
                    properties = platformDialogProperties()
                ) {
                    // Runs inside the window before the guide content is drawn.
                    RemovePlatformDialogDefaultEffects()
                    WindowNavigationEventScope {
                        hostContent()
                    }
                }
            }
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        onSkip = onSkip,
        onNext = onNext,
        onDismissRequest = onDismissRequest,
        skipText = skipText,
        nextText = nextText,
        startText = startText,
        imageHeight = imageHeight,
        imagePadding = imagePadding,
        colors = colors,
        backgroundColor = backgroundColor,
        enableWindowDim = enableWindowDim,
        materialStroke = materialStroke,
        onDismissFinished = onDismissFinished,
        topInset = safeTopInset
    )
}
