/*
 * Five visual modes: static, cone light while playing or dragging, and full or partial loading.
 */
package io.github.dortalor.coui.kmp.basic

/**
 * 滑块的视觉状态。
 */
internal enum class IntentVisualState {
    Static,
    PlayingConeLight,
    DraggingConeLight,
    LoadingFull,
    LoadingPartial,
}
