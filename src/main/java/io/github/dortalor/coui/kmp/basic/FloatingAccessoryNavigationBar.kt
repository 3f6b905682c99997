/*
 * Lays out a floating navigation capsule with optional circular accessories on either side, and
 * provides the accessory button that goes in those slots. The measure policy works out target
 * positions with floatingAccessoryBarPositions and writes them into FloatingAccessoryBarState. A
 * LaunchedEffect collects those targets and springs the menu bounds and slot offsets, and later
 * measure and placement passes read the animated values back, so data loops from layout to
 * animation and back into layout. Placement also records the capsule rectangle and slot geometry
 * in the shared state, and the draw pass uses them to render metaball necks joining the capsule to
 * each accessory. FloatingNavigationBarAccessory draws a clipped circle with an optional shader
 * edge, shadow and touch spotlight, and crossfades between old and new icons.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow

import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/**
 * Layout ids tag the children of the Layout below, so the measure policy finds the capsule, the
 * large-icon hit area and each accessory by id rather than by child order.
 */
private const val ACCESSORY_BAR_CAPSULE_ID = "floatingAccessoryBarCapsule"
private const val ACCESSORY_BAR_END_ID = "floatingAccessoryBarEnd"
private const val ACCESSORY_BAR_LARGE_ICON_ID = "floatingAccessoryBarLargeIcon"
private const val ACCESSORY_BAR_START_ID = "floatingAccessoryBarStart"
private const val ACCESSORY_HIDDEN_SCALE = 0.5f
private const val ACCESSORY_ICON_BLANK_WEIGHT = 0.05f

/**
 * One spring is shared by the menu-bounds and slot-offset animations, so the capsule and its
 * accessories move with the same motion.
 */
internal val AccessoryBoundsSpring: SpringSpec<Float> = TouchMotion.spring(0.55f, 0.35f, 0.5f)

/** Whether an accessory may run its touch motion; disabled while its slot is hidden or still moving. */
val LocalFloatingNavigationAccessoryTouchMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * Hosts the capsule, a tap area for the large icon and up to two accessories in one custom Layout.
 * Measuring publishes targets, the effect below animates toward them, and placing reads the
 * animated values, so every frame of the spring triggers a new measure and placement.
 */
