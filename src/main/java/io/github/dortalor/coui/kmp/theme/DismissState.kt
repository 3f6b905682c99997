package io.github.dortalor.coui.kmp.theme

/**
 * 弹出层关闭回调的 CompositionLocal
 */
val LocalDismissState =
    androidx.compose.runtime
        .staticCompositionLocalOf<(() -> Unit)?> { null }
