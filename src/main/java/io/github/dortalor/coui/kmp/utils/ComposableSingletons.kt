/*
 * Shared composable lambdas for popups and dialogs: two that draw nothing, and one that fills its
 * space with a Box that swallows every pointer event, so touches never reach content beneath it.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

internal object ComposableSingletons {
    internal object COUIPopupUtilsKt {
        // 空内容
        internal val emptyPopupContent: @Composable () -> Unit = { }

        // 空内容
        internal val emptyDialogContent: @Composable () -> Unit = { }

        // 拦截并消费所有指针事件的全屏 Box
        internal val consumeAllPointers: @Composable AnimatedVisibilityScope.() -> Unit = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            // The loop never exits on its own; it ends only when pointerInput
                            // cancels its coroutine as the Box leaves composition.
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    }
            )
        }
    }
}
