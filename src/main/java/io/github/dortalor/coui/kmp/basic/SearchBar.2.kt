package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import kotlin.math.max

private val SearchIconCenterInset: Dp = 21.dp

private val OuterToNormalInitScale: Float = 1.1f
private val OuterToEditEndScale: Float = 1.1f
private val ActionBlurPx: Float = 10f

// Only a resizing capsule exposes its state progress.
private fun updateCapsuleStateProgress(
    capsuleInfo: SearchBarCapsuleInfo,
    capsuleResizes: Boolean,
    stateProgressReader: () -> Float,
) {
    capsuleInfo.stateProgress = if (capsuleResizes) stateProgressReader else null
}

// Draws the neck between the input capsule and the action button behind the content.
private fun ContentDrawScope.drawSearchBarNeckLayer(
    geometry: SearchBarGeometry,
    progress: Animatable<Float, AnimationVector1D>,
    iconExpand: SearchBarIconExpand?,
    capsuleInfo: SearchBarCapsuleInfo,
    insideMargin: DpSize,
    shaders: List<RuntimeShader>,
    supportsBlend: Boolean,
    isDark: Boolean,
) {
    // Material filters are used only when blending is supported; otherwise null is passed.
    drawSearchBarNeck(
        geometry = geometry,
        progress = progress.value,
        iconExpand = iconExpand,
        capsuleInfo = capsuleInfo,
        capsuleInsetPx = insideMargin.height.toPx(),
        shaders = shaders,
        filters = if (supportsBlend) materialFilters(isDark) else null,
    )
    // The neck is drawn before the content so it sits behind it.
    drawContent()
}

private fun Placeable.PlacementScope.placeSearchBarOuter(
    actionShown: Boolean,
    geometry: SearchBarGeometry,
    placeable: Placeable,
    width: Int,
    size: Int,
    overflow: Int,
    progress: Animatable<Float, AnimationVector1D>,
    capsuleInfo: SearchBarCapsuleInfo,
    outerToEdit: MutableState<Boolean>,
) {
    val actionSize = if (actionShown) {
        geometry.actionSlotWidth
    } else {
        0
    }

    // The -overflow on both axes moves the placeable up and left by overflow, past the bar's
    // top-left corner.
    placeable.placeRelativeWithLayer(
        x = width + actionSize - size - overflow,
        y = -overflow,
    ) {
        val openProgress = progress.value
        val targetScale = if (outerToEdit.value) {
            OuterToEditEndScale
        } else {
            OuterToNormalInitScale
        }
        // Scale runs from 1 at openProgress 0 to targetScale at 1; with the 1.1 target, progress
        // 0.5 gives 1.1 + (1 - 1.1) * 0.5 = 1.05.
        val scale = targetScale + (1f - targetScale) * (1f - openProgress)
        scaleX = scale
        scaleY = scale
        // Fades out as the bar opens; the clamp keeps alpha valid if progress moves outside 0..1.
        alpha = (1f - openProgress).coerceIn(0f, 1f)
        val blurPx = if (capsuleInfo.material) {
            // Blur only grows with progress, up to 10px at progress 1; the max keeps the radius
            // from going negative if progress dips below zero.
            ActionBlurPx * max(openProgress, 0f)
        } else {
            0f
        }
        // When the blur radius is zero, no render effect is set.
        renderEffect = if (blurPx > 0f) {
            BlurEffect(
                radiusX = blurPx,
                radiusY = blurPx,
                edgeTreatment = TileMode.Decal,
            )
        } else {
            null
        }
    }
}

