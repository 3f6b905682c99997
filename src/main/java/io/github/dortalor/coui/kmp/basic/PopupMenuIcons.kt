/*
 * Builds two vector icons for the popup menu, each drawn with black strokes on a 24 by 24 viewport
 * at a default size of 24 dp. Both live in one singleton object and are created lazily on first
 * access, then reused.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

internal object PopupMenuIcons {

    /**
     * Built once on first read; Kotlin's lazy delegate is synchronized by default, so concurrent
     * first reads still get one shared instance.
     */
    val check: ImageVector
            by lazy {
                ImageVector.Builder(
                    name = "PopupMenuCheck",
                    defaultWidth = 24.0.dp,
                    defaultHeight = 24.0.dp,
                    viewportWidth = 24.0f,
                    viewportHeight = 24.0f
                ).apply {
                    // A single stroked path with round caps and joins; strokeAlpha 0.9 leaves the
                    // mark slightly translucent.
                    addPath(
                        pathData = addPathNodes("M9,12.435L13.388,17L23,7"),
                        stroke  = SolidColor(Color.Black),
                        strokeLineWidth = 1.6f,
                        strokeLineCap = StrokeCap.Round,
                        strokeLineJoin = StrokeJoin.Round,
                        strokeAlpha = 0.9f
                    )
                }.build()
            }

    val expandableIndicator: ImageVector
            by lazy {
                // Unlike the check icon, autoMirror = true flips this icon horizontally in
                // right-to-left layouts.
                ImageVector.Builder(
                    name = "PopupMenuExpandableIndicator",
                    defaultWidth = 24.0.dp,
                    defaultHeight = 24.0.dp,
                    viewportWidth = 24.0f,
                    viewportHeight = 24.0f,
                    autoMirror = true
                ).apply {
                    // Both paths use width 1.4 and round caps but set no join, so the default join
                    // applies.
                    addPath(
                        pathData = addPathNodes("M14.2,10L18.329,5.413C18.527,5.192 18.873,5.192 19.072,5.413L23.2,10"),
                        stroke  = SolidColor(Color.Black),
                        strokeLineWidth = 1.4f,
                        strokeLineCap = StrokeCap.Round
                    )
                    addPath(
                        pathData = addPathNodes("M23.2,14L19.072,18.587C18.873,18.808 18.527,18.808 18.329,18.587L14.2,14"),
                        stroke  = SolidColor(Color.Black),
                        strokeLineWidth = 1.4f,
                        strokeLineCap = StrokeCap.Round
                    )
                }.build()
            }
}
