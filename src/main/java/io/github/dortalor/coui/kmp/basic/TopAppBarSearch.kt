/*
 * Builds the search variant of the top app bar and the animation state that drives it.
 * TopAppBarSearchBar wraps SearchBar with an input field and a cancel button that collapses the
 * bar. rememberTopAppBarSearchState keeps one state object and, whenever active changes, animates
 * its transition and results values toward 1 or 0. The two Modifier extensions read that state to
 * fade content and to fade and slide the results.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TopAppBarSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    cancelText: String,
    modifier: Modifier = Modifier,
    onSearch: (String) -> Unit = {},
    label: String = "",
    hints: List<String> = emptyList(),
    innerPrimaryButton: (@Composable () -> Unit)? = null,
) {
    // The cancel button only reports expanded = false; it leaves the query as it is, and the empty
    // content lambda gives SearchBar no body here.
    SearchBar(
        modifier = modifier,
        inputField = {
            InputField(
                query = query,
                onQueryChange = onQueryChange,
                onSearch = onSearch,
                expanded = expanded,
                onExpandedChange = onExpandedChange,
                label = label,
                hints = hints,
                innerPrimaryButton = innerPrimaryButton
            )
        },
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        outerPrimaryButton = {
            CancelButton(
                onClick = { onExpandedChange(false) },
                text = cancelText
            )
        },
        content = {
        }
    )
}

internal fun Modifier.topAppBarSearchContent(
    state: TopAppBarSearchState
): Modifier = graphicsLayer {
    // The state is read inside the graphicsLayer block, so changes to it update this layer without
    // rebuilding the modifier.
    alpha = state.contentAlpha
}

internal fun Modifier.topAppBarSearchResults(
    state: TopAppBarSearchState
): Modifier = graphicsLayer {
    // Alpha follows progress, and the offset shrinks as progress rises: at 0 the results sit a
    // full resultsOffset lower, at 0.5 half of it, and at 1 none.
    val progress = state.resultsProgress
    alpha = progress
    translationY = TopAppBarSearchDefaults.resultsOffset.toPx() *
            (1f - progress)
}

@Composable
internal fun rememberTopAppBarSearchState(active: Boolean): TopAppBarSearchState {
    // The constructor argument only seeds the first composition; later changes to active reach the
    // state through isActive below.
    val state = remember { TopAppBarSearchState(active) }

    // Keying on active means a flip cancels the running effect, and a new run starts both
    // animations toward the new target.
    LaunchedEffect(state, active) {
        state.isActive = active

        val targetProgress = if (active) 1f else 0f
        // Run the bar transition and the results animation in parallel.
        coroutineScope {
            launch {
                state.transition.animateTo(
                    targetValue = targetProgress,
                    animationSpec = TopAppBarSearchDefaults.transitionSpec
                )
            }

            launch {
                state.results.animateTo(
                    targetValue = targetProgress,
                    animationSpec = if (active) {
                        TopAppBarSearchDefaults.resultsEnterSpec
                    } else {
                        TopAppBarSearchDefaults.resultsExitSpec
                    }
                )
            }
        }
    }

    return state
}
