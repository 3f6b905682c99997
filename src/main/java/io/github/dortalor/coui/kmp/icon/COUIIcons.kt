package io.github.dortalor.coui.kmp.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * The library's icon set. Each icon is an extension property on its group, for example
 * COUIIcons.Basic.check in package io.github.dortalor.coui.kmp.icon.basic.
 */
object COUIIcons {
    object Basic
}

/**
 * Builds a 24 x 24 icon holding one solid shape drawn by [pathBuilder]; callers tint it.
 */
internal fun couiIcon(name: String, pathBuilder: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(fill = SolidColor(Color.Black), pathBuilder = pathBuilder).build()
