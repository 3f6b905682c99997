/*
 * A circular Compose button that fades while pressed, turns its icon along the shortest arc when
 * the requested rotation changes, and swaps icons by shrinking and fading the old one out, then
 * growing the new one in. Each motion has its own Animatable, driven by a LaunchedEffect keyed on
 * the pressed state, iconRotation or icon. The Box and Icon graphics layers read those values
 * inside their layer blocks. The background is either a blur modifier from the provider or a plain
 * filled circle. strokeIcon builds 24×24 stroked vector icons from path strings.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Icon scale at fraction 0: the scale runs linearly from 0.8 up to 1 as the icon fraction goes
 * from 0 to 1.
 */
private const val ICON_START_SCALE = 0.8f

@Composable
public fun CameraSwitchButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector = CameraSwitchButtonDefaults.SwitchIcon,
    contentDescription: String? = null,
    iconRotation: Float = 0f,
    size: Dp = CameraSwitchButtonDefaults.Size,
    iconSize: Dp = CameraSwitchButtonDefaults.IconSize,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraSwitchButtonColors = CameraSwitchButtonDefaults.cameraSwitchButtonColors(),
) {
    val density = LocalDensity.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Alpha multiplier for the whole button. A change in pressed restarts the effect, which
    // cancels any running animation, so a quick release animates back to 1 from wherever the fade
    // had reached.
    val pressAlpha = remember { Animatable(1f) }

    LaunchedEffect(pressed) {
        if (pressed) {
            pressAlpha.animateTo(
                targetValue = CameraSwitchButtonDefaults.PressedAlpha,
                animationSpec = tween(
                    durationMillis = 200,
                    easing = SwitchButtonPressEasing,
                ),
            )
        } else {
            pressAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 340,
                    easing = SwitchButtonPressEasing,
                ),
            )
        }
    }

    // The initial value is taken once. Later targets are reached by adding deltas, so the stored
    // angle can grow past 360 or below 0.
    val rotation = remember { Animatable(iconRotation) }
    LaunchedEffect(iconRotation) {
        val current = rotation.value
        // Shortest signed turn towards the target, in (-180, 180].
        var delta = (iconRotation - current) % 360f
        if (delta < 0f) delta += 360f
        // Example: at 350 going to 10, (10 − 350) % 360 is −340, plus 360 gives 20, so the icon
        // turns +20 to 370. At 0 going to 270, 270 becomes −90. An exact 180 stays +180.
        if (delta > 180f) delta -= 360f
        // Targets equal to the current angle modulo 360 start no animation.
        if (delta == 0f) return@LaunchedEffect
        rotation.animateTo(
            targetValue = current + delta,
            animationSpec = tween(
                durationMillis = (abs(delta) * 1_000f / ROTATION_DEGREES_PER_SECOND).roundToInt(),
                easing = LinearEasing,
            ),
        )
    }

    // Lags behind icon and keeps drawing the old vector until the fade-out has finished.
    var shownIcon by remember { mutableStateOf(icon) }
    val iconFraction = remember { Animatable(1f) }
    // On the first run, icon equals shownIcon and the fraction is already 1, so nothing visible
    // happens. If icon changes again mid-transition, the restart continues from the current
    // fraction.
    LaunchedEffect(icon) {
        if (icon != shownIcon) {
            iconFraction.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = 200,
                    easing = SwitchButtonMoveEasing,
                ),
            )
            shownIcon = icon
        }
        iconFraction.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 200,
                easing = SwitchButtonMoveEasing,
            ),
        )
    }

    // Rebuilt only when density or colors change, so the blur radius in pixels tracks the screen
    // density.
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraSwitchButtonDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // With no provider, a solid container colour fills the circle instead.
    val background = materialBlur?.materialBlur(spec = blurSpec, shape = CircleShape)
        ?: Modifier.background(colors.containerColor, CircleShape)

    Box(
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // The disabled factor multiplies with the press alpha. Both apply to the
                // background and the icon together.
                alpha = pressAlpha.value * if (enabled) 1f else CameraSwitchButtonDefaults.DisabledAlpha
            }
            .then(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = shownIcon,
            contentDescription = contentDescription,
            modifier = Modifier
                .size(iconSize)
                .graphicsLayer {
                    val fraction = iconFraction.value
                    alpha = fraction
                    // Example: a fraction of 0.5 gives a scale of 0.9 and an alpha of 0.5.
                    val scale = ICON_START_SCALE + (1f - ICON_START_SCALE) * fraction
                    scaleX = scale
                    scaleY = scale
                    // The rotation applies to the icon only, not to the circular background.
                    rotationZ = rotation.value
                },
            tint = colors.iconColor,
        )
    }
}

/**
 * The turn rate that sets the rotation duration above.
 */
private const val ROTATION_DEGREES_PER_SECOND = 270f

private val SwitchButtonPressEasing = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)

private val SwitchButtonMoveEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)

/**
 * Each pair becomes one path of SVG path data, parsed by addPathNodes. Each path is stroked white
 * at a width of 1.2 viewport units with round joins, and its line cap comes from the pair.
 */
internal fun strokeIcon(
    name: String,
    vararg paths: Pair<String, StrokeCap>,
): ImageVector = ImageVector.Builder(
    name = name,
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    paths.forEach { (pathData, strokeCap) ->
        addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.White),
            strokeLineWidth = 1.2f,
            strokeLineCap = strokeCap,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
}.build()
