/*
 * Shows a paged guide dialog through the platform popup overlay instead of drawing it in place.
 * OverlayGuideDialog passes every text, size, color, flag and callback argument unchanged to
 * GuideDialogContentLayout and supplies only the popupHost lambda. The shared layout hands that
 * lambda a visibility flag and the dialog content, and the host places the content inside
 * COUIPopupUtils.DialogLayout. The host uses no enter or exit transitions of its own.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.layout.GuideDialogColors
import io.github.dortalor.coui.kmp.layout.GuideDialogContentLayout
import io.github.dortalor.coui.kmp.layout.GuideDialogDefaults
import io.github.dortalor.coui.kmp.layout.GuideDialogPage
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * Platform overlay host variant of GuideDialog.
 */
@Composable
fun OverlayGuideDialog(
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
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
) {
    // GuideDialogContentLayout calls popupHost with the current visibility, and because the lambda
    // uses remember it runs as composable code. The visibleState holder is created once and
    // overwritten on every recomposition, so DialogLayout keeps one State object whose value
    // follows dialogVisible; for example, it reads true while the guide is open and false after a
    // change to false. renderInRootScaffold is forwarded unchanged, so the caller decides whether
    // DialogLayout renders in the root scaffold.
    GuideDialogContentLayout(
        show = show,
        pages = pages,
        onStart = onStart,
        popupHost = { dialogVisible, hostContent ->
            // Mirror the requested visibility into a remembered state for the popup host
            val visibleState = remember { mutableStateOf(false) }
            visibleState.value = dialogVisible
            COUIPopupUtils.DialogLayout(
                show = visibleState,
                enterTransition = EnterTransition.None,
                exitTransition = ExitTransition.None,
                false,
                false,
                renderInRootScaffold = renderInRootScaffold,
                content = { hostContent() }
            )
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
        onDismissFinished = onDismissFinished
    )
}
