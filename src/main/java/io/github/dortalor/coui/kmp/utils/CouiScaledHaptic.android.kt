package io.github.dortalor.coui.kmp.utils

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
actual fun rememberCouiScaledHaptic(): (CouiHapticEffect, Float) -> Unit {
    val view = LocalView.current
    val plain = rememberCouiHaptic()
    return remember(view, plain) {
        // The composer is only built on API 30 and later; below that, composer stays null.
        val composer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ScaledHapticComposer.create(view.context)
        } else {
            null
        }

        { effect, magnitudeScale ->
            if (composer == null || !view.isHapticFeedbackEnabled) {
                // A null composer, or haptics disabled on the view, uses the unscaled chain and
                // ignores magnitudeScale.
                plain(effect)
            } else {
                composer.play(effect, magnitudeScale)
            }
        }
    }
}
