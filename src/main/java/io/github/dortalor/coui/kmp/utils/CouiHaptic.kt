package io.github.dortalor.coui.kmp.utils

import androidx.compose.runtime.Composable

/** Returns a callback that plays a [CouiHapticEffect] on the current view. */
@Composable
expect fun rememberCouiHaptic(): (CouiHapticEffect) -> Unit
