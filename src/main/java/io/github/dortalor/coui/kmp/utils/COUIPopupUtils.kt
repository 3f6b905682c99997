@file:JvmName("COUIPopupHost")

package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/** Popups registered with the nearest Scaffold. */
val LocalPopupStates = compositionLocalOf<SnapshotStateList<COUIPopupUtils.PopupState>?> { null }

/** Dialogs registered with the nearest Scaffold. */
val LocalDialogStates = compositionLocalOf<SnapshotStateList<COUIPopupUtils.DialogState>?> { null }

/** Popups registered with the outermost Scaffold; null outside any Scaffold. */
val LocalRootPopupStates = compositionLocalOf<SnapshotStateList<COUIPopupUtils.PopupState>?> { null }

/** Dialogs registered with the outermost Scaffold; null outside any Scaffold. */
val LocalRootDialogStates = compositionLocalOf<SnapshotStateList<COUIPopupUtils.DialogState>?> { null }

/** Whether the nearest Scaffold's popup host already sits inside a material backdrop. */
val LocalPopupHostInsideBackdrop = compositionLocalOf { false }

/** Whether the outermost Scaffold's popup host already sits inside a material backdrop. */
val LocalRootPopupHostInsideBackdrop = compositionLocalOf { false }

/**
 * Whether the popup host chosen by [renderInRootScaffold] sits inside a backdrop, in which case
 * the popup needs no blur of its own.
 */
@Composable
fun popupHostInsideBackdrop(renderInRootScaffold: Boolean): Boolean =
    if (renderInRootScaffold) LocalRootPopupHostInsideBackdrop.current else LocalPopupHostInsideBackdrop.current

/**
 * Shows popups and dialogs above a Scaffold's content. [PopupLayout] and [DialogLayout] register
 * their content with a Scaffold (the outermost one when renderInRootScaffold is true), and the
 * Scaffold's popup host draws every registered entry, dialogs above popups.
 */
object COUIPopupUtils {

    /**
     * One popup in a host list. Entries are matched by [showState] identity; the other values are
     * refreshed by the popup's layout on each recomposition.
     */
    open class PopupState(
        val showState: MutableState<Boolean>,
    ) {
        var show by mutableStateOf(true)
        var enterTransition by mutableStateOf<EnterTransition>(EnterTransition.None)
        var exitTransition by mutableStateOf<ExitTransition>(ExitTransition.None)
        var enableWindowDim by mutableStateOf(false)
        var shadowEffect by mutableStateOf(false)
        var content by mutableStateOf<@Composable () -> Unit>(ComposableSingletons.COUIPopupUtilsKt.emptyPopupContent)
    }

    /** One dialog in a host list. */
    class DialogState(
        showState: MutableState<Boolean>,
    ) : PopupState(showState) {
        var defaultWindowInsetsPadding by mutableStateOf(true)
    }

    /**
     * Shows [content] in the Scaffold popup host while [isShow] is true. While [show] is true,
     * touches outside the content do not reach the page beneath; once it turns false (the popup
     * is closing) they pass through while the exit transition runs. [enableWindowDim] dims the
     * page beneath, and [shadowEffect] casts a shadow from the content onto it.
     */
    @Composable
    fun PopupLayout(
        isShow: MutableState<Boolean>,
        show: Boolean = isShow.value,
        enterTransition: EnterTransition = fadeIn(),
        exitTransition: ExitTransition = fadeOut(),
        enableWindowDim: Boolean = true,
        shadowEffect: Boolean = true,
        renderInRootScaffold: Boolean = true,
        content: (@Composable () -> Unit)? = null,
    ) {
        val popupStates = if (renderInRootScaffold) LocalRootPopupStates.current else LocalPopupStates.current
        val state = remember(isShow) { PopupState(isShow) }
        state.show = show
        state.enterTransition = enterTransition
        state.exitTransition = exitTransition
        state.enableWindowDim = enableWindowDim
        state.shadowEffect = shadowEffect
        state.content = content ?: ComposableSingletons.COUIPopupUtilsKt.emptyPopupContent
        DisposableEffect(state) { PopupLayoutDisposableEffect(state) }
        if (popupStates == null) {
            // Outside any Scaffold the popup is drawn in place.
            HostEntry(state, onRemove = {}, entryDisposable = { NoEntryDisposable })
            return
        }
        LaunchedEffect(state, isShow.value) {
            runPopupLayoutVisibilityEffect(isShow, popupStates, state)
        }
    }

