/*
 * Divides the padded area into a 3 by 3 grid, giving cell centers and mapping a coordinate to the
 * row or column whose middle 60% holds it.
 */
package io.github.dortalor.coui.kmp.basic

internal class PatternGrid(width: Float, height: Float, private val padH: Float, private val padV: Float) {
    val squareWidth = (width - padH * 2f) / 3f
    val squareHeight = (height - padV * 2f) / 3f

    fun centerX(col: Int) = padH + col * squareWidth + squareWidth / 2f
    fun centerY(row: Int) = padV + row * squareHeight + squareHeight / 2f

    /**
     * Gaps between hit bands return -1; squareHeight 100 and padV 0 make row 0 span 20 to 80.
     */
    fun rowHit(y: Float): Int {
        val hitH = squareHeight * 0.6f
        val hPad = padV + (squareHeight - hitH) / 2f
        for (r in 0..2) {
            val start = hPad + r * squareHeight
            if (y >= start && y <= start + hitH) return r
        }
        return -1
    }

    fun columnHit(x: Float): Int {
        val hitW = squareWidth * 0.6f
        val hPad = padH + (squareWidth - hitW) / 2f
        for (c in 0..2) {
            val start = hPad + c * squareWidth
            if (x >= start && x <= start + hitW) return c
        }
        return -1
    }
}
