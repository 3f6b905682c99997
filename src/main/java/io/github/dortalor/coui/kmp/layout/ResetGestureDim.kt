/*
 * Animates the panel's dim back to full value 1 using SettleResponse.
 */
package io.github.dortalor.coui.kmp.layout

internal suspend fun resetGestureDim(panel: BottomSheetPanelState) {
    panel.animateDimTo(1f, SettleResponse)
}
