/*
 * When disposed, this effect clears the relay's main host, but only while that is still this exact
 * instance, so a newer host is left in place.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.DisposableEffectResult

private class PopupMainHostDisposeEffect(
    private val relay: PopupGestureRelay,
    private val host: PopupListGestureHost,
) : DisposableEffectResult {
    override fun dispose() {
        if (relay.mainHost === host) relay.mainHost = null
    }
}
