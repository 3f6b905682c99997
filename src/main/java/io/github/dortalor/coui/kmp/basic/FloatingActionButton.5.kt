package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
private fun ExpandableFabItem(
    item: FloatingActionButtonItem,
    index: Int,
    count: Int,
    expanded: Boolean,
    slideOut: Boolean,
    material: Boolean,
    onItemClick: (FloatingActionButtonItem) -> Unit,
) {
    val density = LocalDensity.current

    val collapsedOffset = density.run { (FabFirstItemTravel + FabItemTravel * index).toPx() }

    // A slide-out ends one minimum FAB height beyond the collapsed position.
    val slideOutOffset = density.run { FloatingActionButtonDefaults.minHeight.toPx() } + collapsedOffset

    val translationY = remember {
        Animatable(initialValue = collapsedOffset)
    }
    val buttonScale = remember {
        Animatable(initialValue = 0.6f)
    }
    val buttonAlpha = remember {
        Animatable(initialValue = 0f)
    }
    val labelAlpha = remember {
        Animatable(initialValue = 0f)
    }

    var growing by remember { mutableStateOf(true) }

    // Keyed on collapsedOffset too, so a density change restarts the effect. The launched
    // animations are children of this effect, so a restart cancels them and the next run starts
    // from their current values.
    LaunchedEffect(expanded, collapsedOffset) {
        // Staggered start: the farthest item leads when expanding, the nearest when collapsing
        if (expanded) {
            growing = true
            // Expanding runs from the last index back to index 0: with count 4, index 3 waits 0 ms
            // and index 0 waits 150 ms.
            val delayMillis = (count - 1 - index) * 50L
            delay(delayMillis)
            launch { translationY.animateTo(0f, tween(easing = FabExpandEasing)) }
            launch { labelAlpha.animateTo(1f, tween(easing = FabExpandEasing)) }
            launch { buttonAlpha.animateTo(1f, tween(easing = FabExpandEasing)) }
            buttonScale.animateTo(1f, tween(300, easing = FabExpandEasing))
        } else {
            growing = false
            val duration = if (slideOut) 250 else 300
            // Collapsing runs the other way: index 0 starts at once and index 3 after 150 ms.
            val delayMillis = index * 50L
            delay(delayMillis)
            launch {
                translationY.animateTo(
                    if (slideOut) slideOutOffset else collapsedOffset,
                    tween(duration, easing = FabCollapseEasing)
                )
            }
            // The label fade keeps tween's default duration and does not use the slide-out timing.
            launch { labelAlpha.animateTo(0f, tween(easing = FabCollapseEasing)) }
            launch { buttonAlpha.animateTo(0f, tween(duration, easing = FabCollapseEasing)) }
            buttonScale.animateTo(0.6f, tween(duration, easing = FabCollapseEasing))
        }
    }

    val layoutDir = LocalLayoutDirection.current
    val isRtl = layoutDir == LayoutDirection.Rtl
    val colorScheme = COUITheme.colorScheme
    val isDarkTheme = colorScheme.isDark()

    val defaultColor = colorScheme.primary
    val containerColor = item.containerColor.takeOrElse { defaultColor }
    val labelContainerColor = item.labelContainerColor.takeOrElse { defaultColor }
    val labelContentColor = item.labelColor.takeOrElse { Color.White }

    val disabledColor = if (isDarkTheme) FabLabelDisabledTextColorDark
    else FabLabelDisabledTextColorLight
    // The pressed highlight falls back to white, not to the theme primary.
    val highlightColor = item.containerColor.takeOrElse { Color.White }

    val currentItem by rememberUpdatedState(item)
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    // Remembered once so the lambda handed to the label and button never changes; it still reads
    // the latest item and onItemClick through the updated-state holders.
    val clickHandler = remember { { currentOnItemClick(currentItem) } }

    val containerModifier: Modifier = Modifier.graphicsLayer { this.translationY = translationY.value }
        .padding(bottom = if (index == 0) FabFirstItemBottomMargin else FabItemBottomMargin)

    Row(
        modifier = containerModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!item.label.isNullOrEmpty()) {
            var labelContainerColor = labelContainerColor
            if (!item.enabled)
                // A disabled label keeps 30% of its container alpha; for example, 1.0 becomes 0.3.
                labelContainerColor = labelContainerColor.copy(alpha = labelContainerColor.alpha * .3f)
            val labelContentColor = if (item.enabled) labelContentColor else disabledColor

            ExpandableFabLabel(
                item.label,
                clickHandler,
                item.enabled,
                labelContainerColor,
                labelContentColor,
                highlightColor,
                material,
                modifier = Modifier.graphicsLayerWithOverflow(FabItemLayerOverflow) {
                    scaleX = buttonScale.value
                    scaleY = buttonScale.value
                    alpha = labelAlpha.value
                    // The pivot sits on the edge nearest the button (right in LTR, left in RTL).
                    // It is the top edge while growing and the bottom edge while shrinking.
                    transformOrigin = TransformOrigin(if (isRtl) 0f else 1f, if (growing) 0f else 1f)
                }
            )

            Spacer(Modifier.width(FabLabelSpacing))
        }

        FloatingActionButton(
            clickHandler,
            modifier = Modifier.graphicsLayerWithOverflow(FabItemLayerOverflow) {
                scaleX = buttonScale.value
                scaleY = buttonScale.value
                alpha = buttonAlpha.value
            },
            enabled = item.enabled,
            limitGesture = false,
            showShadow = material,
            containerColor = containerColor,
            content = { item.icon() }
        )
    }
}
