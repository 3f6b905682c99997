package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Konstanta konfigurasi ukuran, jarak, dan skema warna bawaan untuk komponen [LockPatternView].
 */
object LockPatternViewDefaults {
    /** Lebar total area gambar pola. */
    val width = 312.dp
    /** Tinggi total area gambar pola. */
    val height = 280.dp
    /** Jarak bantalan horizontal. */
    val horizontalPadding = 21.dp
    /** Jarak bantalan vertikal. */
    val verticalPadding = 5.dp

    /** Ukuran setiap titik pola. */
    val dotSize = 10.dp
    /** Lebar ketebalan garis yang menghubungkan pola gambar pengguna. */
    val pathWidth = 2.dp

    /**
     * Menghitung warna-warna bawaan berdasarkan tema.
     * Secara otomatis mendeteksi mode gelap untuk menentukan warna bawaan yang digunakan.
     */
    @Composable
    fun colors(
        dotColor: Color = if (isDark()) DotDark else DotLight,
        successColor: Color = if (isDark()) Color.White else Color.Black,
        errorColor: Color = ErrorColor,
        outerCircleMaxAlpha: Float = if (isDark()) 0.2f else 0.1f
    ) = remember(dotColor, successColor, errorColor, outerCircleMaxAlpha) {
        // Keyed on all four values, so a new LockPatternViewColors is built only when one changes,
        // such as when the theme's dark flag flips.
        LockPatternViewColors(
            dotColor = dotColor,
            successColor = successColor,
            errorColor = errorColor,
            outerCircleMaxAlpha = outerCircleMaxAlpha
        )
    }

    /** Jarak translasi vertikal untuk animasi masuk. */
    val enterTranslateY = 258.dp

    /**
     * Reads COUITheme, so it only works during composition; the default arguments of colors depend
     * on it.
     */
    @Composable
    private fun isDark(): Boolean = COUITheme.colorScheme.isDark
}
