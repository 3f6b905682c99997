/*
 * Holds one Enter interaction, initially null, and is not observable by Compose.
 */
package io.github.dortalor.coui.kmp.basic

import io.github.dortalor.coui.kmp.utils.COUITouchSelectInteraction

// 保存点击期间锁定的 Enter 状态。
internal class BasicComponentSelectedLock {
    var enter: COUITouchSelectInteraction.Enter? = null
}
