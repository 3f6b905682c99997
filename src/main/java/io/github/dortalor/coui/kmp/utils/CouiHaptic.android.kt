/*
 * Plays a CouiHapticEffect through the View haptic feedback API on Android. rememberCouiHaptic
 * captures the current view and returns a callback that sends each effect to performCouiHaptic.
 * performCouiHaptic asks hapticChain for an ordered array of feedback constants and tries them in
 * turn until the view accepts one. Every chain lists one or two constants defined here by number,
 * then ends with a HapticFeedbackConstants value. Two chains depend on the lazily read
 * isLinearMotorVersion flag, and two end with rejectFallback, which depends on the SDK level.
 */
package io.github.dortalor.coui.kmp.utils

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
actual fun rememberCouiHaptic(): (CouiHapticEffect) -> Unit {
    val view = LocalView.current
    // Keyed on the view, so the same callback survives recomposition and is rebuilt only when the
    // view changes.
    return remember(view) {
        { effect ->
            performCouiHaptic(view, effect)
        }
    }
}

private const val AOSP_LONG_PRESS = HapticFeedbackConstants.LONG_PRESS
private const val AOSP_CLOCK_TICK = HapticFeedbackConstants.CLOCK_TICK
private const val AOSP_CONTEXT_CLICK = HapticFeedbackConstants.CONTEXT_CLICK
private const val AOSP_KEYBOARD_TAP = HapticFeedbackConstants.KEYBOARD_TAP
@Suppress("InlinedApi") // 30
private const val AOSP_REJECT = HapticFeedbackConstants.REJECT

private const val OPLUS_EDGE_SHORT_VIBRATE = 306
private const val OPLUS_EDGE_LIST_VIBRATE = 307
private const val OPLUS_GRANULAR_SHORT_VIBRATE_SYNC = 308

private const val OPLUS_LONG_VIBRATE = 300
private const val OPLUS_KEYBOARD_TOUCH_FEEDBACK = 301
private const val OPLUS_GRANULAR_SHORT_VIBRATE = 302
private const val OPLUS_SHORT_TRIPLE_VIBRATE = 304
private const val OPLUS_STEPPING_SHORT_VIBRATE = 305
private const val EDGE_SQUEEZE = 14


/**
 * Reads the vendor feature flag by reflection once per process. Any failure yields false, so on
 * other devices the non-linear choices are used: a missing class or method, a thrown call, or a
 * result that is not a Boolean.
 */
private val isLinearMotorVersion: Boolean by lazy {
    runCatching {
        val configManagerClass = Class.forName("com.oplus.content.OplusFeatureConfigManager")
        val instance = configManagerClass.getMethod("getInstance").invoke(null)
        val hasFeature = configManagerClass.getMethod(
            "hasFeature",
            String::class.java
        ).invoke(instance, "oplus.software.vibrator_lmvibrator") as? Boolean
        hasFeature == true
    }.getOrDefault(false)
}

private fun hapticChain(effect: CouiHapticEffect): IntArray = when (effect) {
    CouiHapticEffect.Switch -> intArrayOf(
        OPLUS_GRANULAR_SHORT_VIBRATE,
        AOSP_CONTEXT_CLICK,
    )

    CouiHapticEffect.Strength -> intArrayOf(
        OPLUS_GRANULAR_SHORT_VIBRATE_SYNC,
        OPLUS_GRANULAR_SHORT_VIBRATE,
        AOSP_CLOCK_TICK,
    )

    CouiHapticEffect.ScrollEdge -> intArrayOf(
        OPLUS_EDGE_LIST_VIBRATE,
        AOSP_CLOCK_TICK,
    )

    CouiHapticEffect.LongVibrate -> intArrayOf(
        OPLUS_LONG_VIBRATE,
        rejectFallback(),
    )

    CouiHapticEffect.KeyboardTouch -> intArrayOf(
        if (isLinearMotorVersion) OPLUS_GRANULAR_SHORT_VIBRATE else OPLUS_KEYBOARD_TOUCH_FEEDBACK,
        AOSP_KEYBOARD_TAP,
    )

    // Example: with the flag set, the chain is 304 and then REJECT on API 30 and later; without
    // it, the chain is 300 and then LONG_PRESS below API 30.
    CouiHapticEffect.ShortTripleVibrate -> intArrayOf(
        if (isLinearMotorVersion) OPLUS_SHORT_TRIPLE_VIBRATE else OPLUS_LONG_VIBRATE,
        rejectFallback(),
    )

    CouiHapticEffect.SteppingShort -> intArrayOf(
        OPLUS_STEPPING_SHORT_VIBRATE,
        AOSP_CLOCK_TICK,
    )

    CouiHapticEffect.EdgeShort -> intArrayOf(
        OPLUS_EDGE_SHORT_VIBRATE,
        AOSP_CONTEXT_CLICK,
    )

    CouiHapticEffect.EdgeSqueeze -> intArrayOf(
        EDGE_SQUEEZE,
        AOSP_CONTEXT_CLICK,
    )

    CouiHapticEffect.Press -> intArrayOf(
        OPLUS_GRANULAR_SHORT_VIBRATE,
        AOSP_CONTEXT_CLICK,
    )

    CouiHapticEffect.Small -> intArrayOf(
        OPLUS_GRANULAR_SHORT_VIBRATE_SYNC,
        AOSP_CLOCK_TICK,
    )
}

// 依次尝试链中的常量，直到有一个被系统接受
internal fun performCouiHaptic(view: View, effect: CouiHapticEffect) {
    for (feedbackConstant in hapticChain(effect)) {
        // performHapticFeedback returns false when the view does not perform the constant, so the
        // next entry is tried. If no entry is accepted, the effect is silently dropped.
        if (view.performHapticFeedback(feedbackConstant)) return
    }
}

@Suppress("InlinedApi") // 30
private fun rejectFallback(): Int = if (Build.VERSION.SDK_INT >= 30) {
    AOSP_REJECT
} else {
    AOSP_LONG_PRESS
}
