/*
 * Holds one mutable Offset, starting at zero, for callers to share.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.geometry.Offset

internal class OriginHolder {
    var value: Offset = Offset.Zero
}
