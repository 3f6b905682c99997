/*
 * Wraps a receiver as a zero-argument suspend function whose invoke casts it to SnackbarData and
 * calls performAction.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SnackbarPerformActionReference(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    SnackbarData::class.java,
    "performAction",
    "performAction(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend () -> Any? {

    override suspend fun invoke() {
        (receiver as SnackbarData).performAction()
    }
}
