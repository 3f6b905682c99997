/*
 * Holds one side key as Compose state with an alpha Animatable; changes to key and disappearing
 * trigger recomposition, while initialized is a plain field that does not.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 单个侧边键的显示状态：当前键、透明度动画以及是否正在消失。
 */
internal class SideKeyHolder(initial: NumericKeyboardSideKey?) {
    var key: NumericKeyboardSideKey? by mutableStateOf(initial)

    /** 透明度动画：0 = 隐藏，1 = 完全显示；有初始键时从 1 开始。 */
    val alpha: Animatable<Float, AnimationVector1D> = Animatable(if (key != null) 1f else 0f)

    /** 标记是否已初始化过一次。 */
    var initialized: Boolean = false

    /** 是否正处于消失过程中。 */
    var disappearing: Boolean by mutableStateOf(false)

    /**
     * False when the key is null or alpha has reached 0, so a fully faded key counts as hidden.
     */
    val visible: Boolean
        get() = key != null && alpha.value > 0f
}
