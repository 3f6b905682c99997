/*
 * Shows a statement dialog with confirm and exit actions by reusing the bottom sheet presentation.
 * BottomSheetContentLayout receives the show flag, fixed sheet metrics from BottomSheetDefaults
 * with zero inside margin, and a popupHost lambda that wraps the sheet in
 * COUIPopupUtils.DialogLayout with no enter or exit transition. The drag handle, dragging, header
 * and nested scroll are all switched off, so the sheet behaves as a fixed dialog rather than a
 * draggable sheet. The same show flag reaches both the layout and
 * IndividualStatementDialogContent, and onConfirm, onExit and the text arguments pass through to
 * the content unchanged.
 */
package io.github.dortalor.coui.kmp.overlay

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.layout.BottomSheetContentLayout
import io.github.dortalor.coui.kmp.layout.BottomSheetDefaults
import io.github.dortalor.coui.kmp.layout.IndividualStatementDialogContent
import io.github.dortalor.coui.kmp.layout.IndividualStatementDialogDefaults
import io.github.dortalor.coui.kmp.layout.StatementPrivacyItem
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils

/**
 * A bottom-sheet-layout-backed host for [IndividualStatementDialogContent].
 *
 * Pass [onDismissRequest] to allow dismissing by clicking outside (useful if you have
 * a separate exit button).
 */
@Composable
fun OverlayIndividualStatementDialog(
    show: Boolean,
    onConfirm: (List<StatementPrivacyItem>) -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    statement: AnnotatedString? = null,
    privacyItems: List<StatementPrivacyItem> = emptyList(),
    confirmText: String = IndividualStatementDialogDefaults.confirmText,
    exitText: String = IndividualStatementDialogDefaults.exitText,
    backgroundColor: Color = BottomSheetDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    renderInRootScaffold: Boolean = true,
    materialStroke: Boolean = false,
) {
    // Use BottomSheetContentLayout to handle the presentation logic consistent with BottomSheet
    BottomSheetContentLayout(
        show = show,
        backgroundColor = backgroundColor,
        cornerRadius = BottomSheetDefaults.cornerRadius,
        sheetMaxWidth = BottomSheetDefaults.maxWidth,
        outsideMargin = BottomSheetDefaults.outsideMargin,
        insideMargin = DpSize(0.dp, 0.dp),
        dragHandleColor = BottomSheetDefaults.dragHandleColor(),
        // Define how to render the "DialogLayout" wrapper
        popupHost = { visible, content ->
            val showPop = remember { mutableStateOf(false) }
            showPop.value = visible

            COUIPopupUtils.DialogLayout(
                showPop,
                EnterTransition.None,
                ExitTransition.None,
                false,
                false,
                renderInRootScaffold = renderInRootScaffold,
            ) {
                // The content lambda comes from BottomSheetContentLayout and renders the sheet
                // body, which holds IndividualStatementDialogContent. DialogLayout takes a state
                // holder rather than a plain Boolean, so showPop is remembered once per host and
                // overwritten with visible on each recomposition. The popup therefore follows the
                // visible value that BottomSheetContentLayout reports, which is not necessarily
                // the show parameter.
                content()
            }
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        // Outside dismissal is only enabled when a dismiss callback is supplied
        allowDismiss = onDismissRequest != null,
        enableNestedScroll = false,
        showDragHandle = false,
        draggable = false,
        materialStroke = materialStroke,
        showHeader = false,
        content = {
            IndividualStatementDialogContent(
                show = show,
                onConfirm = onConfirm,
                onExit = onExit,
                title = title,
                statement = statement,
                privacyItems = privacyItems,
                confirmText = confirmText,
                exitText = exitText,
            )
        }
    )
}
