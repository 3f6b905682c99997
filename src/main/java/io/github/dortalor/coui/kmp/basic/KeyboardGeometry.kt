/*
 * Lays out a 4×3 key grid inside a container and maps touch points to key indices. update must run
 * first, because center and hit read the key size, gaps and touch margins it stores. hit finds the
 * row first, then the column, and returns row*3+col, or -1 if there is no match.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.max
import kotlin.math.min

/**
 * 键盘几何布局与命中检测
 *
 * 根据容器尺寸计算 4×3 按键的中心坐标和间距，
 * 并提供基于手指坐标的按键命中检测，支持容错区域。
 */
internal class KeyboardGeometry {
    var key = 0f
    var hSpacing = 0f
    var vSpacing = 0f
    var extra = 0f
    var extraV = 0f

    fun update(size: Size, keyPx: Float, additional: Float) {
        key = keyPx
        // Three keys leave two horizontal gaps, so width 300 with key 80 gives (300-240)/2 = 30.
        hSpacing = (size.width - 3f * key) / 2f
        vSpacing = (size.height - 4f * key) / 3f
        val maxExtraH = hSpacing / 2f
        val maxExtraV = vSpacing / 2f
        // The margin is capped at half a gap so neighbouring keys never share touch area: gap 30
        // with additional 20 gives 15, and a negative gap gives 0.
        extra = max(0f, min(maxExtraH, additional))
        extraV = max(0f, min(maxExtraV, additional))
    }

    fun center(index: Int): Offset {
        val row = index / 3
        val col = index % 3
        val left = col * (key + hSpacing)
        val cx = left + key / 2f
        val top = row * (key + vSpacing)
        val cy = top + key / 2f
        return Offset(cx, cy)
    }

    fun hit(position: Offset, leftVisible: Boolean, rightVisible: Boolean): Int {
        var row = -1
        for (r in 0..3) {
            val top = r * (key + vSpacing)
            val cy = top + key / 2f
            // The expanded touch area is clipped at the container's top edge.
            val y0 = max(cy - key / 2f - extraV, 0f)
            val y1 = cy + key / 2f + extraV
            if (position.y >= y0 && position.y <= y1) {
                row = r
                break
            }
        }
        if (row < 0) return -1

        var col = -1
        for (c in 0..2) {
            val left = c * (key + hSpacing)
            val cx = left + key / 2f
            val x0 = max(cx - key / 2f - extra, 0f)
            val x1 = cx + key / 2f + extra
            if (position.x >= x0 && position.x <= x1) {
                col = c
                break
            }
        }
        if (col < 0) return -1

        // Index 9 means row 3, column 0, which is the bottom-left key.
        val idx = row * 3 + col
        // 左下 (9) 与右下 (11) 按键隐藏时不可命中
        if (idx == 9 && !leftVisible) return -1
        if (idx == 11 && !rightVisible) return -1
        return idx
    }
}
