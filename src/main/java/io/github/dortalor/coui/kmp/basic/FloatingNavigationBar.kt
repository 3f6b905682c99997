/*
 * Lays out and animates a floating bar made of a capsule of items, an invisible tap target for an
 * oversized item icon, and an optional accessory slot. The outer Layout measures the capsule
 * first, whose own measure policy writes the item-derived width into a shared
 * FloatingNavigationBarState. The outer Layout then computes menu and slot targets and publishes
 * them to that state. A collector turns the targets into animated menu and slot values, which
 * later layout passes read back. During placement, both Layouts store rects (capsule, items, large
 * icons, slot geometry) in the state, where neck drawing and gesture handling read them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.MaterialBackdropProvider
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflow
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Measurables are looked up by these ids, not by position; the capsule and large-icon ids are
 * found with first, so their boxes must always be emitted, while the expansion id is optional.
 */
private const val CAPSULE_LAYOUT_ID = "floatingNavigationBarCapsule"

private const val LARGE_ICON_LAYOUT_ID = "floatingNavigationBarLargeIcon"

private const val EXPANSION_LAYOUT_ID = "floatingNavigationBarExpansion"

private const val FONT_PADDING_TOP_EM = 0.12841797f

/**
 * Light-theme stroke, chosen by isDarkTheme in the capsule and fed to
 * configureFloatingNavigationBarEdge, which converts its edge width from dp to px.
 */
internal val FloatingNavigationBarStrokeLight = StrokeEffectParams(0.25f, 2.5f, 0f, 0.10f, 1f, 1f)

/**
 * Dark-theme counterpart of FloatingNavigationBarStrokeLight, selected when the color scheme
 * reports dark.
 */
internal val FloatingNavigationBarStrokeDark = StrokeEffectParams(0.80f, 2.5f, 0f, 0.03f, 1f, 1f)

/**
 * Same response and bounce as ReorderSpring but with a much coarser visibility threshold, so it
 * settles on values measured in whole units rather than fractions.
 */
internal val BoundsSpring = TouchMotion.spring(response = 0.55f, bounce = 0.35f, visibilityThreshold = 0.5f)

/**
 * Drives values that move between 0 and 1 (reorder progress and accessory scale), so its threshold
 * is tiny; a threshold like 0.5 would end those animations halfway.
 */
private val ReorderSpring = TouchMotion.spring(response = 0.55f, bounce = 0.35f, visibilityThreshold = 0.001f)

/**
 * Provided around the capsule's content, so composables inside the items can reach the bar's
 * state; anywhere else it reads null.
 */
internal val LocalFloatingNavigationBarState = staticCompositionLocalOf<FloatingNavigationBarState?> { null }

/**
 * A floating navigation bar: a capsule holding [content], with an optional [expansion]
 * accessory beside it. When runtime shaders are available, a metaball neck joins the
 * capsule and the accessory.
 */
