/*
 * Holds a click's pressed point as observable Compose state, with the anchor's layout coordinates
 * as a plain non-observable field.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Shared pressed point and anchor layout coordinates of a click.
 */
class PreciseClickState {
    var touchPoint by mutableStateOf(Offset.Unspecified)
        internal set
    internal var anchorCoordinates: LayoutCoordinates? = null

    /**
     * Resets only the point to Unspecified; anchorCoordinates keeps its last value.
     */
    fun clear() {
        touchPoint = Offset.Unspecified
    }
}
