package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Kumpulan warna untuk [LockPatternView].
 *
 * @property dotColor Warna dasar titik.
 * @property successColor Warna untuk keadaan sukses.
 * @property errorColor Warna untuk keadaan salah sandi (Error).
 * @property outerCircleMaxAlpha Nilai alpha maksimum untuk lingkaran luar (outer circle).
 */
@Immutable
data class LockPatternViewColors(
    val dotColor: Color,
    val successColor: Color,
    val errorColor: Color,
    val outerCircleMaxAlpha: Float
)
