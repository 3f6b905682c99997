package io.github.dortalor.coui.kmp.basic

/** 主行动条与左右附属行动条的水平位置。 */
data class FloatingAccessoryBarPositions(
    val menuLeft: Int,
    val startLeft: Int,
    val endLeft: Int,
)
