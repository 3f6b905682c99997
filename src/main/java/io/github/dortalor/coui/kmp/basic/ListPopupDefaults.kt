/*
 * Holds the shared defaults for a list popup: spring and tween specs for its enter, exit, dim and
 * reset animations, light and dark blur specs, width and height limits, and two position
 * providers. The context-menu provider places the popup against the anchor by alignment, then
 * clamps it into the window. The dropdown provider factory narrows the window by its horizontal
 * margins and passes the anchor, size and vertical gaps to locateDropdownPopup. Properties are set
 * up in declaration order when the object is first used.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.anim.folmeSpring
import io.github.dortalor.coui.kmp.anim.SinOutEasing
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

object ListPopupDefaults {
    /**
     * Damping 0.8 is below 1, so this spring overshoots a little before it settles. The exit spec
     * below uses damping 1.0, which settles without overshoot.
     */
    val fractionAnimationSpec: SpringSpec<Float> = spring(
        dampingRatio = 0.8f,
        stiffness = 322.27f,
        visibilityThreshold = 0.0001f
    )

    val fractionExitAnimationSpec: SpringSpec<Float> = spring(
        dampingRatio = 1.0f,
        stiffness = 438.65f,
        visibilityThreshold = 0.0001f
    )

    val alphaEnterAnimationSpec: SpringSpec<Float> =
        folmeSpring(damping = 0.80f, response = 0.35f)

    val alphaExitAnimationSpec: SpringSpec<Float> =
        folmeSpring(damping = 1.00f, response = 0.25f)

    val pathEnterAnimationSpec: SpringSpec<Float> =
        popupSpring(response = 0.29f, bounce = 0.13f)

    val scaleEnterAnimationSpec: SpringSpec<Float> =
        popupSpring(response = 0.40f, bounce = 0.20f)

    val opacityEnterAnimationSpec: SpringSpec<Float> =
        popupSpring(response = 0.27f, bounce = 0.00f)

    /**
     * The exit specs pass response and bounce by position, with bounce 0 and shorter responses
     * than their enter counterparts.
     */
    val pathExitAnimationSpec: SpringSpec<Float> =
        popupSpring(0.26f, 0.0f)

    val scaleExitAnimationSpec: SpringSpec<Float> =
        popupSpring(0.21f, 0.0f)

    val opacityExitAnimationSpec: SpringSpec<Float> =
        popupSpring(0.23f, 0.0f)

    val topBarrier = 16.dp
    val bottomBarrier = 32.dp
    /**
     * The light and dark specs share the 160px radius and the GlowOverlay mode and differ only in
     * their colors. materialBlurSpec picks one of them by isDark.
     */
    private val popupMaterialBlurLight = MaterialBlurSpec(
        blurRadiusPx = 160f,
        mixColor = Color(0x99CDCDCD),
        blendColor = Color(0xBFEEEEEE),
        blendMode = MaterialBlurBlendMode.GlowOverlay,
    )
    private val popupMaterialBlurDark = MaterialBlurSpec(
        blurRadiusPx = 160f,
        mixColor = Color(0x99262626),
        blendColor = Color(0x99262626),
        blendMode = MaterialBlurBlendMode.GlowOverlay,
    )

    /**
     * Reads COUITheme.colorScheme, so it can only be called from a composable.
     */
    @Composable
    fun backgroundColor(): Color = COUITheme.colorScheme.backgroundTop

    fun materialBlurSpec(isDark: Boolean): MaterialBlurSpec =
        if (isDark) popupMaterialBlurDark else popupMaterialBlurLight

    fun horizontalBarrier(widthDp: Float, heightDp: Float) =
        COUILayoutGrid.margin(widthDp.dp, heightDp.dp)

    /**
     * The dim exit below takes half this duration (150 ms against 300 ms) and uses the same
     * easing.
     */
    val dimEnterAnimationSpec = tween<Float>(
        durationMillis = 300,
        easing = SinOutEasing
    )

    val dimExitAnimationSpec = tween<Float>(
        durationMillis = 150,
        easing = SinOutEasing
    )

    /**
     * Uses the same response and bounce as scaleEnterAnimationSpec.
     */
    val resetAnimationSpec: SpringSpec<Float> = popupSpring(
        response = 0.40f,
        bounce = 0.20f
    )

    /**
     * Both minimum widths are below maxWidth, so a width clamped between a minimum and maxWidth
     * has a non-empty range.
     */
    val minWidth = 168.dp

    val minWidthWithSubmenu = 196.dp

    val maxWidth = 256.dp

    val minPopupHeight = 50.dp

    val anchorGap = 8.dp
    val horizontalBarrier = 16.dp

    /**
     * Built once with default arguments. The default verticalMargin reads anchorGap, which is
     * declared above this line and so is already set. The result has an 8dp vertical gap and no
     * horizontal margin.
     */
    val dropdownPositionProvider = dropdownPositionProvider()

    val contextMenuPositionProvider = object : PopupPositionProvider {
        override val margins: PaddingValues
            get() = PaddingValues(horizontal = 0.dp, vertical = 0.dp)

        override fun calculatePosition(
            anchorBounds: IntRect, windowBounds: IntRect,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
            popupMargin: IntRect,
            alignment: PopupPositionProvider.Align
        ): IntOffset {
            var x: Int
            var y: Int
            val align = alignment.resolve(layoutDirection)

            when (align) {
                // TopStart and TopEnd put the popup's top at the anchor's bottom. BottomStart and
                // BottomEnd put its bottom at the anchor's top. Start aligns the left edges and
                // End aligns the right edges.
                PopupPositionProvider.Align.TopStart -> {
                    x = anchorBounds.left + popupMargin.left
                    y = anchorBounds.bottom + popupMargin.top
                }

                PopupPositionProvider.Align.TopEnd -> {
                    x = anchorBounds.right - popupContentSize.width - popupMargin.right
                    y = anchorBounds.bottom + popupMargin.top
                }

                PopupPositionProvider.Align.BottomStart -> {
                    x = anchorBounds.left + popupMargin.left
                    y = anchorBounds.top - popupContentSize.height - popupMargin.bottom
                }

                PopupPositionProvider.Align.BottomEnd -> {
                    x = anchorBounds.right - popupContentSize.width - popupMargin.right
                    y = anchorBounds.top - popupContentSize.height - popupMargin.bottom
                }

                else -> {
                    // For any other alignment, the horizontal edge comes from whether the resolved
                    // alignment is End, and the vertical side comes from the free space.
                    x = if (alignment.resolve(layoutDirection) == PopupPositionProvider.Align.End) {
                        anchorBounds.right - popupContentSize.width - popupMargin.right
                    } else {
                        anchorBounds.left + popupMargin.left
                    }
                    // Prefer below the anchor, then above it, else pin to the window top
                    val bottomSpace = windowBounds.bottom - anchorBounds.bottom
                    // Example: in a window from 0 to 2000, with the anchor at 1750–1800 and a
                    // popup height of 400, the 200 below is too little, but the 1750 above fits,
                    // so y = 1350 minus the top margin.
                    y = if (bottomSpace > popupContentSize.height) {
                        anchorBounds.bottom + popupMargin.bottom
                    } else if (anchorBounds.top - windowBounds.top > popupContentSize.height) {
                        anchorBounds.top - popupContentSize.height - popupMargin.top
                    } else {
                        windowBounds.top
                    }
                }
            }
            // The upper bound never drops below windowBounds.left, so a popup wider than the
            // window is pinned to the left. Example: in a window from 0 to 1080, a width-300 popup
            // at x = 900 moves to 780.
            x = x.coerceIn(windowBounds.left, (windowBounds.right - popupContentSize.width).coerceAtLeast(windowBounds.left))
            // If the popup is taller than the window, both bounds become bottom − height. Example:
            // in a window from 0 to 1000, a popup of height 1200 gets y = −200, so its bottom
            // meets the window bottom.
            y = y.coerceIn(windowBounds.top.coerceAtMost(windowBounds.bottom - popupContentSize.height), windowBounds.bottom - popupContentSize.height)

            return IntOffset(x, y)
        }

    }

    /**
     * Creates a new provider on each call. Its margins hold the given Dp values, and
     * calculatePosition receives them as popupMargin in pixels.
     */
    fun dropdownPositionProvider(
        verticalMargin: Dp = anchorGap,
        horizontalMargin: Dp = 0.dp
    ): PopupPositionProvider {
        return object : PopupPositionProvider {
            override val margins: PaddingValues =
                PaddingValues(horizontal = horizontalMargin, vertical = verticalMargin)

            override fun calculatePosition(
                anchorBounds: IntRect,
                windowBounds: IntRect,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
                popupMargin: IntRect,
                alignment: PopupPositionProvider.Align
            ): IntOffset {
                // A zero-size anchor (e.g. a touch point) gets no vertical margins
                val isPointAnchored =
                    anchorBounds.width == 0 && anchorBounds.height == 0
                // Only the left and right edges of the window are moved inward. The top and bottom
                // margins are passed as gaps to the anchor instead.
                return locateDropdownPopup(
                    anchor = anchorBounds,
                    available = windowBounds.copy(
                        left = windowBounds.left + popupMargin.left,
                        right = windowBounds.right - popupMargin.right
                    ),
                    size = popupContentSize,
                    gapAbove = if (isPointAnchored) 0 else popupMargin.top,
                    gapBelow = if (isPointAnchored) 0 else popupMargin.bottom,
                )
            }
        }
    }
}
