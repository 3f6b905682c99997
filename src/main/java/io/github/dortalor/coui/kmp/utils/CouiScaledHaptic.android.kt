/*
 * Plays haptic effects at an adjustable strength. rememberCouiScaledHaptic builds a
 * ScaledHapticComposer on API 30 and later, once per view and plain callback, and returns a
 * callback that takes an effect and a magnitude. When there is no composer, or the view has haptic
 * feedback disabled, the callback falls back to the plain rememberCouiHaptic callback, which
 * ignores the magnitude. Otherwise the composer maps the effect to a vibration primitive, scales
 * it and vibrates.
 */
package io.github.dortalor.coui.kmp.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
actual fun rememberCouiScaledHaptic(): (CouiHapticEffect, Float) -> Unit {
    val view = LocalView.current
    val plain = rememberCouiHaptic()
    return remember(view, plain) {
        // create can return null even on API 30 and later, so the null check below covers both
        // cases.
        val composer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ScaledHapticComposer.create(view.context)
        } else {
            null
        }

        { effect, magnitudeScale ->
            if (composer == null || !view.isHapticFeedbackEnabled) {
                plain(effect)
            } else {
                composer.play(effect, magnitudeScale)
            }
        }
    }
}

/**
 * Plays [CouiHapticEffect]s as vibration primitives whose strength can be scaled.
 */
@RequiresApi(Build.VERSION_CODES.R)
internal class ScaledHapticComposer private constructor(private val vibrator: Vibrator) {

    fun play(effect: CouiHapticEffect, magnitudeScale: Float) {
        // Composition amplitudes must lie in 0..1. For example, 1.4 becomes 1 and -0.2 becomes 0.
        val scale = magnitudeScale.coerceIn(0f, 1f)
        val composition = VibrationEffect.startComposition()
        val primitive = primitiveOf(effect)
        // The triple vibrate repeats its primitive three times with a short gap.
        val count = if (effect == CouiHapticEffect.ShortTripleVibrate) 3 else 1
        // For ShortTripleVibrate this adds three CLICK primitives with delays of 0, 60 and 60 ms.
        // Other effects add a single primitive with no delay.
        repeat(count) { index ->
            composition.addPrimitive(primitive, scale, if (index == 0) 0 else TripleGapMillis)
        }
        vibrator.vibrate(composition.compose())
    }

    companion object {
        /**
         * The delay in milliseconds before the second and third primitive of the triple vibrate.
         */
        private const val TripleGapMillis = 60

        private fun primitiveOf(effect: CouiHapticEffect): Int = when (effect) {
            CouiHapticEffect.Switch,
            CouiHapticEffect.KeyboardTouch,
            CouiHapticEffect.ShortTripleVibrate,
            CouiHapticEffect.Press,
            -> VibrationEffect.Composition.PRIMITIVE_CLICK
            CouiHapticEffect.Strength,
            CouiHapticEffect.ScrollEdge,
            CouiHapticEffect.SteppingShort,
            CouiHapticEffect.Small,
            -> VibrationEffect.Composition.PRIMITIVE_TICK
            CouiHapticEffect.LongVibrate -> VibrationEffect.Composition.PRIMITIVE_SLOW_RISE
            CouiHapticEffect.EdgeShort -> VibrationEffect.Composition.PRIMITIVE_QUICK_FALL
            CouiHapticEffect.EdgeSqueeze -> VibrationEffect.Composition.PRIMITIVE_QUICK_RISE
        }

        /**
         * Null when the device has no vibrator or cannot play every primitive used here.
         */
        fun create(context: Context): ScaledHapticComposer? {
            val vibrator = context.getSystemService(Vibrator::class.java) ?: return null
            if (!vibrator.hasVibrator()) return null
            // All five primitives used by primitiveOf must be playable. If any is missing, the
            // result is null and every effect takes the plain, unscaled path.
            val supported = vibrator.areAllPrimitivesSupported(
                VibrationEffect.Composition.PRIMITIVE_CLICK,
                VibrationEffect.Composition.PRIMITIVE_TICK,
                VibrationEffect.Composition.PRIMITIVE_SLOW_RISE,
                VibrationEffect.Composition.PRIMITIVE_QUICK_FALL,
                VibrationEffect.Composition.PRIMITIVE_QUICK_RISE,
            )
            return if (supported) ScaledHapticComposer(vibrator) else null
        }
    }
}
