/*
 * Pairs a corner radius in dp with a float weight.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Dp

internal class TopTipsCorner(val radius: Dp, val weight: Float)
