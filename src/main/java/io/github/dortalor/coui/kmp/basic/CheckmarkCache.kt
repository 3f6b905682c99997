package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

/** Side of the square viewport the checkbox glyph geometry is given in. */
internal const val ViewportSize: Float = 24f

/**
 * The check mark through [start], [corner] and [end]. The full path is built once; [path] returns
 * the part drawn up to a progress, reusing one Path for it.
 */
internal class CheckmarkCache(
    val start: Offset,
    val corner: Offset,
    val end: Offset,
) {
    private val full = Path().apply {
        moveTo(start.x, start.y)
        lineTo(corner.x, corner.y)
        lineTo(end.x, end.y)
    }
    private val measure = PathMeasure().apply { setPath(full, false) }
    private val partial = Path()

    /** The mark from its start up to [progress] (0..1) of its length. */
    fun path(progress: Float): Path {
        if (progress >= 1f) return full
        partial.reset()
        if (progress > 0f) {
            measure.getSegment(0f, measure.length * progress, partial, true)
        }
        return partial
    }
}
