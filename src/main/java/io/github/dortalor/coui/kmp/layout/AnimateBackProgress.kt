/*
 * Animates one of two back-gesture progress values back to 0, choosing which by whether a dropdown
 * item is currently expanded, and suspends until that animation ends.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults

/**
 * Resets `backExpandProgress` (when an item is expanded) or `backEnterProgress`
 * (otherwise) back to 0.
 */
internal suspend fun animateBackProgress(
    backExpandProgress: Animatable<Float, AnimationVector1D>,
    backEnterProgress: Animatable<Float, AnimationVector1D>,
    expandedItemDelegate: MutableState<DropdownItem?>,
) {
    // With an item expanded, only backExpandProgress moves, using SubMenuSpring; otherwise only
    // backEnterProgress moves, using the list popup reset spec, and the other value stays where it
    // is.
    if (expandedItemDelegate.value != null) {
        backExpandProgress.animateTo(0f, SubMenuSpring)
    } else {
        backEnterProgress.animateTo(0f, ListPopupDefaults.resetAnimationSpec)
    }
}