    /**
     * Shows [content] in the Scaffold popup host, above every popup, while [show] is true.
     * [enableWindowDim] dims the page beneath and [defaultWindowInsetsPadding] keeps the content
     * clear of the system bars and display cutout.
     */
    @Composable
    fun DialogLayout(
        show: MutableState<Boolean>,
        enterTransition: EnterTransition = fadeIn(),
        exitTransition: ExitTransition = fadeOut(),
        enableWindowDim: Boolean = true,
        defaultWindowInsetsPadding: Boolean = true,
        renderInRootScaffold: Boolean = true,
        content: @Composable () -> Unit = ComposableSingletons.COUIPopupUtilsKt.emptyDialogContent,
    ) {
        val dialogStates = if (renderInRootScaffold) LocalRootDialogStates.current else LocalDialogStates.current
        val state = remember(show) { DialogState(show) }
        state.enterTransition = enterTransition
        state.exitTransition = exitTransition
        state.enableWindowDim = enableWindowDim
        state.defaultWindowInsetsPadding = defaultWindowInsetsPadding
        state.content = content
        DisposableEffect(state) { PopupLayoutDisposableEffect(state) }
        if (dialogStates == null) {
            HostEntry(state, onRemove = {}, entryDisposable = { NoEntryDisposable })
            return
        }
        LaunchedEffect(state, show.value) {
            // Same rule as runPopupLayoutVisibilityEffect: one list entry per dialog.
            if (show.value && dialogStates.none { it.showState === state.showState }) {
                dialogStates.add(state)
            }
        }
    }

    /**
     * Draws the popups and dialogs registered with the enclosing Scaffold. A Scaffold puts this in
     * its popup slot; it takes no space while nothing is registered.
     */
    @Composable
    internal fun PopupHost() {
        val popupStates = LocalPopupStates.current ?: return
        val dialogStates = LocalDialogStates.current ?: return
        popupStates.toList().forEach { popupState ->
            key(popupState.showState) {
                HostEntry(
                    popupState,
                    onRemove = { popupStates.removeAll { it.showState === popupState.showState } },
                    entryDisposable = { PopupEntryDisposableEffect(popupState, popupStates) }
                )
            }
        }
        dialogStates.toList().forEach { dialogState ->
            key(dialogState.showState) {
                HostEntry(
                    dialogState,
                    onRemove = { dialogStates.removeAll { it.showState === dialogState.showState } },
                    entryDisposable = {
                        object : DisposableEffectResult {
                            override fun dispose() {
                                if (!dialogState.showState.value) {
                                    dialogStates.removeAll { it.showState === dialogState.showState }
                                }
                            }
                        }
                    }
                )
            }
        }
    }

    @Composable
    private fun HostEntry(
        state: PopupState,
        onRemove: () -> Unit,
        entryDisposable: () -> DisposableEffectResult,
    ) {
        val visibleState = remember { MutableTransitionState(false) }
        val lastTarget = remember { mutableStateOf(false) }
        val pendingOpen = remember { mutableStateOf(false) }
        LaunchedEffect(state.showState.value) {
            runPopupEntryVisibilityEffect(state, visibleState, lastTarget, pendingOpen)
        }
        LaunchedEffect(visibleState.isIdle) {
            runPopupEntryPendingOpenEffect(visibleState, pendingOpen)
            // Once the exit has settled the entry leaves the host list.
            if (visibleState.isIdle && !visibleState.currentState && !state.showState.value && !pendingOpen.value) {
                onRemove()
            }
        }
        DisposableEffect(state) { entryDisposable() }

        val dialogState = state as? DialogState
        val maskColor = COUITheme.colorScheme.mask
        Box(modifier = Modifier.fillMaxSize()) {
            if (state.enableWindowDim) {
                AnimatedVisibility(visibleState = visibleState, enter = fadeIn(), exit = fadeOut()) {
                    Box(Modifier.fillMaxSize().background(maskColor))
                }
            }
            if (dialogState == null) {
                AnimatedVisibility(
                    visible = state.show && state.showState.value,
                    enter = EnterTransition.None,
                    exit = ExitTransition.None,
                    content = ComposableSingletons.COUIPopupUtilsKt.consumeAllPointers
                )
            }
            AnimatedVisibility(
                visibleState = visibleState,
                enter = state.enterTransition,
                exit = state.exitTransition
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .then(
                            if (state.shadowEffect) {
                                Modifier.graphicsLayer {
                                    shadowElevation = PopupShadowElevation.toPx()
                                    shape = RectangleShape
                                }
                            } else {
                                Modifier
                            }
                        )
                        .then(
                            if (dialogState?.defaultWindowInsetsPadding == true) {
                                Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                            } else {
                                Modifier
                            }
                        )
                ) {
                    state.content()
                }
            }
        }
    }

    private val PopupShadowElevation = 16.dp

    private val NoEntryDisposable = object : DisposableEffectResult {
        override fun dispose() = Unit
    }
}
