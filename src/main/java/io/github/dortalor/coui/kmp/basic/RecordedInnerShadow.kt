package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.painter.Painter

/**
 * One recorded inner-shadow layer: a blurred [layer] or, without render effects, a drop-shadow
 * [painter] drawn at [painterSize]. Either is drawn shifted back by [pad], the room kept around
 * the outline.
 */
class RecordedInnerShadow(
    val layer: GraphicsLayer?,
    val painter: Painter?,
    val painterSize: Size,
    val pad: Float,
)
