/*
 * Decides the spring-back after a drag is released: a fling keeps its velocity only if it is
 * faster than FLING_THRESHOLD and points the same way as the offset.
 */
package io.github.dortalor.coui.kmp.utils

import kotlin.math.abs
import kotlin.math.sign

/**
 * 释放/无 fling 再接管时，
 * 回弹初速度只取与偏移同向且超过阈值的 fling，否则为 0。
 */
internal object COUIOverScrollRelease {
    const val FLING_THRESHOLD = 6000f

    /** 释放拖拽后回弹初速度（同 sign 才沿用 fling） */
    fun springBackVelocity(offset: Float, velocity: Float): Float {
        // E.g. offset 20 with velocity 7000 keeps 7000, while a velocity of -7000 or 5000 gives 0.
        return if (abs(velocity) > FLING_THRESHOLD &&
            sign(velocity) == sign(offset)
        ) {
            velocity
        } else {
            0f
        }
    }

    /** 反向 fling：与当前偏移方向不同且高速 */
    fun isReverseFling(offset: Float, velocity: Float): Boolean {
        return offset != 0f &&
            abs(velocity) > FLING_THRESHOLD &&
            sign(velocity) != sign(offset)
    }

    const val CLICK_OFFSET_THRESHOLD = 10f
}
