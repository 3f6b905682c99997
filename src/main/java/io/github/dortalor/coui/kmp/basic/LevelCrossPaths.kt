/*
 * Pairs a fill path and an outline path with one size value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Path

internal class LevelCrossPaths(val fill: Path, val outline: Path, val size: Float)
