package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Must be assigned before the first show, or reading it throws.
 */
internal lateinit var TooltipScaleSpring: SpringSpec<Float>

@Composable
internal fun TooltipAnimatedContent(
    state: TooltipState,
    layoutState: TooltipLayoutState,
    content: @Composable () -> Unit
) {
    // Null for other TooltipState types, which skips the exit hold and dismiss counting.
    val rawState = state as? TooltipStateImpl
    val scale = remember { Animatable(0f) }
    val alpha = remember { Animatable(0f) }
    
    val showState = state.transition.targetState
    // -1 means no exit in progress, so a dismiss count is never compared before an exit has
    // recorded one.
    var exitStartRequests by remember { mutableIntStateOf(-1) }

    LaunchedEffect(showState) {
        if (showState) {
            rawState?.setExitHold(true)
            // Reset so a count taken during an earlier exit cannot end this new show early.
            exitStartRequests = -1
            launch { tooltipAlphaIn(alpha) }
            // Restart from zero so each show grows fully, even after an interrupted exit.
            scale.snapTo(0f)
            scale.animateTo(1f, TooltipScaleSpring)
        } else {
            // Remember the dismiss request count at the moment the exit starts
            exitStartRequests = rawState?.dismissRequests ?: 0
            launch { tooltipAlphaOut(alpha) }
            launch { tooltipScaleOut(scale) }
            // finishExit runs after a fixed 320 ms, whether or not the exit animations have ended.
            delay(320L)
            rawState?.finishExit()
        }
    }

    val dismissRequestToken = rawState?.dismissRequests ?: 0
    LaunchedEffect(dismissRequestToken) {
        if (!state.transition.targetState) {
            // A dismiss request that arrives after the exit started ends the exit right away
            if (exitStartRequests >= 0 &&
                dismissRequestToken > exitStartRequests
            ) {
                rawState?.finishExit()
            }
        }
    }

    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
                this.alpha = alpha.value.coerceIn(0f, 1f)
                transformOrigin = layoutState.placement?.pivot ?: TransformOrigin.Center
            }
            .then(if (!showState) Modifier.blockPointerInput() else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
