/*
 * Handles one press on a step button: it dims the button when the press starts, waits for the
 * pointer to lift or cancel, ends any active hold, then restores the alpha.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun PressGestureScope.stepButtonPressGesture(
    scope: CoroutineScope,
    holding: Ref.BooleanRef,
    alpha: Animatable<Float, AnimationVector1D>,
    currentOnHoldEnd: State<() -> Unit>,
    offset: Offset,
) {
    // Launched so the dim runs during the wait below instead of holding it up.
    scope.launch { dimStepButton(alpha) }

    tryAwaitRelease()
    // Clearing the flag before the callback means the hold-end callback fires once per hold.
    if (holding.element) {
        holding.element = false
        currentOnHoldEnd.value.invoke()
    }

    scope.launch { restoreStepButton(alpha) }
}
