package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.ListPopupLayoutInfo
import io.github.dortalor.coui.kmp.basic.PopupCornerRadius
import io.github.dortalor.coui.kmp.basic.PopupCornerWeight
import io.github.dortalor.coui.kmp.basic.PopupGestureRelay
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PopupSurface
import io.github.dortalor.coui.kmp.basic.consumePopupTouches
import io.github.dortalor.coui.kmp.basic.popupDropShadow
import io.github.dortalor.coui.kmp.basic.popupMaterialEffect
import io.github.dortalor.coui.kmp.basic.popupPanelLightInput
import io.github.dortalor.coui.kmp.basic.popupTouchMotion
import io.github.dortalor.coui.kmp.basic.rememberPopupPanelLight
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.max

// Content of the cascading popup: the optional window dim, the main list panel and the submenu panel.
@Composable
private fun CascadingListPopupContent(
    surface: PopupSurface,
    density: Density,
    gestureRelay: PopupGestureRelay,
    scaleProgress: Animatable<Float, AnimationVector1D>,
    backEnterProgress: Animatable<Float, AnimationVector1D>,
    alphaProgress: Animatable<Float, AnimationVector1D>,
    subProgress: Animatable<Float, AnimationVector1D>,
    backExpandProgress: Animatable<Float, AnimationVector1D>,
    expandedItem: MutableState<DropdownItem?>,
    geometryHolder: CascadeGeometryHolder,
    enableWindowDim: Boolean,
    dimProgress: Animatable<Float, AnimationVector1D>,
    popupModifier: Modifier,
    show: Boolean,
    requestCollapse: () -> Unit,
    currentOnDismiss: State<() -> Unit>,
    pathProgress: Animatable<Float, AnimationVector1D>,
    layoutInfo: ListPopupLayoutInfo,
    minWidth: Float,
    maxHeight: Dp?,
    popupPositionProvider: PopupPositionProvider,
    layoutDirection: LayoutDirection,
    alignment: PopupPositionProvider.Align,
    compact: Boolean,
    hostPositionInWindow: MutableState<IntOffset>,
    hostMeasured: MutableState<Boolean>,
    mainSize: MutableState<IntOffset>,
    parentBounds: MutableState<Rect?>,
    displayedItem: MutableState<DropdownItem?>,
    anchorRows: SnapshotStateMap<Any, AnchorRow>,
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    collapseOnSelection: Boolean
) {
    val dimColor = COUITheme.colorScheme.mask
    val popupBackgroundColor = surface.color
    // Remembered without keys because the radius is a fixed constant.
    val popupShape = remember {
        RoundedCornerShape(
            CascadingPopupCornerRadius
        )
    }
    val mainMenuSquircleEnabled = isSquircleEnabled()
    val viewConfiguration = LocalViewConfiguration.current
    val mainTouchMotion = remember { TouchMotionState() }
    val subTouchMotion = remember { TouchMotionState() }
    val mainSpotLight = rememberPopupPanelLight()
    val subSpotLight = rememberPopupPanelLight()
    // Keyed on whether any submenu is requested, so switching from one submenu item to another
    // does not rerun the light sync.
    val subRequested = expandedItem.value != null
    LaunchedEffect(subRequested) {
        syncPanelLights(subRequested, mainSpotLight, subSpotLight)
    }
    val popupScope = rememberCoroutineScope()
    // The material effect is read through a lambda, so the panel sees the current surface effect
    // without being recreated.
    val subPanel = remember(subSpotLight, popupScope, density) {
        CascadeSubPanel(geometryHolder, subSpotLight, subTouchMotion, popupScope, density) {
            surface.materialEffect
        }
    }
    // Disposed and re-run whenever the relay or sub panel changes.
    DisposableEffect(gestureRelay, subPanel) { subPanelEffect(gestureRelay, subPanel, this) }
    // The three lambdas are read inside graphicsLayer blocks, so animation frames only update
    // layers instead of recomposing. Each multiplies by (1 - backEnterProgress), so a back gesture
    // shrinks and fades the popup: scaleProgress 1 with backEnterProgress 0.25 gives scale 0.75.
    val enterScale = { scaleProgress.value * (1f - backEnterProgress.value) }

    val enterAlpha = { alphaProgress.value * (1f - backEnterProgress.value) }

    // The submenu opening progress is damped the same way by backExpandProgress, so a back gesture
    // folds the submenu before the whole popup.
    val subProgressValue = { subProgress.value * (1f - backExpandProgress.value) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (enableWindowDim) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        alpha = dimProgress.value * (1f - backEnterProgress.value)
                    }
                    .background(dimColor)
            )
        }
        Layout(
            content = {
                Box(
                    modifier = Modifier
                        .layoutId("main")
                        .graphicsLayer {
                            val openingProgress = subProgressValue().coerceIn(0f, 1f)
                            val submenu = geometryHolder.submenu
                            // With no submenu geometry the main panel stays at full size, no
                            // offset and full content alpha.
                            val effectiveProgress = if (submenu != null) openingProgress else 0f
                            val scale = lerp(1f, submenu?.mainScale ?: 1f, effectiveProgress)
                            scaleX = scale
                            scaleY = scale
                            translationY = lerp(
                                0f,
                                submenu?.mainTranslationY ?: 0f,
                                effectiveProgress
                            )
                            transformOrigin = submenu?.mainPivot ?: TransformOrigin.Center
                        }
                        .popupTouchMotion(
                            mainTouchMotion,
                            displayedItem.value == null
                        ) {
                            // Touch motion on the main panel is enabled only while no submenu is
                            // displayed; the pivot matches the submenu scaling pivot when one
                            // exists.
                            val submenu = geometryHolder.submenu
                            if (displayedItem.value != null && submenu != null) {
                                submenu.mainPivot
                            } else {
                                geometryHolder.enterPivot
                            }
                        }
                        .popupDropShadow(popupShape)
                        .squircleSurface(
                            popupBackgroundColor,
                            CascadingPopupCornerRadius,
                            PopupCornerWeight
                        )
                        .then(surface.backgroundModifier)
                        .popupMaterialEffect(
                            surface.materialEffect,
                            mainSpotLight,
                            dimmed = { expandedItem.value != null || displayedItem.value != null }
                        )
                        .consumePopupTouches()
                        .onGloballyPositioned { coordinates ->
                            geometryHolder.mainCoordinates = coordinates
                        }
                ) {
                    Box(
                        modifier = Modifier.graphicsLayer {
                            val openingProgress = subProgressValue().coerceIn(0f, 1f)
                            val submenu = geometryHolder.submenu
                            val effectiveProgress = if (submenu != null) openingProgress else 0f
                            alpha = lerp(1f, submenu?.mainContentAlpha ?: 1f, effectiveProgress)
                        }
                    ) {
                        CascadingMainList(
                            entries,
                            expandedItem.value,
                            !compact,
                            dropdownColors,
                            { item ->
                                // Hand the current press highlight over to the submenu.
                                gestureRelay.transferredPress = gestureRelay.mainHost?.mask?.press ?: 0f
                                // The press value is captured before expandedItem changes, so it
                                // is in place when the submenu appears.
                                expandedItem.value = item
                            },
                            { item ->
                                item.onClick?.invoke()
                                // The item action always runs first; the popup is dismissed only
                                // when collapseOnSelection is set.
                                if (collapseOnSelection) {
                                    currentOnDismiss.value()
                                }
                            },
                            { item, coordinates ->
                                onMainRowPositioned(geometryHolder, anchorRows, displayedItem, item, coordinates)
                            }
                        )
                    }
                    // While a submenu is expanded this overlay covers the main list and stops its
                    // rows from taking touches.
                    if (expandedItem.value != null) {
                        Box(modifier = Modifier.matchParentSize().blockPopupTouches())
                    }
                }
                val shown = displayedItem.value
                if (shown != null) {
                    // Keyed on the displayed item, so switching submenus builds a fresh subtree
                    // instead of reusing state from the previous one.
                    key(shown) {
                        Box(
                            modifier = Modifier
                                .layoutId("sub")
                                .graphicsLayer {
                                    val p = subProgressValue().coerceIn(0f, 1f)
                                    // Without submenu geometry the layer keeps its default
                                    // transform.
                                    val submenu = geometryHolder.submenu ?: return@graphicsLayer
                                    val parentTranslationX = mainTouchMotion.translationX.value
                                    val parentTranslationY = mainTouchMotion.translationY.value
                                    val parentScaleX = mainTouchMotion.scaleX.value
                                    val parentScaleY = mainTouchMotion.scaleY.value
                                    translationX = parentTranslationX
                                    // Compact submenus slide vertically instead of scaling, and
                                    // copy the parent's press scale directly.
                                    if (submenu.compact) {
                                        // A displayed item with no expanded item means the submenu
                                        // is collapsing, so the start offset depends on progress
                                        // rather than the fixed opening offset.
                                        val start = if (expandedItem.value == null) {
                                            submenu.collapseStartTranslationY(p)
                                        } else {
                                            submenu.subStartTranslationY
                                        }
                                        // Travel runs from the start offset to zero as p goes 0 to
                                        // 1: start -40 at p 0.5 gives -20, plus the parent's press
                                        // translation.
                                        val travel = lerp(start, 0f, p) + parentTranslationY
                                        // The slide is never allowed above availableTopOffset.
                                        translationY = max(geometryHolder.availableTopOffset, travel)
                                        scaleX = parentScaleX
                                        scaleY = parentScaleY
                                    } else {
                                        translationY = parentTranslationY
                                        // Non-compact submenus grow with progress while keeping
                                        // the parent's press scale: p 0.5 with parent scale 0.98
                                        // gives 0.48, and at p 1 the result equals the parent
                                        // scale. The clamp stops it going negative early in the
                                        // opening.
                                        scaleX = (p + parentScaleX - 1f).coerceAtLeast(0f)
                                        scaleY = (p + parentScaleY - 1f).coerceAtLeast(0f)
                                        transformOrigin = submenu.subPivot
                                    }
                                }
                                .onGloballyPositioned { coordinates ->
                                    geometryHolder.subMotionCoordinates = coordinates
                                }
                                .popupTouchMotion(
                                    subTouchMotion,
                                    expandedItem.value != null
                                ) {
                                    // Compact submenus slide, so their press motion uses the
                                    // centre rather than the scaling pivot.
                                    val submenu = geometryHolder.submenu
                                    if (submenu != null && !submenu.compact) {
                                        submenu.subPivot
                                    } else {
                                        TransformOrigin.Center
                                    }
                                }
                                .onGloballyPositioned { coordinates ->
                                    geometryHolder.subPanelCoordinates = coordinates
                                }
                                .popupPanelLightInput(subSpotLight, surface.materialEffect) {
                                    expandedItem.value == null
                                }
                                .consumePopupTouches()
                        ) {
                            // Compact submenus and missing geometry stay opaque; otherwise the
                            // panel fades in with progress.
                            val subAlpha = {
                                val submenu = geometryHolder.submenu
                                val p = subProgressValue().coerceIn(0f, 1f)
                                when {
                                    submenu == null -> 1f
                                    submenu.compact -> 1f
                                    // A blurred surface stays hidden at the very start of the opening.
                                    surface.blurred && p <= 0.1f -> 0f
                                    else -> p
                                }
                            }
                            Box(
                                modifier = Modifier
                                    .matchParentSize()
                                    .cascadeBand(geometryHolder, subProgressValue)
                                    .popupDropShadow(popupShape) {
                                        // The shadow fades with raw progress for compact submenus
                                        // and with the panel alpha otherwise, so it never shows
                                        // ahead of a hidden blurred panel.
                                        val submenu = geometryHolder.submenu
                                        if (submenu != null) {
                                            if (submenu.compact) {
                                                subProgressValue().coerceIn(0f, 1f)
                                            } else {
                                                subAlpha()
                                            }
                                        } else {
                                            1f
                                        }
                                    }
                            )
                            Box(
                                modifier = Modifier.graphicsLayer {
                                    alpha = subAlpha()
                                }
                            ) {
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .cascadeBand(geometryHolder, subProgressValue)
                                        .squircleSurface(
                                            popupBackgroundColor,
                                            CascadingPopupCornerRadius,
                                            PopupCornerWeight
                                        )
                                        .then(surface.backgroundModifier)
                                )
                                Box(
                                    modifier = Modifier
                                        .matchParentSize()
                                        .cascadeContentClip(geometryHolder, subProgressValue, mainMenuSquircleEnabled)
                                        .popupMaterialEffect(surface.materialEffect, subSpotLight, false)
                                )
                                Box(
                                    modifier = Modifier.cascadeContentClip(
                                        geometryHolder,
                                        subProgressValue,
                                        mainMenuSquircleEnabled
                                    )
                                ) {
                                    CascadingSubList(
                                        shown,
                                        compact,
                                        expandedItem.value != null,
                                        dropdownColors,
                                        requestCollapse,
                                        { item ->
                                            item.onClick?.invoke()
                                            // Same order as in the main list: action first, then
                                            // optional dismissal.
                                            if (collapseOnSelection) {
                                                currentOnDismiss.value()
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            },
            modifier = popupModifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    val position = coordinates.positionInWindow()
                    // The window position is refreshed on every placement; hostMeasured turns true
                    // after the first one.
                    hostPositionInWindow.value = IntOffset(
                        x = position.x.toInt(),
                        y = position.y.toInt()
                    )
                    hostMeasured.value = true
                }
                .then(
                    if (show) {
                        // Dismiss gestures are installed only while shown, so taps during the exit
                        // animation are ignored.
                        Modifier
                            .mainAreaDismiss(
                                geometryHolder,
                                viewConfiguration.touchSlop,
                                { expandedItem.value != null },
                                { gestureRelay.subEntered },
                                requestCollapse
                            )
                            .pointerInput(Unit) {
                                dismissOnTap(
                                    expandedItem = expandedItem,
                                    currentOnDismiss = currentOnDismiss
                                )
                            }
                    } else {
                        Modifier
                    }
                )
                .graphicsLayer {
                    val mainLocal = geometryHolder.mainRectLocal
                    if (mainLocal == null) {
                        alpha = 0f
                    } else {
                        val wS = size.width
                        val hS = size.height
                        // A zero host size would divide by zero in the transformOrigin below, and
                        // a missing main rect means the panel is not placed yet, so the popup is
                        // hidden instead of drawn at a wrong spot.
                        if (wS <= 0f || hS <= 0f) {
                            alpha = 0f
                        } else {
                            // Clamped at zero so overshooting progress never yields a negative,
                            // mirrored scale.
                            val scale = enterScale().coerceAtLeast(0f)
                            scaleX = scale
                            scaleY = scale
                            // Alpha stays within 0..1 even if the combined progress leaves that
                            // range.
                            alpha = enterAlpha().coerceIn(0f, 1f)
                            // The gravity path offset follows the same back-gesture damping as
                            // scale and alpha.
                            val gravityOffset =
                                geometryHolder.gravityPath.pointAt(
                                    pathProgress.value * (1f - backEnterProgress.value)
                                )
                            translationX = gravityOffset.x
                            translationY = gravityOffset.y
                            // The pivot is the main panel centre as a fraction of the host size:
                            // centre (200, 300) in a 400 x 1200 host gives (0.5, 0.25).
                            transformOrigin = TransformOrigin(
                                mainLocal.center.x / size.width,
                                mainLocal.center.y / size.height
                            )
                        }
                    }
                }
        ) { measurables, constraints ->
            measureCascadingPopup(
                measurables,
                constraints,
                layoutInfo,
                minWidth,
                maxHeight,
                popupPositionProvider,
                layoutDirection,
                alignment,
                geometryHolder,
                density,
                compact,
                hostPositionInWindow,
                mainSize,
                parentBounds,
                displayedItem,
                anchorRows
            )
        }
    }
}

private val CascadingPopupCornerRadius: Dp = PopupCornerRadius
