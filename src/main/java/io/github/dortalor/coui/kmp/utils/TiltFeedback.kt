package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Press feedback that tilts the pressed element in 3D: the side under the finger sinks away by up
 * to [maxTiltDegrees], and the element springs back flat on release.
 */
class TiltFeedback(
    val maxTiltDegrees: Float = DefaultMaxTiltDegrees,
) {
    internal val rotationX = Animatable(0f)
    internal val rotationY = Animatable(0f)

    /** Tilts toward [position] inside an element of [size]; a press at the centre stays flat. */
    suspend fun press(position: Offset, size: IntSize) = coroutineScope {
        if (size.width <= 0 || size.height <= 0) return@coroutineScope
        // -1 at the start edge, 1 at the end edge, 0 at the centre.
        val fractionX = ((position.x / size.width) * 2f - 1f).coerceIn(-1f, 1f)
        val fractionY = ((position.y / size.height) * 2f - 1f).coerceIn(-1f, 1f)
        launch { rotationY.animateTo(maxTiltDegrees * fractionX, TiltSpring) }
        launch { rotationX.animateTo(-maxTiltDegrees * fractionY, TiltSpring) }
    }

    suspend fun release() = coroutineScope {
        launch { rotationX.animateTo(0f, TiltSpring) }
        launch { rotationY.animateTo(0f, TiltSpring) }
    }
}

/**
 * Drives [feedback] from the presses of [interactionSource]. Either one null leaves the modifier
 * unchanged.
 */
@Composable
fun Modifier.pressable(
    interactionSource: InteractionSource?,
    feedback: TiltFeedback?,
): Modifier {
    if (interactionSource == null || feedback == null) return this
    val size = remember { arrayOf(IntSize.Zero) }
    LaunchedEffect(interactionSource, feedback) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> launch { feedback.press(interaction.pressPosition, size[0]) }
                is PressInteraction.Release, is PressInteraction.Cancel -> launch { feedback.release() }
            }
        }
    }
    return this
        .onSizeChanged { size[0] = it }
        .graphicsLayer {
            rotationX = feedback.rotationX.value
            rotationY = feedback.rotationY.value
            cameraDistance = TiltCameraDistance * density
        }
}

private const val DefaultMaxTiltDegrees = 4f

private const val TiltCameraDistance = 12f

private val TiltSpring = spring<Float>(dampingRatio = 1f, stiffness = 438.65f)
