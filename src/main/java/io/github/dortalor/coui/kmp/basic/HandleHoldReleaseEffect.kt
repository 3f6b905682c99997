/*
 * When disposed, this effect releases the handle from the host, but only if it was held when the
 * effect was built.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.DisposableEffectResult

internal class HandleHoldReleaseEffect(private val held: Boolean, private val host: PopupListGestureHost, private val handle: PopupListItemHandle) : DisposableEffectResult {
    override fun dispose() { if (held) host.release(handle) }
}
