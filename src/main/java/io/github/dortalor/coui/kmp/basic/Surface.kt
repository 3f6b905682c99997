/*
 * Surface wraps content in a Box that can draw a shadow, fills and clips to one shape, and marks
 * itself as an accessibility traversal group. The content colour reaches descendants through
 * LocalContentColor rather than a parameter, so any Text inside picks it up.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor

/**
 * A container that fills [shape] with [color], clips its content to [shape] and provides
 * [contentColor] as [LocalContentColor] to [content].
 */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = SurfaceDefaults.Shape,
    color: Color = COUITheme.colorScheme.surface,
    contentColor: Color = COUITheme.colorScheme.onSurface,
    shadowElevation: Dp = SurfaceDefaults.ShadowElevation,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        // Modifier order matters here. The shadow comes before the clip, so it is drawn outside
        // the shape. The background is painted next, and the clip then bounds only the content. An
        // elevation of zero or below adds no shadow modifier. propagateMinConstraints passes the
        // Box's minimum size on to the content.
        Box(
            modifier = modifier
                .then(if (shadowElevation > 0.dp) Modifier.shadow(shadowElevation, shape, clip = false) else Modifier)
                .background(color, shape)
                .clip(shape)
                .semantics(mergeDescendants = false) { isTraversalGroup = true },
            propagateMinConstraints = true,
        ) {
            content()
        }
    }
}
