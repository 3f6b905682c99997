/*
 * Precomputes, for one base size, the boxes, strokes and points used to draw the checkbox states
 * by multiplying viewport coordinates by one scale factor.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Checkbox glyph geometry, scaled from viewport units to [baseSize].
 */
internal class CheckboxShapeGeometry(baseSize: Float) {
    /**
     * All geometry below is multiplied by this, so with baseSize twice ViewportSize a side of 15.4
     * becomes 30.8.
     */
    private val unit = baseSize / ViewportSize

    /**
     * Every box here has inset plus half its side equal to 12 units (4.3 + 7.7 here), so all the
     * boxes share one centre.
     */
    val restFill = CheckboxRoundBox(unit, 4.3f, 15.4f, 2.7f)
    val restRing = CheckboxRoundBox(unit, 3.65f, 16.7f, 3.35f)
    val restDisabledFill = CheckboxRoundBox(unit, 4.5f, 15.0f, 3.0f)
    val restDisabledRing = CheckboxRoundBox(unit, 3.7f, 16.6f, 3.8f)
    val ringStroke = Stroke(width = unit * 1.3f)

    val avdRing = CheckboxRoundBox(unit, 3.7f, 16.6f, 3.8f)
    val avdDarkFill = CheckboxRoundBox(unit, 4.5f, 15.0f, 3.0f)
    val avdFill = CheckboxRoundBox(unit, 3.0f, 18.0f, 4.0f)
    /**
     * The three check vertices in order, where the middle one has the largest y.
     */
    val check = CheckmarkCache(
        Offset(unit * 7.2938f, unit * 11.6667f),
        Offset(unit * 10.8534f, unit * 15.2297f),
        Offset(unit * 17.6561f, unit * 8.3637f),
    )
    /**
     * Butt caps end the check exactly at its first and last points, while the round join rounds
     * the bend.
     */
    val checkStroke = Stroke(
        width = unit * 1.5f,
        cap = StrokeCap.Butt,
        join = StrokeJoin.Round,
    )

    val partDarkFill = CheckboxRoundBox(unit, 4.6667f, 14.6667f, 2.6667f)
    val partBand = CheckboxRoundBox(unit, 4.3333f, 15.3333f, 3.878f)
    val partBandStroke = Stroke(width = unit * 0.6667f)
    val partFill = CheckboxRoundBox(unit, 4.0f, 16.0f, 3.3333f)

    val dashStart = Offset(unit * 8.3333f, unit * 12.0f)
    val dashLength = unit * 7.4167f
    val dashWidth = unit * 1.3333f
}
