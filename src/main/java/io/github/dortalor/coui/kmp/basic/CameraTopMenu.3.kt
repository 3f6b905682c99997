package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import kotlin.math.roundToInt

@Composable
private fun TopMenuPanel(
    location: TopMenuLocation,
    geometry: TopMenuGeometry,
    progress: () -> Float,
    contentAlpha: () -> Float,
    iconProgress: () -> Float,
    panelAlpha: () -> Float,
    onItemClick: (String) -> Unit,
    onOptionSelected: (String, String, Int) -> Unit,
    materialBlur: MaterialBlurProvider?,
    blurSpec: MaterialBlurSpec,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier,
) {
    val item = location.item
    val isSingle = item.options.size == 1
    // Keyed only on isSingle, because progress is read lazily each time the shape is sized.
    val shape = remember(isSingle) {
        TopMenuMorphShape { density ->
            with(density) {
                if (isSingle) {
                    CameraTopMenuDefaults.cornerRadius.toPx()
                } else {
                    // 从胶囊半高过渡到面板圆角
                    val capsuleHalfHeight = CameraTopMenuDefaults.itemSize.toPx() / 2f
                    val panelCornerRadius = CameraTopMenuDefaults.panelCornerRadius.toPx()
                    // For example, a half-height of 20px and a panel radius of 12px give 16px at
                    // progress 0.5.
                    capsuleHalfHeight + (panelCornerRadius - capsuleHalfHeight) * progress()
                }
            }
        }
    }
    // Multi-option height is twice the vertical padding plus one row per option, so three options
    // add three row heights.
    val finalHeight: Density.() -> Int = remember(isSingle, item) {
        {
            if (isSingle) {
                CameraTopMenuDefaults.itemSize.roundToPx()
            } else {
                (
                    CameraTopMenuDefaults.panelPaddingVertical * 2
                        + CameraTopMenuDefaults.panelRowHeight * item.options.size
                    ).roundToPx()
            }
        }
    }

    Box(
        modifier = modifier
            .layout { measurable, _ ->
                val window = geometry.window(location.group, progress(), finalHeight())
                val placeable = measurable.measure(Constraints.fixed(window.width, window.height))

                // The outer size is always the panel width by the final height, whatever the
                // progress, so the parent layout never shifts during the morph. The growing window
                // is only offset inside that box.
                layout(geometry.panelWidth, finalHeight()) {
                    placeable.placeRelative(window.x.roundToInt(), window.y.roundToInt())
                }
            }
            .graphicsLayer { alpha = panelAlpha() }
            .then(
                materialBlur?.materialBlur(blurSpec, shape)
                    ?: if (isSingle) {
                        // 收起态无面板：容器背景色实心填充。
                        Modifier.background(colors.containerColor, shape)
                    } else {
                        Modifier
                            .background(colors.panelContainerColor, shape)
                            .border(CameraTopMenuDefaults.panelBorderWidth, colors.panelBorderColor, shape)
                    },
            )
            .then(
                if (isSingle) {
                    Modifier // 收起态无面板：不衬内阴影。
                } else {
                    Modifier.cameraInnerShadow(
                        config = CameraInnerShadows.panel,
                        cornerRadius = CameraTopMenuDefaults.panelCornerRadius,
                    )
                },
            )
            .clip(shape)
            .pointerInput(Unit) {
                // Every pointer change is marked consumed in the Initial pass, so handlers that
                // run in later passes see touches inside the panel as already consumed. The loop
                // never returns.
                awaitEachGesture {
                    do {
                        awaitPointerEvent(PointerEventPass.Initial)
                            .changes
                            .forEach(PointerInputChange::consume)
                    } while (true)
                }
            }
            .layout { measurable, _ ->
                val height = finalHeight()
                val containerWidthPx = geometry.window(location.group, progress(), height).width

                val placeable = measurable.measure(
                    Constraints.fixed(
                        width = geometry.panelWidth,
                        height = height,
                    ),
                )
                // The content is measured at the full panel size but reports only the window
                // width. It therefore keeps its final layout while the clip reveals a growing part
                // of it.
                layout(containerWidthPx, height) {
                    placeable.placeRelative(0, 0)
                }
            },
        contentAlignment = Alignment.TopStart, // 保证内容从左上角开始（即选项的起点）
    ) {
        if (isSingle) {
            // The horizontal offset of this item within its group capsule, relative to the margin.
            val startX = remember(geometry, location) {
                {
                    (geometry.capsuleLeft[location.group] - geometry.margin +
                        location.index * geometry.itemSize).toFloat()
                }
            }

            TopMenuSingleContent(
                item = item,
                startX = startX,
                contentAlpha = contentAlpha,
                iconProgress = iconProgress,
                onItemClick = onItemClick,
                onOptionSelected = onOptionSelected,
                colors = colors,
            )
        } else {
            TopMenuGroupContent(
                item = item,
                progress = progress,
                contentAlpha = contentAlpha,
                onOptionSelected = onOptionSelected,
                colors = colors,
            )
        }
    }
}
