/*
 * Supplies constant rolling-number settings: one duration and angle shared by both variants, plus
 * each variant's text size and roll distance.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** 各变体（burst / palette）共享的滚动参数与默认值。 */
object RollingNumberDefaults {
    /** 滚动时长（ms）。 */
    val rollDurationMillis: Int = 200

    /** 滚动角度：45°。 */
    val rollAngle: Float = 45f

    // Burst 默认值
    val burstTextSize: Dp = 14.dp
    val burstRollDistance: Dp = 13.dp
    val burstBadgeSize: Dp = 32.dp

    // 调色板数字默认值
    val paletteTextSize: Dp = 10.dp
    /**
     * Rolls 12.dp, which is 2.dp more than the 10.dp palette text size.
     */
    val paletteRollDistance: Dp = 12.dp
}
