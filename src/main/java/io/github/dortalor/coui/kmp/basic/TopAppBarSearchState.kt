/*
 * Holds search-mode state for a top app bar: an active flag plus two animations, transition and
 * results, that start at 1 when active and 0 otherwise. Derived values read these animations so
 * callers can fade out normal content and keep results on screen while they animate away.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class TopAppBarSearchState(active: Boolean) {
    var isActive by mutableStateOf(active)
        internal set
    internal val transition = Animatable(if (active) 1f else 0f)
    internal val results = Animatable(if (active) 1f else 0f)

    val progress: Float
        get() = transition.value

    val resultsProgress: Float
        get() = results.value

    /**
     * The fade follows transition, and while active the alpha is cubed so it falls faster; for
     * example, transition 0.5 gives 0.125 when active and 0.5 when inactive.
     */
    val contentAlpha: Float
        get() = (1f - transition.value).coerceIn(0f, 1f).let { alpha ->
            if (isActive) alpha * alpha * alpha else alpha
        }

    val isContentVisible: Boolean by derivedStateOf { contentAlpha > 0f }

    /**
     * After deactivation this stays true until the results animation reaches 0.
     */
    val isResultsVisible: Boolean by derivedStateOf { isActive || results.value > 0f }
}