@Composable
fun FloatingNavigationBar(
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    visible: Boolean = true,
    expansionVisible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    showDivider: Boolean = false,
    defaultWindowInsetsPadding: Boolean = true,
    color: Color = FloatingNavigationBarDefaults.color(),
    cornerRadius: Dp = FloatingNavigationBarDefaults.cornerRadius,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    horizontalOutSidePadding: Dp = FloatingNavigationBarDefaults.horizontalOutSidePadding,
    shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation,
    // Optional accessory placed in the expansion slot beside the capsule.
    expansion: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // One state object per bar, kept for the composition's lifetime; layout, effects, drawing and
    // pointer handling all read and write it, so nothing here may recreate it.
    val state = remember { FloatingNavigationBarState() }

    val isDark = COUITheme.colorScheme.isDark()

    // Collapsing only makes sense if there's actually an expansion to collapse for right now.
    val expansionActive = expansion != null && expansionVisible

    // When the material effect is on but no backdrop provider is in scope, this is null and the
    // bar keeps its solid color.
    val materialBackdropProvider = if (materialEffect) LocalMaterialBackdrop.current else null
    // With a backdrop, the capsule's own fill becomes transparent so the backdrop shows through;
    // the neck still receives the original color below.
    val effectiveColor = if (materialBackdropProvider != null) Color.Transparent else color

    // Follows the targets computed during layout: the first ones (and those after a change of the
    // available width) are snapped to, later ones animate the menu bounds and slot position.
    LaunchedEffect(state) {
        // state.targets starts null until the first layout pass writes one; filterNotNull drops
        // that initial null. The collector gets a fresh Ref.ObjectRef holder, the state, and this
        // effect's coroutine scope.
        snapshotFlow { state.targets }
            .filterNotNull()
            .collect(FloatingNavigationBarTargetCollector(Ref.ObjectRef(), state, this))
    }

    // Drives the accessory scale/alpha. Runs only when the accessory's active state flips;
    // the first run snaps instead of animating.
    LaunchedEffect(expansionActive) {
        // For example, activating gives a target of 1f; deactivating shrinks toward
        // expansionHiddenScale, not to zero.
        val target = if (expansionActive) 1f else FloatingNavigationBarDefaults.expansionHiddenScale
        // expansionStarted lives in the remembered state, so only the very first run of this
        // effect snaps; every later flip animates.
        if (!state.expansionStarted) {
            state.expansionStarted = true
            state.expansionScale.snapTo(target)
        } else {
            // The restarted effect cancels the previous run, and animateTo continues from the
            // current value, so flipping mid-animation reverses smoothly without a jump.
            state.expansionScale.animateTo(target, ReorderSpring)
        }
    }

    // The neck bridges the capsule and the accessory so they read as one shape. It needs
    // runtime shader support and is only built while the material effect is on.
    val neckShaders = remember(materialEffect) {
        // Two shader instances are handed to drawNeck together; they are rebuilt only when
        // materialEffect changes.
        if (materialEffect && isRuntimeShaderSupported()) {
            List(2) { RuntimeShader(SearchBarMetaballShader.source) }
        } else null
    }
    // Filters are only built for a translucent fill, which includes the transparent fill used with
    // a backdrop; an opaque color yields null.
    val neckFilters = if (effectiveColor.alpha < 1f) {
        val backdrop = FloatingNavigationBarDefaults.backdropSpec(isDark)
        listOf(backdrop.layer1 to backdrop.mode1, backdrop.layer2 to backdrop.mode2)
    } else null

    // The column consumes bottom system-bar insets (when enabled) and the outside padding, so the
    // inner Layout's maxWidth already excludes both.
    Column(
        modifier = modifier.fillMaxWidth().then(
            if (defaultWindowInsetsPadding) Modifier
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                .windowInsetsPadding(WindowInsets.captionBar.only(WindowInsetsSides.Bottom))
            else Modifier
        ).padding(horizontal = horizontalOutSidePadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

    // Outside padding in px, used by the compact-width check in the measure policy below.
    val outsidePaddingPx = with(LocalDensity.current) { horizontalOutSidePadding.roundToPx() }
    // Installed only when neck shaders exist and an accessory composable is given, even if the
    // accessory is inactive, because its alpha and scale still animate. It draws after the
    // content, so the neck sits on top.
    val layoutModifier = Modifier.fillMaxWidth()
        .then(if (neckShaders != null && expansion != null) Modifier.drawWithContent {
            drawContent()
            // The neck follows the current capsule rect and the scaled accessory rect.
            val capsuleRect = state.capsuleRect
            // The accessory rect is taken at the current animated scale, so the neck shrinks
            // together with the accessory.
            val slotRect = state.expansionRect(state.expansionScale.value)
            with(SearchBarMetaballShader) {
                drawNeck(
                    neckShaders,
                    capsuleRect,
                    slotRect,
                    state.expansionAlpha(),
                    neckFilters,
                    color,
                )
            }
        } else Modifier)

    // Children are the capsule box, the large-icon tap box and, if present, the accessory box; the
    // measure policy finds each by layoutId.
    Layout(
        modifier = layoutModifier,
        content = {
            Box(modifier = Modifier.layoutId(CAPSULE_LAYOUT_ID)) {
                FloatingNavigationBarCapsule(
                    state,
                    visible,
                    materialEffect,
                    showDivider,
                    effectiveColor,
                    cornerRadius,
                    shadowElevation,
                    materialBackdropProvider,
                    backgroundModifier,
                    content,
                )
            }
            // Tap target over the large icon; sized and placed from state.largeIconBounds.
            val largeIconPointerModifier = if (visible) Modifier.pointerInput(state) {
                // Fires only for the item reported by largeIconItem, and only if that item is
                // enabled; the box exists only while the bar is visible.
                detectTapGestures { state.largeIconItem()?.takeIf { it.enabled }?.onClick?.invoke() }
            } else Modifier
            Box(modifier = Modifier.layoutId(LARGE_ICON_LAYOUT_ID).then(largeIconPointerModifier))
            if (expansion != null) {
                // Scale and alpha are read inside the layer block, so each animation frame updates
                // only the layer, without recomposition or relayout.
                Box(
                    modifier = Modifier.layoutId(EXPANSION_LAYOUT_ID)
                        .graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
                            val s = state.expansionScale.value
                            scaleX = s
                            scaleY = s
                            alpha = state.expansionAlpha()
                        }
                        // An inactive accessory is hidden from accessibility.
                        .then(
                            if (expansionActive) Modifier
                            else Modifier.clearAndSetSemantics {}
                        ),
                ) {
                    // Touch motion only while the accessory is active and its slot isn't moving.
                    CompositionLocalProvider(
                        LocalFloatingNavigationAccessoryTouchMotion provides
                            (expansionActive && !state.slotLeft.isRunning),
                        content = expansion,
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val availableWidth = constraints.maxWidth
        // Each dp default is converted to px once per measure pass with the current density.
        val capsuleOwnPadding = FloatingNavigationBarDefaults.verticalOutSidePadding.roundToPx()
        val barHeight = FloatingNavigationBarDefaults.height.roundToPx()
        val slotSize = FloatingNavigationBarDefaults.expansionSlotSize.roundToPx()
        val slotSpacing = FloatingNavigationBarDefaults.expansionSpacing.roundToPx()

        // first throws if no child has the id; the capsule and large-icon boxes are always
        // emitted, while the accessory box exists only when expansion is non-null.
        val capsuleMeasurable = measurables.first { it.layoutId == CAPSULE_LAYOUT_ID }
        val expansionMeasurable = measurables.firstOrNull { it.layoutId == EXPANSION_LAYOUT_ID }
        val largeIconMeasurable = measurables.first { it.layoutId == LARGE_ICON_LAYOUT_ID }

        // An active accessory takes its slot and spacing from the width left for the capsule.
        val measuredCapsule = capsuleMeasurable.measure(
            Constraints(
                maxWidth = if (expansionActive) {
                    (availableWidth - slotSize - slotSpacing).coerceAtLeast(0)
                } else {
                    // For example, with 400 px available, a 48 px slot and 8 px spacing, an active
                    // accessory leaves the capsule at most 344 px; the width is never allowed
                    // below 0.
                    availableWidth
                },
                maxHeight = barHeight,
            ),
        )
        // The capsule's measure policy wrote this while it was being measured just above, so it
        // reflects this pass's item count and width.
        val capsuleTargetWidth = state.capsuleTargetWidth

        // availableWidth already excludes the outside padding on both sides, so that padding is
        // added back before comparing with the breakpoint.
        val isCompact = availableWidth + outsidePaddingPx * 2 < FloatingNavigationBarDefaults.compactWidthBreakpoint.roundToPx()

        // Only Start and End map to edges; any other horizontal alignment is treated as centered.
        val typeAlignment = when (horizontalAlignment) {
            Alignment.Start -> -1
            Alignment.End -> 1
            else -> 0
        }

        // Positions are computed from the capsule's target width, not its animated width, so each
        // target describes the final layout.
        val (menuLeft, slotLeft) = floatingNavigationBarPositions(
            availableWidth = availableWidth,
            menuWidth = capsuleTargetWidth,
            slotSize = slotSize,
            spacing = slotSpacing,
            expansionActive = expansionActive,
            compact = isCompact,
            alignment = typeAlignment
        )

        val currentTarget = FloatingNavigationBarTargets(availableWidth, menuLeft.toFloat(), capsuleTargetWidth.toFloat(), slotLeft.toFloat(), expansionActive)
        // The write is guarded so an equal target doesn't invalidate readers of state.targets on
        // every layout pass.
        if (state.targets != currentTarget) {
            state.targets = currentTarget
        }

        // Once initialized, the animated positions are drawn instead of the raw targets.
        val isInit = state.initialized
        // Before initialization the raw targets are used directly; afterwards, the animated menu
        // position is rounded to whole pixels, while the slot stays fractional for the center
        // computation below.
        val left = if (isInit) state.menuLeft.value.roundToInt() else menuLeft
        val slot = if (isInit) state.slotLeft.value else slotLeft.toFloat()

        // Unbounded constraints let the accessory take its own size; it is centered on the slot
        // during placement.
        val measuredExpansion = expansionMeasurable?.measure(Constraints())
        // Fully hidden means inactive, not animating, and at the hidden scale within 0.001, which
        // matches ReorderSpring's threshold. Such an accessory is measured but not placed, so it
        // neither draws nor receives input.
        val expansionFullyHidden = !expansionActive &&
            !state.expansionScale.isRunning &&
            state.expansionScale.value <= FloatingNavigationBarDefaults.expansionHiddenScale + 0.001f

        // The bar reserves the vertical padding above and below the capsule.
        val totalHeight = capsuleOwnPadding * 2 + barHeight
        val rtl = layoutDirection == LayoutDirection.Rtl
        // placeRelative mirrors the capsule in RTL, so the absolute left is mirrored here as well.
        // For example, with 400 px available, a left of 20 and a 300 px capsule, the RTL left is
        // 80.
        val capsuleActualLeft = if (rtl) availableWidth - left - measuredCapsule.width else left

        // The large icon's tap area covers the part of its bounds above the capsule's top edge.
        val largeIcon = state.largeIconBounds.firstOrNull { it != null }
        val largeIconConstraints = if (largeIcon != null) {
            val width = (largeIcon.right - largeIcon.left).roundToInt()
            // The icon's top is negative when it rises above the capsule, so the target covers
            // only the protruding part. For example, top -10 and bottom 38 give a height of 10; a
            // top at or below 0 gives 0.
            val height = (-largeIcon.top).coerceIn(0f, largeIcon.bottom - largeIcon.top).roundToInt()
            Constraints.fixed(width, height)
        } else {
            // The box is still measured at zero size so it has a placeable, but it is placed only
            // when a large icon exists.
            Constraints.fixed(0, 0)
        }
        val measuredLargeIcon = largeIconMeasurable.measure(largeIconConstraints)

        layout(availableWidth, totalHeight) {
            // Relative placement, so the capsule mirrors in RTL to match capsuleActualLeft.
            measuredCapsule.placeRelative(left, capsuleOwnPadding)
            largeIcon?.let {
                // Absolute place is used because capsuleActualLeft is already mirrored and the
                // item bounds are stored in absolute coordinates; the icon's negative top lifts
                // the box into the padding above the capsule.
                measuredLargeIcon.place(
                    (capsuleActualLeft + it.left).roundToInt(),
                    capsuleOwnPadding + it.top.roundToInt(),
                )
            }

            // Absolute coordinates of the capsule at its current (possibly animating) measured
            // width, read by the neck drawing.
            state.capsuleRect = Rect(
                left = capsuleActualLeft.toFloat(),
                top = capsuleOwnPadding.toFloat(),
                right = (capsuleActualLeft + measuredCapsule.width).toFloat(),
                bottom = (capsuleOwnPadding + measuredCapsule.height).toFloat(),
            )
            state.availableWidth = availableWidth
            state.rtl = rtl
            // Centers the slot on the bar. For example, 8 px padding, a 56 px bar and a 48 px slot
            // give a top of 12.
            state.slotTop = capsuleOwnPadding + (barHeight - slotSize) / 2f
            state.slotSize = slotSize.toFloat()
            
            if (measuredExpansion != null) {
                // Recorded even while the accessory is hidden, so the state always knows its last
                // measured size.
                state.expansionSize = Size(measuredExpansion.width.toFloat(), measuredExpansion.height.toFloat())
                if (!expansionFullyHidden) {
                    // The accessory is centered on the animated slot center, so accessories of any
                    // size stay centered on the slot; placeRelative mirrors x in RTL.
                    val slotCenterX = slot + slotSize / 2f
                    measuredExpansion.placeRelative(
                        x = (slotCenterX - measuredExpansion.width / 2f).roundToInt(),
                        // Vertically centered against the capsule itself
                        y = capsuleOwnPadding + (barHeight - measuredExpansion.height) / 2,
                    )
                }
            }
        }
    }
    } // Column
}

/**
 * The capsule container of the floating navigation bar.
 */
@Composable
internal fun FloatingNavigationBarCapsule(
    state: FloatingNavigationBarState,
    visible: Boolean,
    materialEffect: Boolean,
    showDivider: Boolean,
    color: Color,
    cornerRadius: Dp,
    shadowElevation: Dp,
    backdropProvider: MaterialBackdropProvider?,
    backgroundModifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Handed to the gesture handler for launching coroutines outside a single gesture's scope.
    val scope = rememberCoroutineScope()
    // Slides the items from their previous centers to the new ones after the item count changed.
    LaunchedEffect(state.reorderToken) {
        // The effect also runs on first composition, when nothing is pending, and exits there.
        if (!state.reorderPending) return@LaunchedEffect
        // The snap to 0 happens before pending is cleared, so when measure switches from its fixed
        // factor 1 to 1 - progress, the factor is still 1 and items don't jump.
        state.reorderProgress.snapTo(0f)
        state.reorderPending = false
        state.reorderProgress.animateTo(1f, ReorderSpring)
    }

    val isDarkTheme = COUITheme.colorScheme.isDark()
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val dividerColor = COUITheme.colorScheme.divider
    // The layer is enlarged by the shadow's overflow so the drop shadow is not clipped; without
    // elevation, no extra room is reserved.
    val shadowOverflow = if (shadowElevation > 0.dp) {
        floatingNavigationBarShadow(shadowElevation).layerOverflow()
    } else {
        0.dp
    }

    // Initial values match the current visibility, so the first composition shows the bar in place
    // rather than animating in.
    val entranceAlpha = remember { Animatable(if (visible) 1f else 0f) }
    val entranceScale = remember {
        Animatable(
            if (visible) 1f else FloatingNavigationBarDefaults.hiddenScale,
        )
    }
    val entranceBlur = remember { Animatable(0f) }
    // Restarts whenever visibility or the material effect changes; alpha, scale and blur animate
    // in parallel child coroutines with the default spring.
    LaunchedEffect(visible, materialEffect) {
        launch {
            entranceAlpha.animateTo(
                targetValue = if (visible) 1f else 0f,
            )
        }
        launch {
            entranceScale.animateTo(
                targetValue = if (visible) 1f else FloatingNavigationBarDefaults.hiddenScale,
            )
        }
        // Blur is used only with the material effect; otherwise it is snapped to 0 immediately,
        // and the bar just fades and scales.
        if (materialEffect) {
            launch {
                entranceBlur.animateTo(
                    targetValue = if (visible) 0f else 20f,
                )
            }
        } else {
            entranceBlur.snapTo(0f)
        }
    }

    // The first shader of the pair draws the edge, the second the spotlight; both exist only when
    // runtime shaders are supported and the material effect is on.
    val importedShaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source)
        } else {
            null
        }
    }
    // A second edge shader for the overlay pass, receiving identical uniforms before
    // splitFrameworkStroke is given both.
    val overlayEdgeShader = remember(importedShaders) {
        if (importedShaders != null) RuntimeShader(ShadowEdgeShader.source) else null
    }
    // Its progress and position are read at draw time; it is also passed to the gesture handler.
    val spotLightState = remember { SpotLightState() }
    val edgeParams = if (isDarkTheme) FloatingNavigationBarStrokeDark else FloatingNavigationBarStrokeLight
    val spotLightType = SpotLightType.OpaqueMedium2
    val backdropModifier = if (backdropProvider != null) {
        val backdropSpec = FloatingNavigationBarDefaults.backdropSpec(isDarkTheme)
        val backdropShape = remember(cornerRadius) {
            SquircleShape(cornerRadius, COUIRoundCorner.unspecifiedWeight)
        }
        // The backdrop modifier is recreated only when the provider, spec or shape changes by
        // equality.
        remember(backdropProvider, backdropSpec, backdropShape) {
            backdropProvider.materialBackdrop(backdropSpec, backdropShape)
        }
    } else {
        Modifier
    }

    // Keyed on the Animatable instances, so the lambda stays the same object while the values are
    // read inside it each frame.
    val layerBlock = remember<GraphicsLayerScope.() -> Unit>(entranceAlpha, entranceScale, entranceBlur) {
        {
            alpha = entranceAlpha.value
            scaleX = entranceScale.value
            scaleY = entranceScale.value
            val blur = entranceBlur.value
            // Below 0.01 no blur effect is created at all, so a visible bar renders without a blur
            // pass.
            renderEffect = if (blur > 0.01f) {
                BlurEffect(blur, blur, TileMode.Clamp)
            } else {
                null
            }
        }
    }
    // The background Box is the first child; the measure policy drops it and treats every
    // remaining child as an item.
    Layout(
        content = {
            val dividerModifier = if (showDivider) {
                // The divider is painted behind the surface, which is inset by 0.75 dp, leaving a
                // 0.75 dp ring of divider color around the capsule.
                Modifier
                    .squircleBackground(
                        dividerColor,
                        cornerRadius,
                        COUIRoundCorner.unspecifiedWeight,
                    )
                    .padding(0.75.dp)
            } else {
                Modifier
            }
            Box(
                modifier = dividerModifier
                    .squircleSurface(
                        color,
                        cornerRadius,
                        COUIRoundCorner.unspecifiedWeight,
                    )
                    .then(backdropModifier)
                    .then(backgroundModifier)
                    .then(
                        if (importedShaders != null && overlayEdgeShader != null) {
                            // drawWithCache reruns this block when the size changes or when the
                            // remembered keys produce a new lambda, so the uniforms are set per
                            // size, not per frame.
                            val edgeDrawScope = remember<CacheDrawScope.() -> DrawResult>(
                                importedShaders,
                                cornerRadius,
                                edgeParams,
                                overlayEdgeShader,
                                spotLightState,
                                isDarkTheme,
                            ) {
                                {
                                    // Clamps the radius to half the shorter side. For example, a
                                    // 28 px corner on a 300×40 capsule becomes 20 px.
                                    val radius = min(
                                        cornerRadius.toPx(),
                                        min(size.width, size.height) / 2f,
                                    )
                                    // The base edge shader and the overlay shader get identical
                                    // uniforms before splitFrameworkStroke receives both.
                                    configureFloatingNavigationBarEdge(
                                        shader = importedShaders.first,
                                        width = size.width,
                                        height = size.height,
                                        cornerRadius = radius,
                                        params = edgeParams,
                                    )
                                    configureFloatingNavigationBarEdge(
                                        shader = overlayEdgeShader,
                                        width = size.width,
                                        height = size.height,
                                        cornerRadius = radius,
                                        params = edgeParams,
                                    )
                                    splitFrameworkStroke(importedShaders.first, overlayEdgeShader)

                                    val edgeBrush = importedShaders.first.asBrush()
                                    val overlayBrush = overlayEdgeShader.asBrush()
                                    // Per-frame draw order is spotlight (only while its progress
                                    // is above 0), then edge, then overlay with the framework
                                    // blend mode, then the items on top.
                                    onDrawWithContent {
                                        val progress = spotLightState.progress.value
                                        if (progress > 0f) {
                                            val position = spotLightState.position.value
                                            // Intensity scales linearly with progress. For
                                            // example, at progress 0.5 it is half the type's end
                                            // intensity.
                                            SpotLightShader.setUniforms(
                                                shader = importedShaders.second,
                                                lightX = position.x,
                                                lightY = position.y,
                                                radius = SpotLightShader.radius(
                                                    progress = progress,
                                                    extinguishing = spotLightState.extinguishing,
                                                ),
                                                intensity = spotLightType.endIntensity(isDarkTheme) * progress,
                                            )
                                            drawRect(
                                                brush = importedShaders.second.asBrush(),
                                                blendMode = spotLightType.blendMode(isDarkTheme),
                                            )
                                        }
                                        drawRect(brush = edgeBrush)
                                        drawRect(
                                            brush = overlayBrush,
                                            blendMode = frameworkEdgeBlendMode,
                                        )
                                        drawContent()
                                    }
                                }
                            }
                            Modifier.drawWithCache(edgeDrawScope)
                        } else {
                            Modifier
                        },
                    ),
            )
            CompositionLocalProvider(LocalFloatingNavigationBarState provides state) {
                content()
            }
        },
        modifier = Modifier
            .graphicsLayerWithOverflow(shadowOverflow, layerBlock)
            .then(
                if (visible) {
                    // Touch motion is disabled while the menu position is still animating.
                    Modifier.couiTouchMotion(interactionSource = null, enabled = !state.menuLeft.isRunning)
                } else {
                    // A hidden bar has no semantics and, further down, no pointer input.
                    Modifier.clearAndSetSemantics {}
                },
            )
            .then(
                if (shadowElevation > 0.dp) {
                    // The drop shadow uses the rounded-corner shape and the same shadow whose
                    // overflow sized the layer.
                    Modifier.dropShadow(shape, floatingNavigationBarShadow(shadowElevation))
                } else {
                    Modifier
                },
            )
            .then(
                if (visible) {
                    // The handler is remembered, so the same instance is reused until the state,
                    // shaders, scope or spotlight state change.
                    val pointerInputBlock = remember(
                        state,
                        importedShaders,
                        scope,
                        spotLightState,
                    ) {
                        PointerInputEventHandler {
                            awaitEachGesture {
                                // The items take no pointer input of their own: the bar resolves
                                // taps and slides to an item and runs its onClick.
                                awaitFloatingNavigationGesture(importedShaders != null, scope, state, spotLightState)
                            }
                        }
                    }
                    // Keys are the state and whether shaders exist, so gaining or losing shader
                    // support restarts gesture handling.
                    Modifier.pointerInput(state, importedShaders != null, pointerInputBlock)
                } else {
                    Modifier
                },
            )
            .selectableGroup(),
        measurePolicy = remember(state) {
            // Remembered per state, so the policy object survives recompositions; everything it
            // needs is read from the state and the defaults.
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    // Index 0 is the background Box; the items follow in composition order.
                    val itemMeasurables = measurables.drop(1)
                    val layoutMetrics = floatingNavigationBarLayout(
                        itemCount = itemMeasurables.size,
                        maxWidth = constraints.maxWidth,
                        itemMaxWidth = FloatingNavigationBarDefaults.itemMaxWidth.roundToPx(),
                        innerPadding = FloatingNavigationBarDefaults.horizontalPadding.roundToPx(),
                        itemSpacing = FloatingNavigationBarDefaults.itemSpacing.roundToPx(),
                    )
                    // Read by the outer Layout right after this measure returns; the guard avoids
                    // rewriting an equal value.
                    if (state.capsuleTargetWidth != layoutMetrics.width) {
                        state.capsuleTargetWidth = layoutMetrics.width
                    }
                    // Once initialized, the capsule is laid out at the animated width rather than
                    // the target width, so item centers spread as the width animates.
                    val width = if (state.initialized) state.menuWidth.value.roundToInt() else layoutMetrics.width
                    val height = FloatingNavigationBarDefaults.height.roundToPx()
                    // Items are never taller than the bar.
                    val itemHeight = min(
                        FloatingNavigationBarDefaults.itemHeight.roundToPx(),
                        height,
                    )
                    // Coerced so that a negative animated width never reaches the fixed
                    // constraints.
                    val backgroundPlaceable = measurables[0].measure(
                        Constraints.fixed(max(width, 0), height),
                    )
                    // An item whose layoutId isn't a FloatingNavigationItemHandle gets null; it is
                    // still laid out but is not tracked for reordering or large icons.
                    val handles = itemMeasurables.map {
                        it.layoutId as? FloatingNavigationItemHandle
                    }
                    handles.forEach {
                        // Each handle learns the width its item is measured at; it is written only
                        // when it changes.
                        if (it != null && it.itemWidth != layoutMetrics.itemWidth) {
                            it.itemWidth = layoutMetrics.itemWidth
                        }
                    }
                    val itemPlaceables = itemMeasurables.map {
                        it.measure(Constraints.fixed(layoutMetrics.itemWidth, itemHeight))
                    }
                    state.items = handles
                    // lastItemCount is compared only once it is non-negative, so a first measure
                    // never starts a reorder. The offset is the old center minus the new one; for
                    // example, an item moving from 150 to 100 gets +50 and starts where it was. A
                    // handle with no previous center (NaN) gets 0.
                    if (state.lastItemCount >= 0 && handles.size != state.lastItemCount) {
                        handles.forEachIndexed { index, handle ->
                            if (handle != null) {
                                val newCenter = layoutMetrics.itemCenter(index, width.toFloat())
                                handle.reorderOffset = if (handle.lastCenter.isNaN()) {
                                    0f
                                } else {
                                    handle.lastCenter - newCenter
                                }
                            }
                        }
                        state.reorderPending = true
                        // Bumping the token restarts the reorder effect in the capsule composable.
                        state.reorderToken++
                    }
                    // Recorded after the comparison, so the next measure compares against this
                    // pass's count.
                    state.lastItemCount = handles.size

                    // While pending, the full offset is applied; after the effect snaps progress
                    // to 0 and animates to 1, the factor runs from 1 down to 0.
                    val reorderProgress = if (state.reorderPending) 1f else {
                        1f - state.reorderProgress.value
                    }
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    val largeIconSize = FloatingNavigationBarDefaults.largeIconSize.roundToPx()
                    val largeIconOverflow =
                        FloatingNavigationBarDefaults.largeIconOverflow.roundToPx()
                    return layout(width, height) {
                        backgroundPlaceable.place(0, 0)
                        // Items are centered vertically within the bar.
                        val itemTop = (height - itemHeight) / 2
                        val bounds = ArrayList<Rect>(itemPlaceables.size)
                        val largeBounds = ArrayList<Rect?>(itemPlaceables.size)
                        itemPlaceables.forEachIndexed { index, placeable ->
                            val handle = handles[index]
                            // The center is the laid-out center plus the offset scaled by the
                            // reorder factor.
                            val center = layoutMetrics.itemCenter(index, width.toFloat()) +
                                (handle?.reorderOffset ?: 0f) * reorderProgress
                            // The displayed center is recorded, so a reorder starting
                            // mid-animation measures its offsets from where items actually are.
                            handle?.lastCenter = center
                            val placedX = (center - layoutMetrics.itemWidth / 2f).roundToInt()
                            placeable.placeRelative(placedX, itemTop)
                            // placeRelative mirrors items in RTL, so the recorded bounds are
                            // mirrored too, keeping them in absolute coordinates.
                            val bounded = if (rtl) {
                                width - placedX - layoutMetrics.itemWidth
                            } else {
                                placedX
                            }
                            bounds += Rect(
                                left = bounded.toFloat(),
                                top = itemTop.toFloat(),
                                right = (bounded + layoutMetrics.itemWidth).toFloat(),
                                bottom = (itemTop + itemHeight).toFloat(),
                            )
                            // A large icon is centered over its item and raised by the overflow
                            // amount, so its top can be negative relative to the capsule; items
                            // without one get null.
                            largeBounds += handles[index]?.takeIf { it.largeIcon }?.let {
                                val left = bounded + (layoutMetrics.itemWidth - largeIconSize) / 2f
                                val top = (itemTop - largeIconOverflow).toFloat()
                                Rect(left, top, left + largeIconSize, top + largeIconSize)
                            }
                        }
                        // The lists are replaced on every placement and hold one entry per item,
                        // in order.
                        state.itemBounds = bounds
                        state.largeIconBounds = largeBounds
                    }
                }
            }
        },
    )
}

