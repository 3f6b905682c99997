/*
 * Holds dp corner radii with squircle weights in three tiers, the top-level set, Normal and Large,
 * which share the same size names. largeRadiusFor maps a radius to the Large tier by its rounded
 * dp value, not by which tier it came from.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.SquircleDefaults
import kotlin.math.roundToInt

/**
 * Shared round-corner radii and squircle weights of the COUI theme.
 */
object COUIRoundCorner {
    /**
     * In SuperellipseCorner.exponent a weight of 2 becomes exponent 2, the plain circular
     * superellipse.
     */
    val circularWeight: Float = 2f
    val capsuleWeight: Float = 1f
    val defaultG2Weight: Float = SquircleDefaults.DefaultG2Weight
    val unspecifiedWeight: Float = SquircleDefaults.UnspecifiedWeight

    val full = 72.dp

    val XS = 4.dp
    val S = 8.dp
    val M = 12.dp
    val L = 16.dp
    val XL = 20.dp
    val XXL = 24.dp
    val XXXL = 28.dp
    val XXXXL = 32.dp

    object Normal {
        val weight: Float = 2.5f

        val XS = 5.dp
        val S = 10.dp
        val M = 15.dp
        val L = 19.dp
        val XL = 24.dp
        val XXL = 29.dp
        val XXXL = 34.dp
        val XXXXL = 38.dp
    }

    object Large {
        val weight: Float = 3f

        val XS = 5.dp
        val S = 11.dp
        val M = 17.dp
        val L = 23.dp
        val XL = 28.dp
        val XXL = 34.dp
        val XXXL = 39.dp
        val XXXXL = 45.dp
    }

    /** Maps a standard radius (XS..XXXXL) to its Large counterpart; other radii pass through. */
    fun largeRadiusFor(radius: Dp): Dp = when (radius.value.roundToInt()) {
        // The match rounds the value first, so 4.4.dp maps to Large.XS while 4.6.dp rounds to 5
        // and passes through. Normal.XL (24.dp) also matches here and maps to Large.XXL.
        4 -> Large.XS
        8 -> Large.S
        12 -> Large.M
        16 -> Large.L
        20 -> Large.XL
        24 -> Large.XXL
        28 -> Large.XXXL
        32 -> Large.XXXXL
        else -> radius
    }
}
