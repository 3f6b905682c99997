/*
 * Icon composables that draw a vector, a bitmap or any painter in a box, tinted by default with
 * the current content colour. The vector and bitmap overloads turn their source into a painter and
 * pass every argument on to the painter overload. That overload builds the tint filter, the
 * fallback size and the image semantics.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.LocalContentColor

/**
 * Draws [imageVector] tinted with [tint]; [Color.Unspecified] keeps the vector's own colours.
 */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // rememberVectorPainter keeps one painter per vector across recompositions.
    Icon(
        painter = rememberVectorPainter(imageVector),
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Draws [bitmap] tinted with [tint]; [Color.Unspecified] keeps the bitmap's own colours.
 */
@Composable
fun Icon(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // Keyed on the bitmap, so a new painter is made only when a different bitmap is passed.
    val painter = remember(bitmap) { BitmapPainter(bitmap) }
    Icon(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = tint,
    )
}

/**
 * Draws [painter] tinted with [tint]; [Color.Unspecified] keeps the painter's own colours. A
 * painter without an intrinsic size is drawn at [DefaultIconSize] unless [modifier] sizes it.
 */
@Composable
fun Icon(
    painter: Painter,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    // A null filter draws the painter's own colours. The filter is rebuilt only when the tint
    // changes.
    val colorFilter = remember(tint) { if (tint == Color.Unspecified) null else ColorFilter.tint(tint) }
    // Without a description the icon adds no semantics node, so no label and no image role are
    // exposed.
    val semantics = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            this.role = Role.Image
        }
    } else {
        Modifier
    }
    // A painter that reports an Unspecified or infinite size gets the 24 dp fallback. One with a
    // finite intrinsic size is left to the caller's modifier and the box's measurement.
    val intrinsicSize = painter.intrinsicSize
    val sizeModifier = if (intrinsicSize == Size.Unspecified || intrinsicSize.width.isInfinite() || intrinsicSize.height.isInfinite()) {
        Modifier.size(DefaultIconSize)
    } else {
        Modifier
    }
    // The caller's modifier comes first, so a size it sets wins over the fallback size.
    // ContentScale.Fit keeps the painter's aspect ratio inside the box.
    Box(
        modifier
            .then(sizeModifier)
            .paint(painter, colorFilter = colorFilter, contentScale = ContentScale.Fit)
            .then(semantics)
    )
}

/**
 * Fallback edge length for painters without a usable intrinsic size.
 */
private val DefaultIconSize = 24.dp
