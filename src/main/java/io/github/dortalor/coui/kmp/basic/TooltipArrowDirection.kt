/*
 * Turns the two arrow outlines in TooltipArrowGeometry into twelve oriented arrow paths. Each
 * constant picks the edge or middle source shape, a clockwise rotation in degrees, and whether to
 * mirror it. size swaps width and height for 90 and 270 so that it matches the rotated path. path
 * builds the transformed, density-scaled path at a given pixel offset.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.toPath

enum class TooltipArrowDirection(
    val edge: Boolean,
    val rotation: Int,
    val mirror: Boolean,
) {
    UpLeft(true, 0, true),
    Up(false, 0, false),
    UpRight(true, 0, false),

    RightUp(true, 90, true),
    Right(false, 90, false),
    RightDown(true, 90, false),

    DownRight(true, 180, true),
    Down(false, 180, false),
    DownLeft(true, 180, false),

    LeftDown(true, 270, true),
    Left(false, 270, false),
    LeftUp(true, 270, false);

    private val sourceSize: Size
        get() = if (edge) TooltipArrowGeometry.edgeSize else TooltipArrowGeometry.middleSize

    /**
     * For example, Right at density 2 uses the 20×10.1 middle box and returns 20.2×40.
     */
    fun size(density: Float): Size {
        return if (rotation == 90 || rotation == 270) {
            Size(sourceSize.height * density, sourceSize.width * density)
        } else {
            Size(sourceSize.width * density, sourceSize.height * density)
        }
    }

    /**
     * Parses the path data anew on each call, so each result is a fresh Path.
     */
    fun path(density: Float, topLeft: Offset): Path {
        val path = addPathNodes(
            if (edge) TooltipArrowGeometry.edgePathData else TooltipArrowGeometry.middlePathData,
        ).toPath()
        val width = sourceSize.width
        val height = sourceSize.height
        // Mirroring flips x within the source box before rotation, so x becomes width minus x;
        // secondary supplies that width shift.
        val primary = if (mirror) -1f else 1f
        val secondary = if (mirror) width else 0f

        val a: Float
        val b: Float
        val c: Float
        val d: Float
        val tx: Float
        val ty: Float

        // Any rotation other than 90, 180 or 270 falls to the identity branch; for Right, source
        // point (0,0) maps to (10.1, 0) before scaling.
        when (rotation) {
            90 -> {
                a = 0f; b = primary; c = -1f; d = 0f; tx = height; ty = secondary
            }

            180 -> {
                a = -primary; b = 0f; c = 0f; d = -1f; tx = width - secondary; ty = height
            }

            270 -> {
                a = 0f; b = -primary; c = 1f; d = 0f; tx = 0f; ty = width - secondary
            }

            else -> {
                a = primary; b = 0f; c = 0f; d = 1f; tx = secondary; ty = 0f
            }
        }

        // x' = a*x + c*y + tx, y' = b*x + d*y + ty, scaled by density and offset by topLeft
        path.transform(
            Matrix().apply {
                this[0, 0] = a * density
                this[1, 0] = c * density
                this[3, 0] = topLeft.x + tx * density
                this[0, 1] = b * density
                this[1, 1] = d * density
                this[3, 1] = topLeft.y + ty * density
            },
        )
        return path
    }
}