private fun readCurrentOnClick(
    currentOnClickDelegate: State<() -> Unit>
): () -> Unit = currentOnClickDelegate.value

/**
 * The same shadow sizes the layer overflow and draws the drop shadow. Its offset is 20% of the
 * radius downward; for example, a 10 dp radius gives a 2 dp offset.
 */
internal fun floatingNavigationBarShadow(radius: Dp): Shadow {
    return Shadow(
        radius = radius,
        color = Color.Black,
        offset = DpOffset(0.dp, radius * 0.2f),
        alpha = 0.1764706f
    )
}

/**
 * The uniform names passed here must match those declared in ShadowEdgeShader.source. The Density
 * receiver converts the edge width from dp to px, and density is also passed to the shadow and
 * edge array builders.
 */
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
            ShadowEdgePresets.CapsuleShadow,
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
            ShadowEdgePresets.CapsuleEdge,
            width,
            height,
            params.edgeWidth.dp.toPx(),
            params.edgeAlpha,
            params.edgeAngle,
            density
        )
    )
}

/**
 * Returns a zero-width layout for no items. For example, with 4 items, an item max of 80, padding
 * 12 and spacing 4, the requested width is 320 + 24 + 12 = 356. At a maxWidth of 300, items shrink
 * to (300 − 24 − 12) / 4 = 66 and the width becomes 300. Integer division can leave the width up
 * to itemCount − 1 px short of maxWidth, and an unbounded maxWidth keeps the full size.
 */
