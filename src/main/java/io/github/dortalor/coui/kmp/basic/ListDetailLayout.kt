/*
 * Shows a list pane and an optional detail pane, either in one pane or side by side, depending on
 * whether ListDetailLayoutDefaults.isSplitMode accepts the available width and height. Each pane
 * is wrapped in a movableContentOf slot that is remembered once, so switching modes moves its
 * composition and state instead of rebuilding it. In single-pane mode the list stays composed but
 * is left unplaced while a detail exists, and the detail shows in its place. In split mode the
 * list gets a clamped width, then a divider, and the detail or emptyDetail fills the rest.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp

/** 根据可用宽高决定单栏或双栏显示；双栏时列表与详情同时显示 */
@Composable
fun ListDetailLayout(
    list: @Composable () -> Unit,
    detail: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    listWidthFraction: Float = ListDetailLayoutDefaults.listWidthFraction,
    minListWidth: Dp = ListDetailLayoutDefaults.minListWidth,
    maxListWidth: Dp = ListDetailLayoutDefaults.maxListWidth,
    dividerColor: Color = DividerDefaults.DividerColor,
    dividerThickness: Dp = ListDetailLayoutDefaults.dividerThickness,
    emptyDetail: @Composable () -> Unit = {}
) {
    // Window height, used when the parent gives no bounded height.
    val screenHeightDp = with(LocalDensity.current) {
        LocalWindowInfo.current.containerSize.height.toDp()
    }

    // The slots below are remembered once, so they read these states to call the newest lambdas
    // instead of the ones captured on first composition.
    val currentList by rememberUpdatedState(list)
    val currentDetail by rememberUpdatedState(detail)

    // The same instance is called in both branches, so a mode change moves the list's composition
    // to its new place.
    val listSlot = remember { movableContentOf { currentList() } }
    val detailSlot = remember {
        movableContentOf {
            // Copied to a local because a delegated property cannot be smart-cast after the null
            // check.
            val current = currentDetail
            if (current != null) {
                current()
            }
        }
    }

    BoxWithConstraints(modifier = modifier.clipToBounds()) {
        // Without a bounded height, fall back to the window height
        val height = if (constraints.hasBoundedHeight) maxHeight else screenHeightDp
        val isSplit = ListDetailLayoutDefaults.isSplitMode(maxWidth, height)

        if (!isSplit) {
            Box(modifier = Modifier.fillMaxSize()) {
                // The list stays composed and measured while a detail is shown, so its state
                // survives, but it is only placed when there is no detail.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .placedIf(detail == null)
                ) {
                    listSlot()
                }
                if (detail != null) {
                    detailSlot()
                }
            }
            // Single-pane mode ends here and skips the split layout below.
            return@BoxWithConstraints
        }

        // For example, with maxWidth 200dp, a fraction of 0.4, a minimum of 240dp and a maximum of
        // 400dp, 80dp is raised to 240dp and then cut to 200dp. The last clamp wins, so the list
        // never exceeds the container.
        val listWidth = (maxWidth * listWidthFraction)
            .coerceAtMost(maxListWidth)
            .coerceAtLeast(minListWidth)
            .coerceAtMost(maxWidth)

        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .width(listWidth)
                    .fillMaxHeight()
            ) {
                listSlot()
            }

            VerticalDivider(
                modifier = Modifier.fillMaxHeight(),
                thickness = dividerThickness,
                color = dividerColor
            )

            // weight(1f) gives this pane the width left after the list and the divider.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                if (detail != null) {
                    detailSlot()
                } else {
                    emptyDetail()
                }
            }
        }
    }
}

// Measures the content always, but places it only when placed is true
private fun Modifier.placedIf(placed: Boolean): Modifier = this.layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // The measured size is reported either way, so sizing does not change, while unplaced content
    // is neither drawn nor hit-tested.
    layout(placeable.width, placeable.height) {
        if (placed) {
            placeable.place(0, 0)
        }
    }
}