@Composable
fun FloatingAccessoryNavigationBar(
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    visible: Boolean = true,
    startAccessoryVisible: Boolean = true,
    endAccessoryVisible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    showDivider: Boolean = false,
    defaultWindowInsetsPadding: Boolean = true,
    color: Color = FloatingNavigationBarDefaults.color(),
    cornerRadius: Dp = FloatingNavigationBarDefaults.cornerRadius,
    horizontalOutSidePadding: Dp = FloatingNavigationBarDefaults.horizontalOutSidePadding,
    shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation,
    startAccessory: (@Composable () -> Unit)? = null,
    endAccessory: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Both states are remembered for the life of the composable; FloatingAccessoryBarState wraps
    // the menu state so layout, effects and drawing all share one instance.
    val menuState = remember { FloatingNavigationBarState() }
    val state = remember { FloatingAccessoryBarState(menuState) }
    val isDark = COUITheme.colorScheme.isDark()
    // A side counts as shown only when its lambda exists and its visibility flag is true; a
    // present but hidden accessory still reserves space in measurement.
    val startShown = startAccessory != null && startAccessoryVisible
    val endShown = endAccessory != null && endAccessoryVisible
    // With the material effect on and a backdrop supplied, the capsule fill turns transparent so
    // the backdrop shows through; otherwise the plain color is used.
    val backdropProvider = if (materialEffect) LocalMaterialBackdrop.current else null
    val fill = if (backdropProvider != null) Color.Transparent else color

    // Keyed on the remembered state, so this collector starts once and keeps running across
    // recompositions.
    LaunchedEffect(state) {
        // Holds the previous targets so each emission can be compared with the one before it.
        var last: FloatingAccessoryBarTargets? = null
        // snapshotFlow re-emits whenever the measure policy stores new targets; filterNotNull
        // skips the time before the first measure pass has written any.
        snapshotFlow { state.targets }.filterNotNull().collect { targets ->
            val previous = last
            // True only on an inactive-to-active transition of either side; a side turning
            // inactive does not set it.
            val hiddenSideChanged =
                (previous != null && !previous.startActive && targets.startActive) ||
                    (previous != null && !previous.endActive && targets.endActive)
            // The first emission always counts as a bounds change, so the menu values are set at
            // least once.
            val menuBoundsChanged =
                previous == null ||
                    previous.menuLeft != targets.menuLeft ||
                    previous.menuWidth != targets.menuWidth
            // Updated before any animation starts, so the next emission compares against these
            // targets even if the launched animations are still running.
            last = targets
            // A slot that becomes visible starts from its hidden position inside the menu.
            if (hiddenSideChanged && menuState.initialized) {
                // Both sides are snapped, not just the side that turned active.
                state.start.snapToHidden()
                state.end.snapToHidden()
            }
            if (menuBoundsChanged) {
                // Before the menu state reports itself initialized, the bounds snap so the first
                // frame shows the final layout; after that they spring.
                if (menuState.initialized) {
                    // Each animateTo runs in its own child coroutine so left and width move
                    // together; a later emission's animateTo on the same Animatable interrupts the
                    // earlier one.
                    launch { menuState.menuLeft.animateTo(targets.menuLeft.toFloat(), AccessoryBoundsSpring) }
                    launch { menuState.menuWidth.animateTo(targets.menuWidth.toFloat(), AccessoryBoundsSpring) }
                } else {
                    menuState.menuLeft.snapTo(targets.menuLeft.toFloat())
                    menuState.menuWidth.snapTo(targets.menuWidth.toFloat())
                }
            }
            // Slot offsets are re-targeted on every emission, even when unchanged, so a slot
            // always heads toward the latest target.
            launch { state.startLeft.animateTo(targets.startLeft.toFloat(), AccessoryBoundsSpring) }
            launch { state.endLeft.animateTo(targets.endLeft.toFloat(), AccessoryBoundsSpring) }
        }
    }
    // Keyed on the shown flag, so the scale settles again each time a side is shown or hidden.
    LaunchedEffect(startShown) { state.start.settleScale(startShown) }
    LaunchedEffect(endShown) { state.end.settleScale(endShown) }

    // Four shaders, two per side: the draw pass gives indices 0 and 1 to the start neck and 2 and
    // 3 to the end neck. They are null when the effect is off or runtime shaders are unsupported,
    // and that disables neck drawing.
    val metaballShaders =
        remember(materialEffect) {
            if (materialEffect && isRuntimeShaderSupported()) {
                List(4) { RuntimeShader(SearchBarMetaballShader.source) }
            } else {
                null
            }
        }
    // Mask filters are built only when the fill is not fully opaque, which includes the
    // transparent fill used with a backdrop; each pair is a backdrop layer with its blend mode.
    val neckMaskFilters =
        if (fill.alpha < 1f) {
            FloatingNavigationBarDefaults.backdropSpec(isDark).let {
                listOf(it.layer1 to it.mode1, it.layer2 to it.mode2)
            }
        } else {
            null
        }

    Layout(
        measurePolicy =
            remember(
                horizontalOutSidePadding,
                startAccessory,
                endAccessory,
                startShown,
                endShown,
            ) {
                MeasurePolicy { measurables, constraints ->
                    val width = constraints.maxWidth
                    // Below the compact breakpoint the bar insets from the screen edges and pins
                    // accessories to those edges; wider layouts use the full width and center the
                    // group.
                    val compact =
                        width < FloatingNavigationBarDefaults.compactWidthBreakpoint.roundToPx()
                    val sidePadding =
                        if (compact) horizontalOutSidePadding.roundToPx() else 0
                    val menuLeftBound = sidePadding
                    // The maxOf keeps the right bound at or beyond the left one when the side
                    // padding is larger than half the width.
                    val menuRightBound = maxOf(menuLeftBound, width - sidePadding)
                    val verticalPadding =
                        FloatingNavigationBarDefaults.verticalOutSidePadding.roundToPx()
                    val barHeight = FloatingNavigationBarDefaults.height.roundToPx()
                    val compactSize =
                        FloatingAccessoryNavigationBarDefaults.accessorySize.roundToPx()
                    val gap =
                        FloatingNavigationBarDefaults.expansionSpacing.roundToPx()
                    // Space is reserved for any accessory that exists, shown or not, so the
                    // capsule's maximum width does not jump when one is toggled. For example,
                    // width 400, padding 16, slot 48 and gap 8 leave 368 - 56 - 56 = 256 for the
                    // capsule.
                    val startReserved =
                        if (startAccessory != null) compactSize + gap else 0
                    val endReserved = if (endAccessory != null) compactSize + gap else 0

                    // The capsule is bounded by the space left after reservations and by the bar
                    // height; its minimum width and height stay zero.
                    val capsule =
                        measurables.first { it.layoutId == ACCESSORY_BAR_CAPSULE_ID }.measure(
                            Constraints(
                                maxWidth =
                                    maxOf(
                                        0,
                                        menuRightBound - menuLeftBound - startReserved - endReserved,
                                    ),
                                maxHeight = barHeight,
                            ),
                        )

                    // Positions use the menu state's target width, not the measured placeable
                    // width, so slot targets aim at where the capsule is heading.
                    val targetWidth = menuState.capsuleTargetWidth
                    val positions =
                        floatingAccessoryBarPositions(
                            left = menuLeftBound,
                            right = menuRightBound,
                            menuWidth = targetWidth,
                            slotSize = compactSize,
                            spacing = gap,
                            hasStart = startAccessory != null,
                            hasEnd = endAccessory != null,
                            compact = compact,
                        )
                    // A hidden start slot targets the menu's left edge, and a hidden end slot sits
                    // flush with the menu's right edge, so hidden accessories tuck inside the
                    // capsule's bounds.
                    val startTarget = if (startShown) positions.startLeft else positions.menuLeft
                    val endTarget =
                        if (endShown) {
                            positions.endLeft
                        } else {
                            positions.menuLeft + targetWidth - compactSize
                        }
                    val newTargets =
                        FloatingAccessoryBarTargets(
                            availableWidth = width,
                            menuLeft = positions.menuLeft.toFloat(),
                            menuWidth = targetWidth.toFloat(),
                            startLeft = startTarget.toFloat(),
                            endLeft = endTarget.toFloat(),
                            startActive = startShown,
                            endActive = endShown,
                        )
                    // New targets are written only when they differ, so an unchanged measure pass
                    // does not retrigger the collector above.
                    if (state.targets != newTargets) state.targets = newTargets

                    // Until the menu state is initialized there is no animated value to read yet,
                    // so the menu left comes straight from the computed positions.
                    val initialized = menuState.initialized
                    val menuLeft =
                        if (initialized) menuState.menuLeft.value.roundToInt() else positions.menuLeft
                    val rtl = layoutDirection == LayoutDirection.Rtl
                    // The capsule is placed with placeRelative, which mirrors it in RTL, but
                    // drawing and the large-icon area need absolute coordinates. For example,
                    // width 400, menuLeft 40 and capsule width 200 give an RTL left of 160.
                    val capsuleLeft = if (rtl) width - menuLeft - capsule.width else menuLeft
                    val containerHeight = verticalPadding * 2 + barHeight
                    // The first non-null entry supplies the large icon's bounds, given relative to
                    // the capsule's top-left corner.
                    val largeIconBounds = menuState.largeIconBounds.firstNotNullOfOrNull { it }
                    // The tap area is as wide as the icon, and its height is how far the icon's
                    // top rises above the capsule, clamped to the icon's height. For example, top
                    // -20 and bottom 40 give a strip 20 tall, which covers only the part sticking
                    // out above the bar.
                    val largeIconPlaceable =
                        measurables.first { it.layoutId == ACCESSORY_BAR_LARGE_ICON_ID }.measure(
                            if (largeIconBounds != null) {
                                Constraints.fixed(
                                    (largeIconBounds.right - largeIconBounds.left).roundToInt(),
                                    ((-largeIconBounds.top).coerceIn(
                                        0f,
                                        largeIconBounds.bottom - largeIconBounds.top,
                                    )).roundToInt(),
                                )
                            } else {
                                // With no large icon, the child is still measured at zero size but
                                // is never placed.
                                Constraints.fixed(0, 0)
                            },
                        )
                    // Accessories are measured without bounds, so each keeps its own size and is
                    // centered on its slot below.
                    val startPlaceable =
                        measurables.firstOrNull { it.layoutId == ACCESSORY_BAR_START_ID }?.measure(Constraints())
                    val endPlaceable =
                        measurables.firstOrNull { it.layoutId == ACCESSORY_BAR_END_ID }?.measure(Constraints())
                    // The height is the bar plus vertical padding above and below.
                    layout(width, containerHeight) {
                        capsule.placeRelative(menuLeft, verticalPadding)
                        // place, not placeRelative, is used because capsuleLeft is already
                        // mirrored for RTL.
                        largeIconBounds?.let { bounds ->
                            largeIconPlaceable.place(
                                (capsuleLeft + bounds.left).roundToInt(),
                                (verticalPadding + bounds.top).roundToInt(),
                            )
                        }
                        // The capsule rectangle and slot geometry are written during placement for
                        // the neck drawing and the accessory rectangle and alpha helpers.
                        state.capsuleRect =
                            Rect(
                                left = capsuleLeft.toFloat(),
                                top = verticalPadding.toFloat(),
                                right = (capsuleLeft + capsule.width).toFloat(),
                                bottom = (verticalPadding + capsule.height).toFloat(),
                            )
                        state.availableWidth = width
                        state.rtl = rtl
                        // The slot top centers a square of accessory size vertically within the
                        // bar.
                        state.slotTop = verticalPadding + (barHeight - compactSize) / 2f
                        state.slotSize = compactSize.toFloat()
                        // Places one accessory centered on its slot's center, so a placeable
                        // larger or smaller than the slot stays centered on it.
                        fun Placeable.PlacementScope.placeAccessory(
                            placeable: Placeable?,
                            side: FloatingAccessorySide,
                            slotLeft: Float,
                            shown: Boolean,
                        ) {
                            placeable ?: return
                            // The size is recorded before the hidden check, so it stays current
                            // even while the accessory is not placed.
                            side.size = Size(placeable.width.toFloat(), placeable.height.toFloat())
                            // A side that has settled hidden is left unplaced, so it is neither
                            // drawn nor hit-tested.
                            if (side.settledHidden(shown)) return
                            // For example, slot left 16, slot size 48 and placeable width 56 give
                            // center 40 and x = 12.
                            val centerX = slotLeft + compactSize / 2f
                            placeable.placeRelative(
                                (centerX - placeable.width / 2f).roundToInt(),
                                verticalPadding + (barHeight - placeable.height) / 2,
                            )
                        }
                        // Once initialized, the slot follows its spring; before that it jumps
                        // straight to its target.
                        placeAccessory(
                            startPlaceable,
                            state.start,
                            if (initialized) state.startLeft.value else startTarget.toFloat(),
                            startShown,
                        )
                        placeAccessory(
                            endPlaceable,
                            state.end,
                            if (initialized) state.endLeft.value else endTarget.toFloat(),
                            endShown,
                        )
                    }
                }
            },
        content = {
            Box(modifier = Modifier.layoutId(ACCESSORY_BAR_CAPSULE_ID)) {
                // The capsule receives the adjusted fill, transparent when a backdrop is used,
                // while the necks below get the caller's color.
                FloatingNavigationBarCapsule(
                    state = menuState,
                    visible = visible,
                    materialEffect = materialEffect,
                    showDivider = showDivider,
                    color = fill,
                    cornerRadius = cornerRadius,
                    shadowElevation = shadowElevation,
                    backdropProvider = backdropProvider,
                    backgroundModifier = backgroundModifier,
                    content = content,
                )
            }
            Box(
                modifier =
                    Modifier
                        .layoutId(ACCESSORY_BAR_LARGE_ICON_ID)
                        .then(
                            if (visible) {
                                // The tap area is active only while the bar is visible, and a tap
                                // runs the large-icon item's onClick only when that item exists
                                // and is enabled.
                                Modifier.pointerInput(menuState) {
                                    detectTapGestures {
                                        menuState
                                            .largeIconItem()
                                            ?.takeIf { it.enabled }
                                            ?.onClick
                                            ?.invoke()
                                    }
                                }
                            } else {
                                Modifier
                            },
                        ),
            )
            startAccessory?.let {
                AccessorySlot(
                    side = state.start,
                    slot = state.startLeft,
                    state = state,
                    active = startShown,
                    layoutId = ACCESSORY_BAR_START_ID,
                    content = it,
                )
            }
            endAccessory?.let {
                AccessorySlot(
                    side = state.end,
                    slot = state.endLeft,
                    state = state,
                    active = endShown,
                    layoutId = ACCESSORY_BAR_END_ID,
                    content = it,
                )
            }
        },
        modifier =
            modifier
                .fillMaxWidth()
                .then(
                    if (defaultWindowInsetsPadding) {
                        // Bottom navigation-bar and caption-bar insets pad the whole layout, so
                        // the bar sits above system UI.
                        Modifier
                            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
                            .windowInsetsPadding(WindowInsets.captionBar.only(WindowInsetsSides.Bottom))
                    } else {
                        Modifier
                    },
                )
                .then(
                    if (metaballShaders != null && (startAccessory != null || endAccessory != null)) {
                        Modifier.drawWithContent {
                            // Children are drawn first, so the necks render above them, using
                            // rectangles recorded during the latest placement.
                            drawContent()
                            val capsuleRect = state.capsuleRect
                            with(SearchBarMetaballShader) {
                                if (startAccessory != null) {
                                    // The start neck gets the first two shaders and the end neck
                                    // the last two, matching the list built above.
                                    drawNeck(
                                        metaballShaders.subList(0, 2),
                                        capsuleRect,
                                        state.accessoryRect(state.start, state.startLeft.value),
                                        state.accessoryAlpha(state.start, state.startLeft.value),
                                        neckMaskFilters,
                                        color,
                                    )
                                }
                                if (endAccessory != null) {
                                    drawNeck(
                                        metaballShaders.subList(2, 4),
                                        capsuleRect,
                                        state.accessoryRect(state.end, state.endLeft.value),
                                        state.accessoryAlpha(state.end, state.endLeft.value),
                                        neckMaskFilters,
                                        color,
                                    )
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                ),
    )
}

/**
 * Wraps one accessory so it carries its layout id and is scaled and faded by its side's state and
 * slot position.
 */
@Composable
private fun AccessorySlot(
    side: FloatingAccessorySide,
    slot: Animatable<Float, AnimationVector1D>,
    state: FloatingAccessoryBarState,
    active: Boolean,
    layoutId: String,
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            Modifier
                // The overflow keeps the accessory's shadow visible outside its own bounds.
                .layoutId(layoutId)
                .graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
                    // Scale comes from the side's own animation, while alpha depends on where the
                    // slot currently sits, so fading follows the slot's movement.
                    val progress = side.scale.value
                    scaleX = progress
                    scaleY = progress
                    alpha = state.accessoryAlpha(side, slot.value)
                }
                .then(
                    if (active) {
                        Modifier
                    } else {
                        // An inactive slot drops its semantics, so a hidden accessory is not
                        // exposed to accessibility services.
                        Modifier.clearAndSetSemantics {}
                    },
                ),
    ) {
        // Touch motion is handed to the accessory only once the slot spring has settled.
        CompositionLocalProvider(
            LocalFloatingNavigationAccessoryTouchMotion provides (active && !slot.isRunning),
        ) { content() }
    }
}

/** Circular accessory button shown beside the floating navigation bar. */
@Composable
fun FloatingNavigationBarAccessory(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    color: Color = FloatingNavigationBarDefaults.color(),
    iconTint: Color = FloatingAccessoryNavigationBarDefaults.iconTint(),
    shadowElevation: Dp = FloatingNavigationBarDefaults.shadowElevation,
) {
    val isDark = COUITheme.colorScheme.isDark()
    val interactionSource = remember { MutableInteractionSource() }
    val gestureScope = rememberCoroutineScope()
    // The backdrop modifier is remembered per provider and spec, so it is rebuilt only when either
    // changes.
    val materialBackdropProvider =
        if (materialEffect) LocalMaterialBackdrop.current else null
    val backdropModifier =
        if (materialBackdropProvider != null) {
            val backdropSpec = FloatingNavigationBarDefaults.backdropSpec(isDark)
            remember(materialBackdropProvider, backdropSpec) {
                materialBackdropProvider.materialBackdrop(backdropSpec, CircleShape)
            }
        } else {
            Modifier
        }
    // With a backdrop, the background is transparent so the blurred backdrop shows inside the
    // circle.
    val resolvedColor =
        if (materialBackdropProvider != null) Color.Transparent else color
    // Two edge shaders, used as shadow and edge brushes, plus one spotlight shader; they are null
    // when the effect is off or runtime shaders are unsupported.
    val effectShaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) Triple(
            RuntimeShader(ShadowEdgeShader.source),
            RuntimeShader(ShadowEdgeShader.source),
            RuntimeShader(SpotLightShader.source),
        ) else null
    }
    val spotLightState = remember { SpotLightState() }
    val stroke = if (isDark) FloatingNavigationBarStrokeDark else FloatingNavigationBarStrokeLight
    val spotLightType = SpotLightType.OpaqueMedium2
    // Holds the current icon and the outgoing one, with alpha and scale animations for each, and
    // outlives icon changes so it can crossfade between them.
    val icons = remember { FloatingAccessoryIcons(icon) }
    // Runs on each new icon, and replaces only when it differs from the current icon, so the first
    // composition does not animate.
    LaunchedEffect(icon) {
        if (icons.current != icon) icons.replace(icon, materialEffect)
    }
    // Touch motion needs both the enabled flag and permission from the enclosing slot, which is
    // withheld while the slot is hidden or moving.
    val touchMotionEnabled =
        enabled && LocalFloatingNavigationAccessoryTouchMotion.current
    // Order matters: the shadow is added before the clip so it extends outside the circle, while
    // the background and effect layers come after the clip and stay inside it.
    val effectModifier =
            modifier
                .size(FloatingAccessoryNavigationBarDefaults.accessorySize)
                .couiTouchMotion(interactionSource, touchMotionEnabled)
                .then(
                    if (shadowElevation > 0.dp) {
                        Modifier.dropShadow(
                            shape = CircleShape,
                            shadow = floatingNavigationBarShadow(shadowElevation),
                        )
                    } else {
                        Modifier
                    },
                )
                .then(backdropModifier)
                .clip(CircleShape)
                .background(resolvedColor)
                .then(
                    if (effectShaders != null) {
                        // Edge shaders are configured only when the cached size changes; the
                        // radius is half the smaller side, so a 48 by 48 button gets 24.
                        Modifier.drawWithCache {
                            val radius = min(size.width, size.height) / 2f
                            configureFloatingNavigationBarEdge(effectShaders.first, size.width, size.height, radius, stroke)
                            configureFloatingNavigationBarEdge(effectShaders.second, size.width, size.height, radius, stroke)
                            splitFrameworkStroke(effectShaders.first, effectShaders.second)
                            val shadowBrush = effectShaders.first.asBrush()
                            val edgeBrush = effectShaders.second.asBrush()
                            onDrawWithContent {
                                // Spotlight, shadow and edge layers are drawn beneath the icon content.
                                val spotProgress = spotLightState.progress.value
                                // The spotlight is drawn only while its progress is above zero,
                                // and its intensity scales with that progress.
                                if (spotProgress > 0f) {
                                    val light = spotLightState.position.value
                                    SpotLightShader.setUniforms(
                                        effectShaders.third,
                                        light.x,
                                        light.y,
                                        SpotLightShader.radius(
                                            spotProgress,
                                            spotLightState.extinguishing,
                                        ),
                                        spotLightType.endIntensity(isDark) * spotProgress,
                                    )
                                    drawRect(
                                        brush = effectShaders.third.asBrush(),
                                        blendMode = spotLightType.blendMode(isDark),
                                    )
                                }
                                drawRect(brush = shadowBrush)
                                drawRect(brush = edgeBrush, blendMode = frameworkEdgeBlendMode)
                                drawContent()
                            }
                        }.pointerInput(enabled) {
                            if (enabled) {
                                awaitEachGesture {
                                    // requireUnconsumed is false, so the down is seen even when
                                    // another handler such as clickable consumes it.
                                    val down = awaitFirstDown(requireUnconsumed = false)
                                    // Glow and extinguish run in the composition's coroutine
                                    // scope, because the pointer scope cannot launch coroutines
                                    // and the gesture loop should not wait on them.
                                    gestureScope.launch { spotLightState.glow(down.position) }
                                    waitForUpOrCancellation()
                                    gestureScope.launch { spotLightState.extinguish() }
                                }
                            }
                        }
                    } else {
                        Modifier
                    },
                )
    Box(
        modifier =
            effectModifier.clickable(
                interactionSource = interactionSource,
                indication = if (effectShaders != null) null else LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        val iconColorFilter =
            if (iconTint.isSpecified) ColorFilter.tint(iconTint) else null
        // The outgoing icon is drawn under the current one without a description, so only the
        // current icon is announced.
        icons.outgoing?.let { old ->
            Image(
                imageVector = old,
                contentDescription = null,
                modifier =
                    Modifier.graphicsLayer {
                        alpha = icons.outgoingAlpha.value
                        scaleX = icons.outgoingScale.value
                        scaleY = icons.outgoingScale.value
                    },
                colorFilter = iconColorFilter,
            )
        }
        Image(
            imageVector = icons.current,
            contentDescription = contentDescription,
            modifier =
                Modifier.graphicsLayer {
                    alpha = icons.incomingAlpha.value
                    scaleX = icons.incomingScale.value
                    scaleY = icons.incomingScale.value
                },
            colorFilter = iconColorFilter,
        )
    }
}

/**
 * Computes the menu and accessory slot positions. Compact layouts pin the slots to the outer
 * edges; wider layouts center the menu together with its accessories.
 */
fun floatingAccessoryBarPositions(
    left: Int,
    right: Int,
    menuWidth: Int,
    slotSize: Int,
    spacing: Int,
    hasStart: Boolean,
    hasEnd: Boolean,
    compact: Boolean,
): FloatingAccessoryBarPositions {
    // With no accessories, the menu is centered in the bounds and both slots sit at the menu's
    // inner edges.
    if (!hasStart && !hasEnd) {
        val menuLeft = left + (right - left - menuWidth) / 2
        return FloatingAccessoryBarPositions(menuLeft, menuLeft, menuLeft + menuWidth - slotSize)
    }
    // Each existing side reserves one slot plus spacing, whether or not it is shown.
    val reserveStart = if (hasStart) slotSize + spacing else 0
    val reserveEnd = if (hasEnd) slotSize + spacing else 0
    return if (compact) {
        // In compact mode the menu is centered between the reservations, and the slots pin to the
        // outer bounds. For example, bounds 16 to 384, slot 48, spacing 8 and menu 200 give inner
        // 72 to 328, menu left 72 + (256 - 200) / 2 = 100, start slot 16 and end slot 336.
        val innerLeft = left + reserveStart
        val innerRight = right - reserveEnd
        // Integer division truncates, and a menu wider than the inner span yields a negative
        // offset that starts it left of the inner edge.
        val menuLeft = innerLeft + (maxOf(0, innerRight - innerLeft) - menuWidth) / 2
        FloatingAccessoryBarPositions(menuLeft, left, right - slotSize)
    } else {
        // In wide mode, menu and reservations form one centered group. For example, bounds 0 to
        // 800, menu 200 and both sides 56 give a group of 312, group left 244, menu left 300,
        // start slot 244 and end slot 300 + 200 + 8 = 508.
        val group = menuWidth + reserveStart + reserveEnd
        val groupLeft = left + (right - left - group) / 2
        val menuLeft = groupLeft + reserveStart
        FloatingAccessoryBarPositions(menuLeft, groupLeft, menuLeft + menuWidth + spacing)
    }
}
