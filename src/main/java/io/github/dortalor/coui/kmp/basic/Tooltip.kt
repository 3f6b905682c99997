package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.spring
import androidx.compose.foundation.BasicTooltipDefaults
import androidx.compose.foundation.MutatorMutex
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

private const val TOOLTIP_PANE_TITLE = "Tooltip"
private const val TOOLTIP_LONG_PRESS_LABEL = "Show tooltip"
private const val TOOLTIP_CLOSE_DESCRIPTION_DEFAULT = "Close this tip"
private const val TOOLTIP_EXIT_CUT_MILLIS = 320L
private const val TOOLTIP_CLOSE_CROSS_PATH =
    "M9,7.87 L6.6,5.46a0.81,0.81 0,0 0,-1.14 0h0a0.81,0.81 0,0 0,0 1.14L7.87,9 5.46,11.4a0.81,0.81 0,0 0,0 1.14h0a0.81,0.81 0,0 0,1.14 0L9,10.13l2.4,2.41a0.81,0.81 0,0 0,1.14 0h0a0.81,0.81 0,0 0,0 -1.14L10.13,9l2.41,-2.4a0.81,0.81 0,0 0,0 -1.14h0a0.81,0.81 0,0 0,-1.14 0Z"

val LocalTooltipAnchorContainer: ProvidableCompositionLocal<TooltipAnchorContainer?> =
    staticCompositionLocalOf<TooltipAnchorContainer?> {
        // Null means no container was provided by an enclosing ProvideTooltipAnchorContainer.
        null
    }

internal val TooltipScaleSpring =
    spring<Float>(
        dampingRatio = 0.8f,
        stiffness = 246.74f,
        visibilityThreshold = 1e-4f,
    )

internal val TooltipAlphaSpring =
    spring<Float>(
        dampingRatio = 0.8f,
        stiffness = 438.65f,
        visibilityThreshold = 1e-4f,
    )

private val TooltipShadowLight = Shadow(
    color = Color.Black,
    offset = DpOffset(0.dp, 3.33f.dp),
    radius = 26.66f.dp,
    alpha = 0.137f,
)

private val TooltipShadowDark = Shadow(
    color = Color.Black,
    offset = DpOffset(0.dp, 3.33f.dp),
    radius = 26.66f.dp,
    alpha = 0.43f,
)

@Composable
fun ProvideTooltipAnchorContainer(
    type: TooltipAnchorType,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val container = rememberTooltipAnchorContainer(type)
    Box(
        modifier = modifier.tooltipAnchorContainer(container),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalTooltipAnchorContainer provides container) {
            content()
        }
    }
}

@Composable
fun rememberTooltipAnchorContainer(type: TooltipAnchorType): TooltipAnchorContainer =
    remember(type) { TooltipAnchorContainer(type) }

fun Modifier.tooltipAnchorContainer(container: TooltipAnchorContainer): Modifier =
    onGloballyPositioned { coordinates ->
        container.coordinates = coordinates
    }

@Composable
fun rememberTooltipState(
    initialIsVisible: Boolean = false,
    isPersistent: Boolean = true,
    mutatorMutex: MutatorMutex = BasicTooltipDefaults.globalMutatorMutex,
): TooltipState = remember(isPersistent, mutatorMutex) {
    TooltipStateImpl(
        initialIsVisible = initialIsVisible,
        isPersistent = isPersistent,
        mutatorMutex = mutatorMutex,
    )
}

internal fun TooltipState.dismissImmediately() {
    if (this is TooltipStateImpl) {
        dismissImmediately()
    } else {
        // Implementations other than TooltipStateImpl fall back to the regular dismiss().
        dismiss()
    }
}