private fun Placeable.PlacementScope.placeSearchBarButton(
    placeable: Placeable,
    width: Int,
    buttonWidth: Int,
    overflow: Int,
    iconExpand: SearchBarIconExpand?,
    progress: Animatable<Float, AnimationVector1D>,
    capsuleInfo: SearchBarCapsuleInfo,
    direction: Float,
    geometry: SearchBarGeometry,
) {
    placeable.placeRelativeWithLayer(
        x = width - buttonWidth - overflow,
        y = -overflow,
    ) {
        if (iconExpand == null) {
            val actionFrame = searchBarActionFrame(
                progress = progress.value,
                blurred = capsuleInfo.material,
            )
            scaleX = actionFrame.scale
            scaleY = actionFrame.scale
            translationX = actionFrame.translationPx * direction
            alpha = actionFrame.alpha
            val actionBlurPx = actionFrame.blurPx
            renderEffect = if (actionBlurPx > 0f) {
                BlurEffect(
                    radiusX = actionBlurPx,
                    radiusY = actionBlurPx,
                    edgeTreatment = TileMode.Decal,
                )
            } else {
                null
            }
        } else {
            val expandProgress = iconExpand.progress()
            val scale = iconExpandActionScale(expandProgress)
            scaleX = scale
            scaleY = scale
            val startX = iconExpandActionStartX(geometry, iconExpand)
            // A NaN start offset leaves the action at its laid-out position instead of putting NaN
            // into translationX.
            translationX = if (startX.isNaN()) {
                0f
            } else {
                (1f - expandProgress) * startX
            }
            alpha = iconExpandActionAlpha(expandProgress)
            val blurRadius = if (capsuleInfo.material) {
                iconExpandActionBlurPx(expandProgress)
            } else {
                0f
            }
            renderEffect = if (blurRadius > 0f) {
                BlurEffect(
                    radiusX = blurRadius,
                    radiusY = blurRadius,
                    edgeTreatment = TileMode.Decal,
                )
            } else {
                null
            }
        }
    }
}

private fun iconExpandCapsuleStartX(
    density: Density,
    geometry: SearchBarGeometry,
    iconExpand: SearchBarIconExpand,
    layoutDirection: LayoutDirection,
): Float {
    val sourceX = iconExpand.sourceCenterX()
    val rowX = geometry.rowRootX
    // NaN means the start offset cannot be computed; callers skip the offset or the neck drawing
    // when they get it.
    if (sourceX.isNaN() || rowX.isNaN() || geometry.inputRect.isEmpty) {
        return Float.NaN
    }
    val iconCenterInsetPx = with(density) { SearchIconCenterInset.toPx() }
    // The capsule's search icon sits 21dp in from its leading edge, which is the right edge in
    // RTL.
    val capsuleIconCenterX =
        if (layoutDirection == LayoutDirection.Rtl) {
            rowX + geometry.inputRect.right - iconCenterInsetPx
        } else {
            rowX + geometry.inputRect.left + iconCenterInsetPx
        }
    // Offset from the capsule icon to the source icon; with sourceX 300, rowX 16, input.left 0 and
    // a 21px inset, this gives 300 - 37 = 263.
    return sourceX - capsuleIconCenterX
}

private fun iconExpandActionStartX(
    geometry: SearchBarGeometry,
    iconExpand: SearchBarIconExpand,
): Float {
    val sourceX = iconExpand.sourceCenterX()
    val rowX = geometry.rowRootX
    if (sourceX.isNaN() || rowX.isNaN() || geometry.actionRect.isEmpty) {
        return Float.NaN
    }
    // Offset from the action center to the source; with sourceX 300, rowX 16 and action center
    // 250, this gives 34.
    return sourceX - (rowX + geometry.actionRect.center.x)
}

