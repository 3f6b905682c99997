package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.shader.RuntimeShader

/**
 * FloatingNavigationBar helpers: the stroke presets, the shadow and edge
 * shader setup, the layout and position math, and the covered-aware
 * animation helper.
 */

internal val FloatingNavigationBarStrokeLight = StrokeEffectParams(0.25f, 2.5f, 0f, 0.1f, 1f, 1f)
internal val FloatingNavigationBarStrokeDark = StrokeEffectParams(0.8f, 2.5f, 0f, 0.03f, 1f, 1f)

private fun readCurrentOnClick(
    currentOnClickDelegate: State<() -> Unit>
): () -> Unit = currentOnClickDelegate.value

internal fun floatingNavigationBarShadow(radius: Dp): Shadow {
    return Shadow(
        radius = radius,
        color = Color.Black,
        offset = DpOffset(0.dp, radius * 0.2f),
        alpha = 0.1764706f
    )
}

internal fun Density.configureFloatingNavigationBarEdge(
    shader: RuntimeShader,
    width: Float,
    height: Float,
    cornerRadius: Float,
    params: StrokeEffectParams
) {
    val shadowFade = params.shadowFadeScale
    shader.setFloatUniform(
        "u_commonArray",
        ShadowEdgeShader.commonArray(width, height, cornerRadius, 1f)
    )
    shader.setFloatUniform("u_shadow", 1f)
    shader.setFloatUniform(
        "u_shadowArray",
        ShadowEdgeShader.shadowArray(
            ShadowEdgePresets.capsuleShadow,
            width,
            height,
            shadowFade,
            params.shadowFadeIn,
            params.shadowFadeOut,
            density
        )
    )
    shader.setFloatUniform("u_edge", 1f)
    shader.setFloatUniform(
        "u_edgeArray",
        ShadowEdgeShader.edgeArray(
            ShadowEdgePresets.capsuleEdge,
            width,
            height,
            params.edgeWidth.dp.toPx(),
            params.edgeAlpha,
            params.edgeAngle,
            density
        )
    )
}

internal fun floatingNavigationBarLayout(
    itemCount: Int,
    maxWidth: Int,
    itemMaxWidth: Int,
    innerPadding: Int,
    itemSpacing: Int
): FloatingNavigationBarLayout {
    // With no items the bar has zero width but keeps the padding and spacing values.
    if (itemCount <= 0) return FloatingNavigationBarLayout(0, 0, 0, innerPadding, itemSpacing)
    val spacingTotal = itemSpacing * (itemCount - 1)
    val requestedWidth = itemMaxWidth * itemCount + innerPadding * 2 + spacingTotal
    // Int.MAX_VALUE marks an unbounded width, so the requested width is kept as is.
    return if (maxWidth != Int.MAX_VALUE && requestedWidth > maxWidth) {
        // Items shrink evenly and integer division drops the remainder: maxWidth 301, padding 10,
        // spacing 8 and 3 items give (301 - 20 - 16) / 3 = 88, so the bar is 300 wide.
        val itemWidth = ((maxWidth - innerPadding * 2 - spacingTotal) / itemCount).coerceAtLeast(0)
        FloatingNavigationBarLayout(
            itemWidth,
            itemWidth * itemCount + innerPadding * 2 + spacingTotal,
            itemCount,
            innerPadding,
            itemSpacing
        )
    } else {
        FloatingNavigationBarLayout(itemMaxWidth, requestedWidth, itemCount, innerPadding, itemSpacing)
    }
}

internal fun floatingNavigationBarPositions(
    availableWidth: Int,
    menuWidth: Int,
    slotSize: Int,
    spacing: Int,
    expansionActive: Boolean,
    compact: Boolean,
    alignment: Int
): Pair<Int, Int> {
    if (expansionActive) {
        return if (compact) {
            0 to (availableWidth - slotSize)
        } else {
            // The menu and slot are centred as one group: width 400, menu 200, spacing 10 and slot
            // 50 give a group start of 70 and a slot start of 280.
            val groupWidth = menuWidth + spacing + slotSize
            val groupStart = (availableWidth - groupWidth) / 2
            groupStart to groupStart + menuWidth + spacing
        }
    }
    val menuStart = when {
        alignment > 0 -> availableWidth - menuWidth
        alignment < 0 -> 0
        else -> (availableWidth - menuWidth) / 2
    }
    // When not expanded, the slot's right edge lines up with the menu's right edge.
    return menuStart to menuStart + menuWidth - slotSize
}

internal fun floatingNavigationExpansionAlpha(overlapRatio: Float): Float {
    // Alpha stays 1 up to half overlap, then falls linearly to 0 at full overlap, so 0.75 gives
    // 0.5.
    return if (overlapRatio <= 0.5F) 1F
    else (1F - (overlapRatio - 0.5F) / 0.5F).coerceIn(0F, 1F)
}

/** Animates to [target], snapping straight there as soon as [covered] reports true. */
internal suspend fun Animatable<Float, AnimationVector1D>.animateToUntilCovered(
    target: Float,
    animationSpec: AnimationSpec<Float>,
    covered: () -> Boolean
) {
    try {
        // Throwing from the per-frame block cancels the running animation, so a covered bar stops
        // mid-animation and the catch below jumps straight to the target.
        animateTo(target, animationSpec) {
            if (covered()) throw FloatingNavigationCoveredException()
        }
    } catch (_: FloatingNavigationCoveredException) {
        snapTo(target)
    }
}

/**
 * Unlike Rect.contains, the right and bottom edges count as inside.
 */
private fun Rect.containsInclusive(position: Offset): Boolean {
    return position.x >= left && position.x <= right &&
        position.y >= top && position.y <= bottom
}

internal val LocalFloatingNavigationBarState = compositionLocalOf<FloatingNavigationBarState?> { null }
