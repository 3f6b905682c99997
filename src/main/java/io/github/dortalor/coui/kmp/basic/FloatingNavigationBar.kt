package io.github.dortalor.coui.kmp.basic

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

private const val CAPSULE_LAYOUT_ID = "floatingNavigationBarCapsule"
private const val LARGE_ICON_LAYOUT_ID = "floatingNavigationBarLargeIcon"
private const val EXPANSION_LAYOUT_ID = "floatingNavigationBarExpansion"
private const val FONT_PADDING_TOP_EM = 0.12841797f

private val FloatingNavigationBarStrokeLight = StrokeEffectParams(0.25f, 2.5f, 0f, 0.1f, 1f, 1f)
private val FloatingNavigationBarStrokeDark = StrokeEffectParams(0.8f, 2.5f, 0f, 0.03f, 1f, 1f)

internal val BoundsSpring = TouchMotion.spring(dampingRatio = 0.55f, stiffness = 0.35f, visibilityThreshold = 0.5f)

/**
 * The small threshold suits expansionScale, which this spring also drives within a fraction range.
 */
private val ReorderSpring = TouchMotion.spring(dampingRatio = 0.55f, stiffness = 0.35f, visibilityThreshold = 0.001f)

private val LocalFloatingNavigationBarState: ProvidableCompositionLocal<FloatingNavigationBarState> =
    staticCompositionLocalOf { error("No FloatingNavigationBarState provided") }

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
    // Kept across recompositions, so animation values and layout caches persist while the bar
    // stays composed.
    val state = remember { FloatingNavigationBarState() }

    val isDark = COUITheme.colorScheme.isDark()

    // Collapsing only makes sense if there's actually an expansion to collapse for right now.
    val expansionActive = expansion != null && expansionVisible

    val materialBackdropProvider = if (materialEffect) LocalMaterialBackdrop.current else null
    // With a backdrop the fill becomes transparent so the material effect shows through.
    val effectiveColor = if (materialBackdropProvider != null) Color.Transparent else color

    // Follows the targets computed during layout: the first ones are snapped to, later
    // ones animate the menu and slot positions.
    LaunchedEffect(state) {
        var last: FloatingNavigationBarTargets? = null
        snapshotFlow { state.targets }
            .filterNotNull()
            .collect { targets ->
                val old = last
                // The first targets are snapped to, so the bar appears in place instead of sliding
                // in from zero. initialized is set only after both snaps, so layout never reads
                // unset animated positions.
                if (old == null) {
                    state.menuLeft.snapTo(targets.menuLeft.toFloat())
                    state.slotLeft.snapTo(targets.slotLeft.toFloat())
                    state.initialized = true
                } else {
                    launch { state.menuLeft.animateTo(targets.menuLeft.toFloat(), ReorderSpring) }
                    launch { state.slotLeft.animateTo(targets.slotLeft.toFloat(), ReorderSpring) }
                }
                last = targets
            }
    }

    // Drives the accessory scale/alpha. Runs only when the accessory's active state flips;
    // the first run snaps instead of animating.
    LaunchedEffect(expansionActive) {
        val target = if (expansionActive) 1f else FloatingNavigationBarDefaults.expansionHiddenScale
        // The first run snaps, so a bar that starts without an accessory doesn't play a hide
        // animation on first show.
        if (!state.expansionStarted) {
            state.expansionStarted = true
            state.expansionScale.snapTo(target)
        } else {
            state.expansionScale.animateTo(target, ReorderSpring)
        }
    }

    // The neck bridges the capsule and the accessory so they read as one shape. It needs
    // runtime shader support and is only built while the material effect is on.
    val neckShaders = remember(materialEffect) {
        // Without runtime shader support the neck is skipped and the capsule and accessory draw
        // separately.
        if (materialEffect && isRuntimeShaderSupported()) {
            List(2) { RuntimeShader(SearchBarMetaballShader.source) }
        } else null
    }
    // Backdrop filters are only needed when the fill is translucent. The neck still receives the
    // original color, not effectiveColor.
    val neckFilters = if (effectiveColor.alpha < 1f) {
        val backdrop = FloatingNavigationBarDefaults.backdropSpec(isDark)
        listOf(backdrop.layer1 to backdrop.mode1, backdrop.layer2 to backdrop.mode2)
    } else null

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
    val modifier4Layout = Modifier.fillMaxWidth()
        .then(if (neckShaders != null && expansion != null) Modifier.drawWithContent {
            drawContent()
            // The neck follows the current capsule rect and the scaled accessory rect.
            val capsuleRect = state.capsuleRect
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

    Layout(
        modifier = modifier4Layout,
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
                // Taps are ignored when there is no large-icon item or it is disabled.
                detectTapGestures { state.largeIconItem()?.takeIf { it.enabled }?.onClick?.invoke() }
            } else Modifier
            Box(modifier = Modifier.layoutId(LARGE_ICON_LAYOUT_ID).then(largeIconPointerModifier))
            if (expansion != null) {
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
        val capsuleOwnPadding = FloatingNavigationBarDefaults.verticalOutSidePadding.roundToPx()
        val barHeight = FloatingNavigationBarDefaults.height.roundToPx()
        val slotSize = FloatingNavigationBarDefaults.expansionSlotSize.roundToPx()
        val slotSpacing = FloatingNavigationBarDefaults.expansionSpacing.roundToPx()

        // The capsule and large-icon boxes are always emitted, so first() cannot fail. The
        // expansion box exists only when expansion is non-null.
        val capsuleMeasurable = measurables.first { it.layoutId == CAPSULE_LAYOUT_ID }
        val expansionMeasurable = measurables.firstOrNull { it.layoutId == EXPANSION_LAYOUT_ID }
        val largeIconMeasurable = measurables.first { it.layoutId == LARGE_ICON_LAYOUT_ID }

        // An active accessory takes its slot and spacing from the width left for the capsule.
        val measuredCapsule = capsuleMeasurable.measure(
            Constraints(
                maxWidth = if (expansionActive) {
                    (availableWidth - slotSize - slotSpacing).coerceAtLeast(0)
                } else {
                    availableWidth
                },
                maxHeight = barHeight,
            ),
        )
        val capsuleTargetWidth = state.capsuleTargetWidth

        // The constraints exclude the outside padding, so it is added back to compare the full row
        // width. For example, 328 px plus 2 × 16 px gives 360 px against the breakpoint.
        val isCompact = availableWidth + outsidePaddingPx * 2 < FloatingNavigationBarDefaults.compactWidthBreakpoint.roundToPx()

        // Any alignment other than Start or End is treated as centered (0).
        val typeAlignment = when (horizontalAlignment) {
            Alignment.Start -> -1
            Alignment.End -> 1
            else -> 0
        }

        val (menuLeft, slotLeft) = floatingNavigationBarPositions(
            availableWidth = availableWidth,
            menuWidth = capsuleTargetWidth,
            slotSize = slotSize,
            spacing = slotSpacing,
            expansionActive = expansionActive,
            compact = isCompact,
            alignment = typeAlignment
        )

        val currentTarget = FloatingNavigationBarTargets(availableWidth, menuLeft, capsuleTargetWidth, slotLeft, expansionActive)
        // Written only when it differs, because this runs during measure. Re-assigning on every
        // pass would needlessly invalidate readers of state.targets, including the collector
        // above.
        if (state.targets != currentTarget) {
            state.targets = currentTarget
        }

        // Once initialized, the animated positions are drawn instead of the raw targets.
        val isInit = state.initialized
        val left = if (isInit) state.menuLeft.value.roundToInt() else menuLeft
        // slot stays a Float because it is centered to the accessory width before rounding.
        val slot = if (isInit) state.slotLeft.value else slotLeft.toFloat()

        // The accessory is measured unbounded and keeps its own size; only its center is tied to
        // the slot.
        val measuredExpansion = expansionMeasurable?.measure(Constraints())
        // The 0.001 tolerance absorbs float error at rest. A fully hidden accessory is not placed,
        // so it neither draws nor takes touches.
        val expansionFullyHidden = !expansionActive &&
            !state.expansionScale.isRunning &&
            state.expansionScale.value <= FloatingNavigationBarDefaults.expansionHiddenScale + 0.001f

        val totalHeight = capsuleOwnPadding * 2 + barHeight
        val rtl = layoutDirection == LayoutDirection.Rtl
        // placeRelative mirrors in RTL, but capsuleRect and the large icon use absolute
        // coordinates. For example, width 400, left 20 and capsule width 200 give 180.
        val capsuleActualLeft = if (rtl) availableWidth - left - measuredCapsule.width else left

        // The large icon's tap area covers the part of its bounds above the capsule's top edge.
        val largeIcon = state.largeIconBounds.firstOrNull { it != null }
        val largeIconConstraints = if (largeIcon != null) {
            val width = (largeIcon.right - largeIcon.left).roundToInt()
            // largeIcon bounds are relative to the capsule top, so only the part above it
            // (negative top) is tappable. With top -12 and bottom 30 the height is 12. A top of 0
            // or more gives height 0.
            val height = (-largeIcon.top).coerceIn(0f, largeIcon.bottom - largeIcon.top).roundToInt()
            Constraints.fixed(width, height)
        } else {
            Constraints.fixed(0, 0)
        }
        val measuredLargeIcon = largeIconMeasurable.measure(largeIconConstraints)

        layout(availableWidth, totalHeight) {
            measuredCapsule.placeRelative(left, capsuleOwnPadding)
            largeIcon?.let {
                // place, not placeRelative, because capsuleActualLeft is already mirrored for RTL.
                measuredLargeIcon.place(
                    (capsuleActualLeft + it.left).roundToInt(),
                    capsuleOwnPadding + it.top.roundToInt(),
                )
            }

            // These are written during placement for the neck drawing in drawWithContent and for
            // expansionRect, so both see this pass's geometry.
            state.capsuleRect = Rect(
                left = capsuleActualLeft.toFloat(),
                top = capsuleOwnPadding.toFloat(),
                right = (capsuleActualLeft + measuredCapsule.width).toFloat(),
                bottom = (capsuleOwnPadding + measuredCapsule.height).toFloat(),
            )
            state.availableWidth = availableWidth
            state.rtl = rtl
            // This centers the slot on the bar. For example, a 56 px bar and a 48 px slot put it 4
            // px below the capsule padding.
            state.slotTop = capsuleOwnPadding + (barHeight - slotSize) / 2f
            state.slotSize = slotSize
            
            if (measuredExpansion != null) {
                state.expansionSize = Size(measuredExpansion.width.toFloat(), measuredExpansion.height.toFloat())
                if (!expansionFullyHidden) {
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