private fun DrawScope.drawSearchBarNeck(
    geometry: SearchBarGeometry,
    progress: Float,
    iconExpand: SearchBarIconExpand?,
    capsuleInfo: SearchBarCapsuleInfo,
    capsuleInsetPx: Float,
    shaders: List<RuntimeShader>,
    filters: List<Pair<Color, BlendMode>>?,
) {
    // The neck is drawn only for a material capsule.
    if (!capsuleInfo.material) {
        return
    }
    val input = geometry.inputRect
    val action = geometry.actionRect
    if (input.isEmpty || action.isEmpty) {
        return
    }
    val capsuleTop = input.top + capsuleInsetPx
    val capsuleBottom = input.bottom - capsuleInsetPx
    val capsule: Rect
    val button: Rect
    val alpha: Float

    if (iconExpand == null) {
        // The neck exists only during the transition and is skipped at both ends.
        if (progress <= 0f || progress >= 1f) {
            return
        }
        capsule = Rect(
            left = input.left,
            top = capsuleTop,
            right = input.right,
            bottom = capsuleBottom,
        )
        val actionFrame = searchBarActionFrame(
            progress = progress,
            blurred = true,
        )
        // Mirrors the action's translation in RTL, matching the direction applied when the button
        // is placed.
        val direction = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
        button = action.scaledAround(actionFrame.scale)
            .translate(actionFrame.translationPx * direction, 0f)
        alpha = actionFrame.alpha
    } else {
        val expandProgress = iconExpand.progress()
        if (expandProgress <= 0f || expandProgress >= 1f) {
            return
        }
        val capsuleStartX =
            iconExpandCapsuleStartX(
                density = this,
                geometry = geometry,
                iconExpand = iconExpand,
                layoutDirection = layoutDirection,
            )
        val actionStartX = iconExpandActionStartX(geometry, iconExpand)
        if (capsuleStartX.isNaN() || actionStartX.isNaN()) {
            return
        }
        // The collapsed capsule is as wide as the inset capsule is tall.
        val collapsedWidth = capsuleBottom - capsuleTop
        val expandedWidth = input.width
        val width = iconExpandCapsuleWidth(
            collapsedWidth,
            expandedWidth,
            expandProgress,
        )
        // The shift shrinks to zero as expandProgress reaches 1, so the capsule ends at its
        // laid-out position.
        val startShift = capsuleStartX * (1f - expandProgress)
        capsule =
            if (layoutDirection == LayoutDirection.Rtl) {
                Rect(
                    left = input.right - width + startShift,
                    top = capsuleTop,
                    right = input.right + startShift,
                    bottom = capsuleBottom,
                )
            } else {
                Rect(
                    left = input.left + startShift,
                    top = capsuleTop,
                    right = input.left + width + startShift,
                    bottom = capsuleBottom,
                )
            }
        button = action.scaledAround(iconExpandActionScale(expandProgress))
            .translate(actionStartX * (1f - expandProgress), 0f)
        alpha = iconExpandActionAlpha(expandProgress)
    }

    with(SearchBarMetaballShader) {
        drawNeck(
            shaders,
            capsule,
            button,
            alpha,
            filters,
            capsuleInfo.fallbackColor,
        )
    }
}

/**
 * Keeps the center fixed; Rect(0, 0, 40, 20) scaled by 0.5 becomes Rect(10, 5, 30, 15).
 */
private fun Rect.scaledAround(scale: Float): Rect {
    val center = center
    val scaledHalfWidth = width / 2f * scale
    val scaledHalfHeight = height / 2f * scale
    return Rect(
        left = center.x - scaledHalfWidth,
        top = center.y - scaledHalfHeight,
        right = center.x + scaledHalfWidth,
        bottom = center.y + scaledHalfHeight,
    )
}

private fun materialFilters(isDark: Boolean): List<Pair<Color, BlendMode>> =
    if (isDark) {
        listOf(
            Color(0xCC262626) to BlendMode.SrcOver,
            Color(0xB37F7F7F) to BlendMode.Overlay,
        )
    } else {
        listOf(
            Color(0x66333333) to BlendMode.ColorDodge,
            Color(0x99F5F5F5) to BlendMode.Luminosity,
        )
    }

// An unspecified padding falls back to the responsive default for the available width.
private fun Modifier.searchBarHorizontalPadding(
    padding: Dp,
    windowHeight: Dp,
    capsuleInfo: SearchBarCapsuleInfo,
): Modifier = layout { measurable, constraints ->
    val paddingPx = if (padding.isSpecified) {
        padding.roundToPx()
    } else {
        // An unbounded width passes 0.dp to the responsive default.
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth.toDp() else 0.dp
        SearchBarDefaults.responsiveHorizontalPadding(
            maxWidth,
            windowHeight,
        ).roundToPx()
    }
    // The resolved padding is stored on every measure pass.
    capsuleInfo.horizontalPaddingPx = paddingPx
    // The child is measured with the padding on both sides taken off the width constraints.
    val placeable = measurable.measure(
        constraints.offset(horizontal = -paddingPx * 2)
    )
    // Only the width grows by the padding; the height is the child's own.
    layout(placeable.width + paddingPx * 2, placeable.height) {
        placeable.placeRelative(paddingPx, 0)
    }
}
