/*
 * Wraps a receiver as a zero-argument suspend function whose invoke casts it to SnackbarData and
 * calls dismiss.
 */
package io.github.dortalor.coui.kmp.basic

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SnackbarDismissReference(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    SnackbarData::class.java,
    "dismiss",
    "dismiss(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0
), suspend () -> Any? {

    override suspend fun invoke() {
        (receiver as SnackbarData).dismiss()
    }
}
