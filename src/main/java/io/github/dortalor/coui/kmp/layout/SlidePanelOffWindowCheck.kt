/*
 * Treats an offset at or beyond travelPx as slid fully off the window.
 */
package io.github.dortalor.coui.kmp.layout

internal class SlidePanelOffWindowCheck(private val travelPx: Float) {
    suspend fun isOffWindow(offset: Float): Boolean {
        return offset >= travelPx
    }
}
