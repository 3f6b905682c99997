/*
 * Provides the animation spec for a bottom sheet settling after release. It wraps a Float spring,
 * and when Compose vectorizes it, it hands the vectorized spring and both damping switches to
 * BottomSheetSettleVectorizedSpec, which does the overshoot scaling.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorizedFiniteAnimationSpec

/**
 * 底部抽屉“释放/回弹”动态规格。
 *
 * 在普通弹簧之上，仅当释放初速度超过 [ShakeHandVelocity] 且弹簧值越过目标位置时，
 * 按 [ShakeHandFactor] 缩放越界量（甩手复位）：
 * - **上越界**：[dampUpward] 且 初速度 < -[ShakeHandVelocity]，起点在目标之上、当前值低于目标；
 * - **下越界**：[dampDownward] 且 初速度 >  [ShakeHandVelocity]，起点在目标之下、当前值高于目标。
 */
internal class BottomSheetSettleSpec internal constructor(
    private val spring: SpringSpec<Float>,
    private val dampUpward: Boolean,
    private val dampDownward: Boolean,
) : FiniteAnimationSpec<Float> {
    /**
     * The converter goes straight to the spring, so the curve and timing come from it unchanged.
     */
    override fun <V : AnimationVector> vectorize(
        converter: TwoWayConverter<Float, V>,
    ): VectorizedFiniteAnimationSpec<V> {
        return BottomSheetSettleVectorizedSpec(
            spring = spring.vectorize(converter),
            dampUpward = dampUpward,
            dampDownward = dampDownward,
        )
    }
}
