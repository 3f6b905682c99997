/*
 * Builds a collapsible lazy-list section from two items, a header and a content item, both driven
 * by the caller's expanded flag. The caller owns that flag and changes it through
 * onExpandedChange. The header sends clicks and accessibility expand or collapse actions to that
 * callback, and shows an arrow that turns between 0 and 180 degrees. The content item animates a
 * progress value from 0 to 1 and uses it both to scale its reported height and as its alpha, so
 * items below slide as the section opens or closes. Children stay composed until a collapse
 * finishes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The arrow's rotation in degrees when expanded; collapsed is 0, so toggling turns it through a
 * half turn.
 */
private const val ARROW_EXPANDED_ROTATION = 180f
/**
 * The arrow rotation and a full content expand both use this duration, so on opening they finish
 * together.
 */
private const val EXPAND_DURATION_MILLIS = 400
private val RotateEase = CubicBezierEasing(0.133f, 0.0f, 0.3f, 1.0f)

fun LazyListScope.expandableGroup(
    key: Any,
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    summary: String? = null,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Prefixing each key separately gives the header and the content two distinct list keys from
    // one caller key.
    item(key = "coui_expandable_group_header_$key") {
        ExpandableGroupHeader(
            title = title,
            summary = summary,
            expanded = expanded,
            enabled = enabled,
            onExpandedChange = onExpandedChange,
        )
    }
    item(key = "coui_expandable_group_content_$key") {
        ExpandableGroupContent(
            expanded = expanded,
            content = content,
        )
    }
}

@Composable
fun ExpandableGroupHeader(
    title: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    enabled: Boolean = true,
    arrowColor: Color = ExpandableGroupDefaults.arrowColor(),
) {
    // The lambdas below read the callback through this state, so the newest onExpandedChange
    // passed on recomposition is the one invoked.
    val updatedOnExpandedChange by rememberUpdatedState(onExpandedChange)
    BasicComponent(
        modifier = modifier.semantics(mergeDescendants = false) {
            // Only the action matching the current state is exposed, and a disabled header exposes
            // neither; each action returns true to report it was handled.
            if (enabled) {
                if (expanded) {
                    collapse(action = {
                        updatedOnExpandedChange(false)
                        true
                    })
                } else {
                    expand(action = {
                        updatedOnExpandedChange(true)
                        true
                    })
                }
            }
        },
        title = title,
        summary = summary,
        endActions = {
            ExpandableGroupArrow(
                expanded = expanded,
                color = arrowColor,
            )
        },
        onClick = { updatedOnExpandedChange(!expanded) },
        enabled = enabled,
    )
}

@Composable
fun ExpandableGroupArrow(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    color: Color = ExpandableGroupDefaults.arrowColor(),
    size: Dp = ExpandableGroupDefaults.arrowSize,
) {
    // Animates from the current angle toward the new target, so a quick second toggle reverses the
    // arrow mid-turn.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) ARROW_EXPANDED_ROTATION else 0f,
        animationSpec = tween(
            durationMillis = EXPAND_DURATION_MILLIS,
            easing = RotateEase,
        ),
    )
    // The tint filter is recreated only when the color changes.
    val colorFilter = remember(color) { ColorFilter.tint(color) }
    Image(
        imageVector = expanderArrowIcon,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .graphicsLayer {
                // Rotating in the graphics layer turns the arrow at draw time without re-measuring
                // or re-placing it.
                rotationZ = rotation
            },
        colorFilter = colorFilter,
    )
}

@Composable
fun ExpandableGroupContent(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Starts at the resting value for the initial state, so a group first shown expanded does not
    // animate open.
    val expandProgress = remember { Animatable(if (expanded) 1f else 0f) }
    LaunchedEffect(expanded) {
        // Example: collapsing from progress 0.5 takes 400 × 0.5 = 200 ms, while expanding always
        // takes the full 400 ms, even from 0.5.
        val target = if (expanded) 1f else 0f
        // Skips the animation when already at the target, as on the first launch.
        if (expandProgress.value != target) {
            // A new expanded value restarts this effect, which cancels the running animation; the
            // new one continues from the current value.
            expandProgress.animateTo(
                targetValue = target,
                animationSpec = tween(
                    // Collapsing takes a share of the full duration proportional to the current progress
                    durationMillis = if (expanded) EXPAND_DURATION_MILLIS else (EXPAND_DURATION_MILLIS * expandProgress.value).roundToInt(),
                    easing = MoveEase,
                ),
            )
        }
    }
    // True while any of the content still shows; derivedStateOf recomposes readers only when this
    // boolean flips, not on every frame.
    val alpha by remember { derivedStateOf { expandProgress.value > 0f } }
    // Content stays composed while expanded or while a collapse is still running, and is removed
    // once progress reaches 0.
    val visible = expanded || alpha

    // Measures the child at its natural height, then reports only the animated fraction of it
    val measurePolicy = remember(expandProgress) {
        MeasurePolicy { measurables, constraints ->
            val offset = constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE)
            val placeable = measurables.firstOrNull()?.measure(offset)
            val height = placeable?.height ?: 0
            // With no child, as when fully collapsed, the width falls back to the smallest allowed
            // width and the height is 0.
            val width = placeable?.width ?: constraints.minWidth
            // Example: a 200 px child at progress 0.25 reports 50 px, which is then clamped to the
            // incoming height constraints.
            val realHeight = (height * expandProgress.value).roundToInt()
                .let(constraints::constrainHeight)
            layout(width, realHeight) {
                // The child is placed at full size from the top, and the part below realHeight is
                // hidden by the clip.
                placeable?.placeRelative(0, 0)
            }
        }
    }

    Layout(
        content = {
            if (visible) {
                Column {
                    content()
                }
            }
        },
        measurePolicy = measurePolicy,
        modifier = modifier.graphicsLayer {
            // Clipping hides the part of the child that extends past the reduced height.
            clip = true
            // Reading progress inside the layer block updates alpha every frame in the draw phase,
            // without recomposition.
            this.alpha = expandProgress.value
        },
    )
}

/**
 * Built once on first use and shared by every arrow; its 16 by 24 viewport is scaled to the size
 * set on the Image.
 */
private val expanderArrowIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ExpanderArrow",
        defaultWidth = 16.dp,
        defaultHeight = 24.dp,
        viewportWidth = 16f,
        viewportHeight = 24f,
    ).addPath(
        pathData = addPathNodes(
            "M8.595,13.743C8.751,13.901 8.829,13.981 8.921,14.003C8.973,14.016 9.027,14.016 9.079,14.003C9.171,13.981 9.249,13.901 9.405,13.743L15.035,8L16,8.975L9.795,15.202C9.489,15.509 9.336,15.663 9.154,15.707C9.053,15.731 8.947,15.731 8.846,15.707C8.664,15.663 8.511,15.509 8.205,15.202L2,8.975L2.966,8L8.595,13.743Z"
        ),
        fill = SolidColor(Color.Black),
        pathFillType = PathFillType.EvenOdd,
    ).build()
}