internal fun floatingNavigationBarLayout(
    itemCount: Int,
    maxWidth: Int,
    itemMaxWidth: Int,
    innerPadding: Int,
    itemSpacing: Int
): FloatingNavigationBarLayout {
    if (itemCount <= 0) return FloatingNavigationBarLayout(0, 0, 0, innerPadding, itemSpacing)
    val spacingTotal = itemSpacing * (itemCount - 1)
    val requestedWidth = itemMaxWidth * itemCount + innerPadding * 2 + spacingTotal
    return if (maxWidth != Int.MAX_VALUE && requestedWidth > maxWidth) {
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

/**
 * Returns the menu left and slot left. With an active accessory that isn't compact, the pair is
 * centered as a group; for example, with 400 available, a 300 menu, spacing 8 and a 48 slot, the
 * group is 356 wide, so the menu starts at 22 and the slot at 330. Compact mode ignores alignment,
 * pins the menu at 0 and puts the slot flush right at 352. An inactive slot sits inside the
 * capsule's right end.
 */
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
    return menuStart to menuStart + menuWidth - slotSize
}

/**
 * Alpha stays 1 up to 50% overlap, then falls linearly to 0 at full overlap; for example, 0.75
 * gives 0.5.
 */
internal fun floatingNavigationExpansionAlpha(overlapRatio: Float): Float {
    return if (overlapRatio <= 0.5F) 1F
    else (1F - (overlapRatio - 0.5F) / 0.5F).coerceIn(0F, 1F)
}

/** Animates to [target], snapping straight there as soon as [covered] reports true. */
internal suspend fun Animatable<Float, AnimationVector1D>.animateToUntilCovered(
    target: Float,
    animationSpec: AnimationSpec<Float>,
    covered: () -> Boolean
) {
    // Throwing from the per-frame block aborts the animation; only this exception type is caught
    // and turned into a snap to the target, so any other exception propagates.
    try {
        animateTo(target, animationSpec) {
            if (covered()) throw FloatingNavigationCoveredException()
        }
    } catch (_: FloatingNavigationCoveredException) {
        snapTo(target)
    }
}

/**
 * Unlike Rect.contains, which excludes the right and bottom edges, this counts a point on any edge
 * as inside.
 */
internal fun Rect.containsInclusive(position: Offset): Boolean {
    return position.x >= left && position.x <= right &&
        position.y >= top && position.y <= bottom
}
