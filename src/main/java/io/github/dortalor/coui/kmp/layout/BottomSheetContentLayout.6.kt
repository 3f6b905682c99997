package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal const val COUI_PANEL_ENTER_DAMPING = 1f
internal const val COUI_PANEL_ENTER_RESPONSE_MIN = 0.25f
internal const val COUI_PANEL_ENTER_RESPONSE_MAX = 0.45f
internal const val COUI_PANEL_EXIT_RESPONSE_MIN = 0.18f
internal const val COUI_PANEL_EXIT_RESPONSE_MAX = 0.37f

private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * Assumes a one-dimensional vector; any other kind throws ClassCastException.
 */
internal fun AnimationVector.firstValue(): Float = (this as AnimationVector1D).value

internal fun <V : AnimationVector> vectorOf(value: Float): V {
    return AnimationVector1D(value) as V
}

internal fun <T> panelSpring(response: Float): SpringSpec<T> {
    // Stiffness is (2π / response)², so with damping 1 a response of 0.25 gives about 25.13² ≈
    // 632.
    val stiffness = (2.0 * kotlin.math.PI / response) * (2.0 * kotlin.math.PI / response)
    return spring(dampingRatio = COUI_PANEL_ENTER_DAMPING, stiffness = stiffness.toFloat())
}

@Composable
private fun systemTopInset(): Float {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // The largest top inset wins. The result is a dp value, not pixels.
    return maxOf(statusTop, captionTop, cutoutTop).value
}

internal data class SheetGeometry(
    val peekPx: Float,
    val collapsedPx: Float,
    val containerPx: Float,
)

/**
 * Spring response for the panel, interpolated by how far the travel reaches
 * between the peek height and the full container height.
 */
internal fun couiPanelResponse(
    entering: Boolean,
    travelPx: Float,
    geometry: SheetGeometry,
): Float {
    val responseMin = if (entering) COUI_PANEL_ENTER_RESPONSE_MIN else COUI_PANEL_EXIT_RESPONSE_MIN
    val responseMax = if (entering) COUI_PANEL_ENTER_RESPONSE_MAX else COUI_PANEL_EXIT_RESPONSE_MAX
    /**
     * Maps the travel onto 0..1 between peek and container. For example, peek 200, container 1000
     * and travel 600 give 0.5, so entering yields 0.25 + 0.2 × 0.5 = 0.35.
     */
    val progress = if (geometry.containerPx > geometry.peekPx) {
        ((travelPx - geometry.peekPx) / (geometry.containerPx - geometry.peekPx)).coerceIn(0f, 1f)
    } else {
        // When the container is no taller than the peek, the maximum response is used, which also
        // avoids dividing by zero or a negative span.
        1f
    }
    return (responseMin + (responseMax - responseMin) * progress)
}

/**
 * Slides the panel toward [targetPx] and stops the slide as soon as the offset
 * has covered [travelPx], i.e. the panel has left the window.
 */
internal suspend fun slidePanelOffWindow(
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    travelPx: Float,
    targetPx: Float,
    containerPx: Float,
    velocity: Float,
) {
    coroutineScope {
        // Clamped so an offset already past travelPx gives 0 rather than a negative remainder.
        val currentRemaining = (travelPx - dragOffsetY.value).coerceAtLeast(0f)
        // A zero container would divide by zero, so the fraction falls back to 0.
        val upperFraction = if (containerPx > 0f) {
            (currentRemaining / containerPx).coerceIn(0f, 1f)
        } else {
            0f
        }
        val slide = launch {
            dragOffsetY.slideToTarget(
                targetPx = targetPx,
                fraction = upperFraction,
                velocity = speed(velocity),
            )
        }
        // Suspends until the offset reaches travelPx. Cancelling the slide then ends it there
        // instead of at targetPx and lets coroutineScope return.
        snapshotFlow { dragOffsetY.value }.first { offset ->
            offset >= travelPx
        }
        slide.cancel()
    }
}

private fun largeScreenPanelMaxHeight(
    windowSize: DpSize,
    topInset: Dp,
): Dp {
    val keyboardMaxHeight = windowSize.height - topInset - BottomSheetDefaults.LargeScreenMarginBottom
    val cutoutMaxHeight = windowSize.height - LargeScreenMinPaddingTop - BottomSheetDefaults.LargeScreenMarginBottom
    val shortestSide = min(windowSize.width, windowSize.height)
    val largeScreenMaxHeight = if (shortestSide >= 600.dp) {
        LargeScreenMaxHeightSw600
    } else {
        LargeScreenMaxHeight
    }
    // Clamped to 0 when the margins exceed the window height.
    return minOf(keyboardMaxHeight, cutoutMaxHeight, largeScreenMaxHeight).coerceAtLeast(0.dp)
}

/**
 * Compact windows leave the panel unbounded; wider windows cap it to six
 * columns of an eight- or twelve-column grid.
 */
private fun couiPanelMaxWidth(windowSize: DpSize): Dp {
    val width = windowSize.width.value
    val height = windowSize.height.value
    return when {
        width < 600f -> Dp.Infinity
        width < 840f || height < 480f || (height >= 900f && height > width && width < 960f) -> {
            ((width - 48f - 56f) / 8f * 6f + 40f).dp
        }

        else -> ((width - 80f - 132f) / 12f * 6f + 60f).dp
    }
}

internal fun CoroutineScope.animateHandlePressDown(pressAlpha: Animatable<Float, *>) {
    // Returns without waiting. A later animateTo on the same Animatable cancels this one.
    launch {
        pressAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 200, easing = CouiEaseEasing),
        )
    }
}

internal fun CoroutineScope.animateHandlePressRelease(pressAlpha: Animatable<Float, *>) {
    launch {
        pressAlpha.animateTo(
            targetValue = 0f,
            animationSpec = tween(durationMillis = 200, easing = CouiEaseEasing),
        )
    }
}
