package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role

private fun displayedKeyOf(displayedKey: MutableState<String>): String = displayedKey.value

private fun setDisplayedKey(displayedKey: MutableState<String>, s: String) {
    displayedKey.value = s
}

private fun setCollapsing(collapsing: MutableState<Boolean>, z: Boolean) {
    collapsing.value = z
}

private fun isCollapsing(collapsing: MutableState<Boolean>): Boolean = collapsing.value

/**
 * Content fades with contentAlpha only while collapsing a multi-item menu; a single displayed
 * item, or no collapse, stays fully opaque.
 */
private fun contentAlphaOf(
    displayedSingle: Boolean,
    contentAlpha: Animatable<Float, *>,
    collapsing: MutableState<Boolean>,
): Float = if (isCollapsing(collapsing) && !displayedSingle) contentAlpha.value else 1f

@Composable
private fun TopMenuCapsule(
    items: List<CameraTopMenuItem>,
    onItemClick: (String) -> Unit,
    sourceMode: Int,
    progress: () -> Float,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .height(CameraTopMenuDefaults.itemSize)
            .graphicsLayer {
                // 1：隐藏源胶囊；2：随 progress 缩小。
                // 只改变视觉内容，不改变 Row 的测量与交互区域。
                when (sourceMode) {
                    // Any sourceMode other than 1 or 2 leaves the capsule unchanged.
                    1 -> alpha = 0f
                    2 -> {
                        // Shrinks linearly from full size at progress 0 to 0.1 at progress 1 (0.5
                        // gives 0.55), so the capsule never reaches zero scale. Reading progress()
                        // inside the layer block lets changes redraw the layer without recomposing
                        // the Row.
                        val visualScale = 1f - progress() * 0.9f
                        scaleX = visualScale
                        scaleY = visualScale
                    }
                }
            }
            .then(backgroundModifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        for (item in items) {
            // Remembered by loop position, so if items are reordered each source stays with its
            // slot rather than its item.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(CameraTopMenuDefaults.itemSize)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = { onItemClick(item.key) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Unspecified tint keeps the icon's own colours.
                Icon(
                    item.icon,
                    contentDescription = item.contentDescription,
                    modifier = Modifier.size(CameraTopMenuDefaults.iconSize),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}
