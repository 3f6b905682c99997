package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.Composable

/** Returns a callback that plays a [CouiHapticEffect] with its strength scaled by 0..1. */
@Composable
expect fun rememberCouiScaledHaptic(): (CouiHapticEffect, Float) -> Unit
