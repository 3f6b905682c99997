package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * State holder for the toolbar search.
 */
public class ToolbarSearchState(initiallyExpanded: Boolean = false) {
    var expanded by mutableStateOf(initiallyExpanded)
        internal set
    internal val iconExpandProgress = Animatable(if (initiallyExpanded) 1f else 0f)
    internal val toolbarProgress = Animatable(if (initiallyExpanded) 1f else 0f)

    /** End scale of the toolbar morph; set for each animation direction in [animateTo]. */
    internal var toolbarScaleEnd by mutableFloatStateOf(ExpandToolbarEndScale)

    /** Whether [animateTo] uses the plain expand/collapse springs for the toolbar progress. */
    internal var fade by mutableStateOf(false)

    /** Bounds of the search entry in root coordinates. */
    internal var entryBoundsInRoot by mutableStateOf(Rect.Zero)
    /**
     * NaN signals that the entry has not been measured yet or has empty bounds.
     */
    internal val entryCenterXPx: Float
        get() = if (entryBoundsInRoot.isEmpty) Float.NaN else entryBoundsInRoot.center.x

    /** Whether the search-bar subtree should be drawn at all (either expanded or mid-animation). */
    internal val barVisible: Boolean
        get() = expanded || iconExpandProgress.value != 0f

    /** Alpha of the regular toolbar content (hidden while the search bar takes its place). */
    internal val toolbarAlpha: Float get() = (1f - toolbarProgress.value).coerceIn(0f, 1f)

    /** Alpha of the toolbar title; the same as [toolbarAlpha]. */
    val toolbarTitleAlpha: Float
        get() = toolbarAlpha

    /**
     * Scale of the toolbar, going from 1 to [toolbarScaleEnd] as the toolbar progress goes from 0 to 1.
     */
    internal val toolbarScale: Float get() =
        (1f - toolbarScaleEnd) * (1f - toolbarProgress.value) + toolbarScaleEnd

    /** Expands the search bar. */
    public fun expand() { expanded = true }

    /** Collapses the search bar. */
    public fun collapse() { expanded = false }

    /** Cuts short a collapse that has not yet passed [InterruptCollapseProgress] when the entry is pressed. */
    internal suspend fun onEntryDownWhileInvisible() {
        // Only a collapse still in flight and at or below the threshold is cut short. A settled
        // bar or an expand is left alone.
        if (!expanded && iconExpandProgress.isRunning && iconExpandProgress.value <= InterruptCollapseProgress) {
            // Snapping cancels the running collapse and, with expanded false, makes barVisible
            // false at once.
            iconExpandProgress.snapTo(0f)
            // The toolbar progress stays at its current value instead of finishing the collapse.
            toolbarProgress.stop()
        }
    }

    /** Animates both progresses toward [expanded] and returns the job of the toolbar animation. */
    internal suspend fun animateTo(expanded: Boolean): Job = coroutineScope {
        // Read once so both launched animations use the same spring choice, even if fade changes
        // before they start.
        val fadeOnly = fade
        if (expanded) {
            // Set before launching so the first animated frame already scales toward the new end.
            toolbarScaleEnd = ExpandToolbarEndScale
            launch { iconExpandProgress.animateTo(1f, ExpandSpring) }
            launch {
                toolbarProgress.animateTo(1f, if (fadeOnly) ExpandSpring else ExpandToolbarSpring)
            }
        } else {
            toolbarScaleEnd = CollapseToolbarInitScale
            launch { iconExpandProgress.animateTo(0f, CollapseSpring) }
            launch {
                toolbarProgress.animateTo(0f, if (fadeOnly) CollapseSpring else CollapseToolbarSpring)
            }
        }
    }

    /**
     * Only expanded is saved. On restore, the constructor puts both progresses at 0 or 1, so the
     * bar reappears without animating.
     */
    public companion object {
        /** This [Saver] allows the state of the search box to be saved and restored. */
        public val saver: Saver<ToolbarSearchState, Boolean> =
            Saver(
                save = { it.expanded },
                restore = { ToolbarSearchState(it) },
            )
    }
}
