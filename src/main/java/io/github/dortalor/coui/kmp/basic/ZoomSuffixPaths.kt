package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Path

/** The two zoom-suffix paths: a solid `fill` and a `rim`. */
internal class ZoomSuffixPaths(val fill: Path, val rim: Path)
