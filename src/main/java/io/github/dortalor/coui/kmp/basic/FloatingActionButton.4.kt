package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.ranges.coerceAtLeast

// Main button of the expandable floating action button. It toggles the menu unless
// the menu is still animating and rotates its content with the menu state.
@Composable
private fun expandableFabMainButton(
    currentOnExpandedChange: State<(Boolean) -> Unit>,
    currentExpanded: State<Boolean>,
    enabled: Boolean,
    visible: Boolean,
    material: Boolean,
    hapticFeedbackEnabled: Boolean,
    containerColor: Color,
    disabledContainerColor: Color,
    contentColor: Color,
    mainInteractionSource: MutableInteractionSource,
    menuAnimating: MutableState<Boolean>,
    contentRotation: State<Float>,
    content: @Composable () -> Unit,
) {
    // The lambda reads the State values when clicked, so it stays current without being recreated.
    val onClick = remember(currentOnExpandedChange, currentExpanded) {
        {
            // Clicks are dropped while the menu is animating, so the toggle cannot reverse a
            // running animation.
            if (!menuAnimating.value) currentOnExpandedChange.value.invoke(!currentExpanded.value)
        }
    }
    FloatingActionButton(
        onClick = onClick,
        enabled = enabled,
        visible = visible,
        material = material,
        hapticFeedbackEnabled = hapticFeedbackEnabled,
        containerColor = containerColor,
        disabledContainerColor = disabledContainerColor,
        contentColor = contentColor,
        mainInteractionSource = mainInteractionSource
    ) {
        // Reading the rotation inside graphicsLayer updates only the layer, without recomposing
        // the content.
        Box(
            modifier = Modifier.graphicsLayer { rotationZ = contentRotation.value },
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

private val EXPANDED_MENU_ITEM_DURATION_MILLIS = 300L
private val COLLAPSED_MENU_ITEM_DURATION_MILLIS = 250L
private val EXPANDED_MENU_ITEM_DELAY_STEP_MILLIS = 50L

// Total menu animation time: one item's duration plus a stagger step for every further item.
private fun fabMenuDurationMillis(
    itemCount: Int,
    isSlideOut: Boolean,
): Long {
    val animationDuration =
        if (isSlideOut) COLLAPSED_MENU_ITEM_DURATION_MILLIS else EXPANDED_MENU_ITEM_DURATION_MILLIS
    // Example with 4 items: expanding takes 300 + 3 × 50 = 450 ms and collapsing takes 250 + 150 =
    // 400 ms. With zero or one item the coercion keeps the stagger at 0, so the result is never
    // below one item's duration. Both directions use the same step.
    return animationDuration +
        (itemCount - 1).coerceAtLeast(0) * EXPANDED_MENU_ITEM_DELAY_STEP_MILLIS
}
