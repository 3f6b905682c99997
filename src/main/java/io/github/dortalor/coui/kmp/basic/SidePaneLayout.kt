/*
 * Lays out a main content area and a side pane that slides in from the start edge, driven by a
 * SidePaneState whose progress value sets how far the pane has moved. A single
 * MultiContentMeasurePolicy measures four slots (content, a mask box, the pane and an optional
 * toggle button) and places them all from one horizontal offset derived from progress. The mask
 * box can tint the uncovered area and, while the pane is open, swallow taps to either close the
 * pane or report the tap. The toggle button and mask taps change the state through coroutines
 * launched in the composition's scope.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.sidebar
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

//<annotation package="basic" name="侧滑栏">
@Composable
fun rememberSidePaneState(initialOpen: Boolean = true): SidePaneState =
    rememberSaveable(saver = SidePaneState.Saver) { SidePaneState(initialOpen) }

@Composable
fun SidePaneLayout(
    pane: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    state: SidePaneState = rememberSidePaneState(),
    coverStyle: Boolean = false,
    alwaysShowMask: Boolean = false,
    touchContentEnabled: Boolean = true,
    showToggleIcon: Boolean = true,
    onMaskClick: (() -> Unit)? = null,
    paneWidth: Dp = SidePaneLayoutDefaults.paneWidth,
    maskColor: Color = SidePaneLayoutDefaults.maskColor,
    toggleIconColor: Color = COUITheme.colorScheme.labelPrimary,
    content: @Composable () -> Unit
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Window height in dp is passed to isSplitMode together with the layout width, so the split
    // decision can change when the window is resized.
    val windowHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Holding the callback this way lets the pointerInput block, which is keyed only on
    // alwaysShowMask and state, call the newest lambda without restarting its gesture loop.
    val currentOnMaskClick by rememberUpdatedState(onMaskClick)

    // Touches are intercepted only while the pane is open, and then only when the mask is always
    // shown or the pane covers touch-enabled content.
    val shouldInterceptTouch = state.isOpen && (alwaysShowMask || (coverStyle && touchContentEnabled))

    val maskModifier = if (shouldInterceptTouch) {
        Modifier.pointerInput(alwaysShowMask, state) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false)
                // Consuming the down event keeps it from reaching anything that handles it later.
                down.consume()
                // With alwaysShowMask the caller decides what a tap does; otherwise a tap closes
                // the pane.
                if (alwaysShowMask) currentOnMaskClick?.invoke() else scope.launch { state.close() }
            }
        }
    } else Modifier

    // The tint's alpha is scaled by progress, so a mask alpha of 0.4 at progress 0.5 draws at 0.2.
    val shouldDrawAlpha = coverStyle || alwaysShowMask

    Layout(
        modifier = modifier.clipToBounds(),
        contents = listOf(
            content,
            { Box(modifier = Modifier.then(maskModifier).drawBehind { val f = state.progress; if (shouldDrawAlpha && f > 0f) drawRect(maskColor.copy(alpha = maskColor.alpha * f)) }) },
            pane,
            {
                if (showToggleIcon) {
                    val buttonSize = SidePaneLayoutDefaults.toggleIconSize
                    IconButton(minWidth = buttonSize, minHeight = buttonSize, onClick = { scope.launch { state.toggle() } }) {
                        Icon(imageVector = COUIIcons.Basic.sidebar, contentDescription = "Shrink and expand button", modifier = Modifier.size(SidePaneLayoutDefaults.toggleIconGlyphSize), tint = toggleIconColor)
                    }
                }
            }
        ),
        measurePolicy = remember(paneWidth, state, windowHeight, coverStyle) {
            // Reading state.progress here during measurement makes the layout measure again
            // whenever progress changes, even though the policy itself is remembered.
            MultiContentMeasurePolicy { (rainbowContentMeasurables, backgroundMeasurables, foregroundMeasurables, toggleIconMeasurables), c ->
                val totalWidth = if (c.hasBoundedWidth) c.maxWidth else c.minWidth
                val progress = state.progress
                // The pane is never wider than the layout itself.
                val paneWidthPx = paneWidth.roundToPx().coerceAtMost(totalWidth)
                val isSplitMode = SidePaneLayoutDefaults.isSplitMode(totalWidth.toDp(), windowHeight)

                fun resolveHeight(contentHeight: Int): Int = if (c.hasBoundedHeight) c.maxHeight else contentHeight
                // When height is bounded, every child is forced to the full max height; otherwise
                // height is left free.
                fun rigidC(height: Int): Constraints = if (c.hasBoundedHeight) Constraints(minHeight = c.maxHeight, maxHeight = c.maxHeight) else Constraints()

                // Example: with a 300 px pane and progress 0.5 the offset is 150 px; at progress 1
                // it equals the full pane width.
                val rainbowOffsetX = (paneWidthPx * progress).roundToInt()
                val cachedRigidC = rigidC(0)
                // In split mode without cover style the content shrinks to make room, so at a 1000
                // px width and a 300 px offset it gets 700 px.
                val rainbowPlaceWidth = if (coverStyle || !isSplitMode) totalWidth else totalWidth - rainbowOffsetX

                val rainbowPlaceables = arrayOfNulls<Placeable>(rainbowContentMeasurables.size)
                for (i in rainbowContentMeasurables.indices) {
                    rainbowPlaceables[i] = rainbowContentMeasurables[i].measure(cachedRigidC.copy(minWidth = rainbowPlaceWidth, maxWidth = rainbowPlaceWidth))
                }
                var contentMaxHeight = 0
                for (i in rainbowPlaceables.indices) if (rainbowPlaceables[i]!!.height > contentMaxHeight) contentMaxHeight = rainbowPlaceables[i]!!.height

                val foregroundPlaceables = arrayOfNulls<Placeable>(foregroundMeasurables.size)
                var foregroundMaxHeight = 0
                for (i in foregroundMeasurables.indices) {
                    foregroundPlaceables[i] = foregroundMeasurables[i].measure(cachedRigidC.copy(minWidth = paneWidthPx, maxWidth = paneWidthPx))
                    if (foregroundPlaceables[i]!!.height > foregroundMaxHeight) foregroundMaxHeight = foregroundPlaceables[i]!!.height
                }

                contentMaxHeight = maxOf(contentMaxHeight, foregroundMaxHeight, 0)
                // With bounded height the layout takes the max height; otherwise it is as tall as
                // the tallest content or pane child.
                val totalHeight = resolveHeight(contentMaxHeight)

                val backgroundPlaceables = arrayOfNulls<Placeable>(backgroundMeasurables.size)
                for (i in backgroundMeasurables.indices) {
                    // The mask spans only the area to the end side of the pane's visible edge, at
                    // full layout height.
                    backgroundPlaceables[i] = backgroundMeasurables[i].measure(Constraints.fixed(totalWidth - rainbowOffsetX, totalHeight))
                }

                val toggleIconPlaceables = arrayOfNulls<Placeable>(toggleIconMeasurables.size)
                // The toggle button is measured without limits and keeps its own size.
                for (i in toggleIconMeasurables.indices) toggleIconPlaceables[i] = toggleIconMeasurables[i].measure(Constraints())

                layout(totalWidth, totalHeight) {
                    // With cover style the content stays still while the pane slides over it;
                    // otherwise the content moves along with the pane.
                    for (i in rainbowPlaceables.indices) rainbowPlaceables[i]!!.placeRelative(if (coverStyle) 0 else rainbowOffsetX, 0)
                    for (i in backgroundPlaceables.indices) backgroundPlaceables[i]!!.placeRelative(rainbowOffsetX, 0)
                    // The pane's end edge sits at the offset, so at progress 0 it lies entirely
                    // outside the start edge and is clipped away.
                    for (i in foregroundPlaceables.indices) foregroundPlaceables[i]!!.placeRelative(rainbowOffsetX - paneWidthPx, 0)
                    // The toggle button is pinned at fixed margins and does not move with the
                    // pane.
                    for (i in toggleIconPlaceables.indices) toggleIconPlaceables[i]!!.placeRelative(SidePaneLayoutDefaults.toggleIconMarginStart.roundToPx(), SidePaneLayoutDefaults.toggleIconMarginTop.roundToPx())
                }
            }
        },
    )
}
//</annotation>
