/*
 * When disposed, this effect always unregisters the handle from the host that it was given.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.DisposableEffectResult

internal class HandleUnregisterEffect(private val host: PopupListGestureHost, private val handle: PopupListItemHandle) : DisposableEffectResult {
    override fun dispose() = host.unregister(handle)
}
