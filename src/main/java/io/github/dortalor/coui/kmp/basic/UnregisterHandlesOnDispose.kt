/*
 * Unregisters every handle in the list from the host when the owning disposable effect leaves
 * composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.DisposableEffectResult

// 释放时从 host 注销所有条目句柄
internal class UnregisterHandlesOnDispose(
    val handles: List<PopupListItemHandle>,
    val host: PopupListGestureHost
) : DisposableEffectResult {
    override fun dispose() {
        handles.forEach { host.unregister(it) }
    }
}
