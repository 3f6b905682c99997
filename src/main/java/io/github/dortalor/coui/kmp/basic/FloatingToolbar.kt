/*
 * Draws floating toolbars in Compose. A single capsule scales in and out with springs and can add
 * an outline, a drop shadow, a material backdrop and shader-drawn edge and spotlight effects. The
 * item-list overload sorts items into grouped capsules. It keeps their slots in
 * FloatingToolbarGroupsState and places them across the width with its own MeasurePolicy. Each
 * capsule wraps a FloatingToolbarGroup that lays out item views plus an overflow button. The
 * overflow popup lists the items held by FloatingToolbarOverflowHolder. Pure helpers compute group
 * widths, group positions, how many items fit, and the corner weight, so that logic can be
 * reasoned about without composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.More
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleBackground
import io.github.dortalor.coui.kmp.squircle.addSquircleRect
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflow
import io.github.dortalor.coui.kmp.window.WindowListPopup

/**
 * A compact floating container with rounded edges and an optional outline.
 */
@Composable
fun FloatingToolbar(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    color: Color = FloatingToolbarDefaults.defaultColor(),
    cornerRadius: Dp = FloatingToolbarDefaults.cornerRadius,
    outSidePadding: PaddingValues = FloatingToolbarDefaults.outSidePadding,
    shadowElevation: Dp = FloatingToolbarDefaults.shadowElevation,
    showDivider: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Forwards to FloatingToolbarCapsule. The corner weight stays unspecified, the capsule does
    // not start hidden, and no onHidden callback is given, so visibility changes only animate the
    // scale.
    FloatingToolbarCapsule(
        visible = visible,
        materialEffect = materialEffect,
        color = color,
        cornerRadius = cornerRadius,
        outSidePadding = outSidePadding,
        shadowElevation = shadowElevation,
        showDivider = showDivider,
        modifier = modifier,
        content = content,
    )
}

/**
 * Renders one capsule. The outer padding comes first and the scale layer next, so the outline,
 * shadow, backdrop, background, material effect and content all shrink and grow together. Hiding
 * animates the scale to 0, after which onHidden runs.
 */
@Composable
fun FloatingToolbarCapsule(
    visible: Boolean,
    materialEffect: Boolean,
    color: Color,
    cornerRadius: Dp,
    outSidePadding: PaddingValues,
    shadowElevation: Dp,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    cornerWeight: Float = COUIRoundCorner.unspecifiedWeight,
    enterFromHidden: Boolean = false,
    onHidden: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Plain rounded shape, used only for the drop shadow. The backdrop and background use squircle
    // forms built from the same radius and weight.
    val shape = remember(cornerRadius) { RoundedCornerShape(cornerRadius) }
    val outlineColor = COUITheme.colorScheme.divider
    // The start value decides whether the first frame animates. When visible and not entering from
    // hidden, the scale starts at 1 and the effect's animateTo does nothing. With enterFromHidden
    // true and visible true, it starts at 0 and springs up to 1.
    val scale = remember { Animatable(if (visible && !enterFromHidden) 1f else 0f) }
    // The effect below restarts only when visible changes. This keeps it calling the newest
    // onHidden instead of the one captured when it started.
    val currentOnHidden by rememberUpdatedState(onHidden)
    // A change of visible cancels the running animation and starts one toward the new target. If a
    // hide is cut short by a show, animateTo throws on cancellation and onHidden is never reached.
    LaunchedEffect(visible) {
        scale.animateTo(
            if (visible) 1f else 0f,
            if (visible) FloatingToolbarAttachSpring else FloatingToolbarDetachSpring,
        )
        // Runs only after the detach animation has fully reached 0 for a hide.
        if (!visible) currentOnHidden?.invoke()
    }
    val hasOutline = showDivider
    val hasShadow = shadowElevation > 0.dp
    // The outline is a divider-coloured squircle with 0.75.dp of padding inside it. The background
    // drawn later is inset by that padding, which leaves a 0.75.dp ring of outline showing.
    val outlineModifier = if (hasOutline) {
        Modifier
            .squircleBackground(outlineColor, cornerRadius, cornerWeight)
            .padding(0.75.dp)
    } else {
        Modifier
    }
    // Rebuilt only when the elevation changes. It is also used to size the layer overflow so the
    // shadow is not clipped.
    val shadow = remember(shadowElevation) { floatingNavigationBarShadow(shadowElevation) }
    val shadowModifier = if (hasShadow) Modifier.dropShadow(shape, shadow) else Modifier
    // The backdrop local is read only when the material effect is on. Otherwise backdrop stays
    // null and the solid colour is drawn.
    val backdropProvider = if (materialEffect) LocalMaterialBackdrop.current else null
    val isDark = COUITheme.colorScheme.isDark
    // The spec depends only on the dark flag, and the shape on radius and weight. The backdrop
    // modifier is rebuilt only when the provider, spec or shape changes.
    val backdrop = backdropProvider?.let { provider ->
        val spec = FloatingToolbarDefaults.backdropSpec(isDark)
        val materialShape = remember(cornerRadius, cornerWeight) {
            SquircleShape(cornerRadius, cornerWeight)
        }
        remember(provider, spec, materialShape) {
            provider.materialBackdrop(spec, materialShape)
        }
    }
    // Keyed only on materialEffect, so the shaders are made once per toggle. Shadow and edge are
    // two separate instances of the same source because each pass is configured and drawn on its
    // own. They stay null when runtime shaders are unsupported.
    val shaders = remember(materialEffect) {
        if (materialEffect && isRuntimeShaderSupported()) {
            FloatingToolbarShaders(
                shadowPass = RuntimeShader(ShadowEdgeShader.source),
                edgePass = RuntimeShader(ShadowEdgeShader.source),
                spotLight = RuntimeShader(SpotLightShader.source),
            )
        } else {
            null
        }
    }
    val spotLight = rememberPopupSpotLight()
    val squircleEnabled = isSquircleEnabled()
    // Adds spotlight input and the shader drawing only when shaders exist. Without them, the
    // capsule is just the solid or backdrop squircle.
    val edgeMaterial = shaders?.let {
        Modifier
            .popupSpotLightInput(spotLight, visible)
            .floatingToolbarMaterial(
                shaders = it,
                spotLight = spotLight,
                cornerRadius = cornerRadius,
                cornerWeight = cornerWeight,
                isDark = isDark,
                squircleEnabled = squircleEnabled,
            )
    } ?: Modifier
    // Order matters: padding, then the scale layer, then pointer input, outline, shadow, backdrop,
    // background and shader material. Swapping the layer later would leave earlier decorations
    // unscaled.
    Box(
        modifier = modifier
            .padding(outSidePadding)
            .then(
                Modifier.graphicsLayerWithOverflow(if (hasShadow) shadow.layerOverflow() else 0.dp) {
                    // Clamped at 0 so the layer never receives a negative scale if the spring
                    // value passes below 0.
                    val toolbarScale = scale.value.coerceAtLeast(0f)
                    scaleX = toolbarScale
                    scaleY = toolbarScale
                },
            )
            .then(
                if (visible) Modifier.pointerInput(Unit) {} else {
                    Modifier
                        .clearAndSetSemantics {}
                        .pointerInput(Unit) {}
                },
            )
            .then(outlineModifier)
            .then(shadowModifier)
            .then(backdrop ?: Modifier)
            .squircleBackground(
                if (backdrop != null) Color.Transparent else color,
                cornerRadius,
                cornerWeight,
            )
            .then(edgeMaterial),
        contentAlignment = Alignment.TopStart,
    ) {
        // Placed at TopStart inside the box, so the content sets the capsule's size within its
        // padding.
        content()
    }
}

/**
 * A floating toolbar that shows [items] in grouped capsules, ordered by their group.
 */
@Composable
fun FloatingToolbar(
    items: List<FloatingToolbarItem>,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
    defaultWindowInsetsPadding: Boolean = true,
    groupArrangement: FloatingToolbarGroupArrangement = FloatingToolbarGroupArrangement.Spread,
    color: Color = FloatingToolbarDefaults.defaultColor(),
    shadowElevation: Dp = FloatingToolbarDefaults.shadowElevation,
    colors: FloatingToolbarItemColors = FloatingToolbarDefaults.itemColors(),
    overflowContentDescription: String = FloatingToolbarDefaults.overflowContentDescription,
) {
    // groupBy keeps each group's items in their original order. The groups are then sorted by key
    // and only the first maxGroups are kept. For example, items in groups [2, 0, 2, 1] become
    // groups 0, 1 and 2, with group 2 holding its two items in list order.
    val itemGroups =
        remember(items) {
            items
                .groupBy { it.group }
                .toList()
                .sortedBy { (group, _) -> group }
                .take(FloatingToolbarDefaults.maxGroups)
        }

    val scope = rememberCoroutineScope()
    // The state lives across recompositions. slots() derives this pass's slots from the new groups
    // and visibility.
    val groupsState = remember { FloatingToolbarGroupsState() }
    val slots = groupsState.slots(itemGroups, visible)
    // Commits the groups only after the composition is applied. A discarded composition therefore
    // leaves the stored state unchanged.
    SideEffect { groupsState.commit(itemGroups, visible) }

    // These insets are read inside measurement, so the bottom gap can follow the system bars.
    val bottomBarPadding = WindowInsets.navigationBars
    val topBarPaddingValues = WindowInsets.captionBar

    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The side padding depends on the width the toolbar is given. It also serves as the gap
        // between groups in the measurement below.
        val sidePadding = FloatingToolbarDefaults.horizontalOutSidePadding(maxWidth)
        // The full incoming width, not the per-group width, is passed to every group as its width
        // limit.
        val widthLimitPx = constraints.maxWidth
        // A new policy object is made whenever a captured value changes, so the Layout measures
        // again with fresh values.
        val policy = remember(sidePadding, slots, defaultWindowInsetsPadding, bottomBarPadding, topBarPaddingValues, groupArrangement, groupsState, visible, scope) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    val sidePaddingPx = sidePadding.roundToPx()
                    // Width left after padding on both sides, floored at 0. For example, a
                    // maxWidth of 400px with 16px padding gives 368px.
                    val available = (constraints.maxWidth - sidePaddingPx * 2).coerceAtLeast(0)
                    // Groups are spaced by the side padding and have no minimum width. Measurables
                    // come in the same order as slots.
                    val groups = measureFloatingToolbarGroups(measurables, available, sidePaddingPx, 0)
                    // Positions start at the left padding and use the same padding value as the
                    // group gap, so the outer margins equal the inner spacing.
                    val positions =
                        floatingToolbarGroupPositions(
                            groups.map { it.placeable.width },
                            sidePaddingPx,
                            available,
                            sidePaddingPx,
                            groupArrangement,
                        )
                    // Keep the toolbar clear of the system bars at the bottom of the window.
                    val bottomInset =
                        if (defaultWindowInsetsPadding) {
                            // Uses whichever of the navigation bar and caption bar insets is
                            // taller at the bottom.
                            maxOf(bottomBarPadding.getBottom(this), topBarPaddingValues.getBottom(this))
                        } else {
                            0
                        }
                    // Groups sit at y = 0, and the inset is empty space added below the tallest
                    // group. With no groups, the height is just the inset.
                    val height = (groups.maxOfOrNull { it.placeable.height } ?: 0) + bottomInset
                    // Takes the full incoming width, even though the groups may cover only part of
                    // it.
                    return layout(constraints.maxWidth, height) {
                        groups.forEachIndexed { index, group ->
                            group.placeable.placeRelative(positions[index], 0)
                        }
                    }
                }
            }
        }

        // Emits one capsule per slot, keyed by slot id. Removed slots keep their composition while
        // they animate out.
        Layout({
            slots.forEach { slot ->
                key(slot.id) {
                    // A slot is live only while the toolbar is visible and the slot has not been
                    // removed. This one flag drives the capsule's visibility, touch motion and
                    // item interactivity.
                    val slotActive = visible && !slot.removed
                    val slotCornerRadius = FloatingToolbarDefaults.cornerRadius
                    val slotOutSidePadding = PaddingValues(0.dp)
                    val slotModifier = Modifier.couiTouchMotion(null, slotActive)
                    // With the material effect on, a single-item slot gets the circular corner
                    // weight. Other slots leave the weight to be worked out from their size.
                    val slotCornerWeight =
                        if (materialEffect && slot.items.size == 1) COUIRoundCorner.circularWeight
                        else COUIRoundCorner.unspecifiedWeight
                    // Slots flagged as inserted start at scale 0 and spring in, instead of
                    // appearing at full size.
                    val enterFromHidden = slot.inserted
                    // A removed slot drops itself from the groups state once its hide animation
                    // finishes. The callback is remembered per slot so its identity stays stable
                    // across recompositions.
                    val slotOnHidden =
                        if (slot.removed) {
                            remember(groupsState, slot) { { groupsState.drop(slot.id) } }
                        } else {
                            null
                        }
                    FloatingToolbarCapsule(
                        visible = slotActive,
                        materialEffect = materialEffect,
                        color = color,
                        cornerRadius = slotCornerRadius,
                        outSidePadding = slotOutSidePadding,
                        shadowElevation = shadowElevation,
                        showDivider = false,
                        modifier = slotModifier,
                        cornerWeight = slotCornerWeight,
                        enterFromHidden = enterFromHidden,
                        onHidden = slotOnHidden,
                    ) {
                        // The group gets the whole toolbar width as its limit. Its items stay
                        // interactive only while the slot is live.
                        FloatingToolbarGroup(
                            groupItems = slot.items,
                            colors = colors,
                            overflowContentDescription = overflowContentDescription,
                            widthLimitPx = widthLimitPx,
                            interactive = slotActive,
                        )
                    }
                }
            }
        }, measurePolicy = policy)
    }
}

/**
 * Returns the circular weight whenever squircles are off. Otherwise the corner counts as a capsule
 * end when the radius reaches half the shorter side. For example, a 200×56 box with radius 28
 * gives the capsule weight, while radius 20 gives the default G2 weight.
 */
fun floatingToolbarCornerWeight(
    radius: Float,
    width: Float,
    height: Float,
    squircleEnabled: Boolean,
): Float =
    when {
        !squircleEnabled -> COUIRoundCorner.circularWeight
        radius >= minOf(width, height) / 2f -> COUIRoundCorner.capsuleWeight
        else -> COUIRoundCorner.defaultG2Weight
    }

/**
 * Measures up to three groups: a single group gets the whole width, two groups share it,
 * and with three the middle group is measured first and the outer ones split the rest.
 */
internal fun measureFloatingToolbarGroups(
    measurables: List<Measurable>,
    available: Int,
    groupSpace: Int,
    minGroupWidth: Int,
): List<FloatingToolbarMeasuredGroup> {
    // The natural width is the max intrinsic width for unbounded height.
    fun natural(measurable: Measurable): Int = measurable.maxIntrinsicWidth(Int.MAX_VALUE)

    // Splits total between two groups. When both natural widths exceed half, each gets half.
    // Otherwise the narrow one keeps its width and the wide one is capped. With limit 300 and
    // widths 100 and 250, filling gives (100, 200), and not filling gives (100, 150). Widths 200
    // and 180 give (150, 150).
    fun twoWidths(
        first: Measurable,
        second: Measurable,
        total: Int,
        fillRest: Boolean,
    ): Pair<Int, Int> {
        // A negative total clamps to 0, so both widths become 0 rather than negative.
        val limit = maxOf(0, total)
        val a = minOf(natural(first), limit)
        val b = minOf(natural(second), limit)
        val half = limit / 2
        val narrow = minOf(a, b)
        if (narrow > half) return half to half
        // The wider group may take what the narrower one leaves, or only half when not filling.
        val wideLimit = if (fillRest) limit - narrow else half
        // On equal widths the first group counts as the narrow one, and the second is capped.
        return if (a == narrow) {
            a to minOf(b, wideLimit)
        } else {
            minOf(a, wideLimit) to b
        }
    }

    // Measured with only a max width and no minimum, so a group may come out narrower than its
    // allotment. The clamped allotment is kept alongside the placeable.
    fun measureGroup(measurable: Measurable, maxWidth: Int): FloatingToolbarMeasuredGroup {
        val allotted = maxOf(0, maxWidth)
        return FloatingToolbarMeasuredGroup(measurable.measure(Constraints(maxWidth = allotted)), allotted)
    }

    // Only the first three measurables are measured. The caller limits the groups before they
    // reach here.
    return when (measurables.size) {
        0 -> emptyList()
        1 -> listOf(measureGroup(measurables[0], available))
        2 -> {
            // Two groups share the width minus one gap, and the wider one may use all the space
            // the narrower leaves.
            val (a, b) = twoWidths(measurables[0], measurables[1], available - groupSpace, true)
            listOf(measureGroup(measurables[0], a), measureGroup(measurables[1], b))
        }
        else -> {
            // The middle group is measured first, within the width minus two gaps and two minimum
            // widths. With 368px available and 16px gaps, that is at most 336px. The outer groups
            // then each get at most half of what is left.
            val middle = measureGroup(measurables[1], available - (groupSpace + minGroupWidth) * 2)
            val (a, c) =
                twoWidths(
                    measurables[0],
                    measurables[2],
                    available - middle.placeable.width - groupSpace * 2,
                    false,
                )
            listOf(measureGroup(measurables[0], a), middle, measureGroup(measurables[2], c))
        }
    }
}

/**
 * Returns each group's x offset. A single group is centred but never left of start: start 16,
 * available 368 and width 100 give x = 150.
 */
fun floatingToolbarGroupPositions(
    widths: List<Int>,
    start: Int,
    available: Int,
    groupSpace: Int,
    arrangement: FloatingToolbarGroupArrangement,
): List<Int> {
    if (widths.isEmpty()) return emptyList()
    val end = start + available
    if (widths.size == 1) {
        return listOf(maxOf(start, (available - widths[0]) / 2 + start))
    }
    // Packed places the groups side by side as one centred block. With two groups the block is
    // clamped to start. With three it can begin left of start when the total exceeds the available
    // width.
    if (arrangement == FloatingToolbarGroupArrangement.Packed) {
        val total = widths.sum() + (widths.size - 1) * groupSpace
        var x =
            if (widths.size == 2) maxOf(start, (available - total) / 2 + start)
            else (available - total) / 2 + start
        return widths.map { w ->
            val position = x
            x += w + groupSpace
            position
        }
    }
    // Spread puts two groups at the two ends of the available span.
    if (widths.size == 2) {
        return listOf(start, end - widths[1])
    }
    // With three groups the outer ones sit at the edges. For start 16, available 368, widths [80,
    // 100, 60] and a 16px gap, right is 324, the middle range is 112 to 308, and the centred x of
    // 150 fits.
    val right = end - widths[2]
    val minMiddle = widths[0] + start + groupSpace
    val maxMiddleEnd = right - groupSpace
    val centred = (available - widths[1]) / 2 + start
    // Centre the middle group when it fits between the outer ones, otherwise push it against a neighbour.
    val middle =
        when {
            centred >= minMiddle && widths[1] + centred <= maxMiddleEnd -> centred
            // The centred middle group would spill past the right neighbour, so it is pushed left
            // until it ends one gap before it.
            centred >= minMiddle -> maxMiddleEnd - widths[1]
            else -> minMiddle
        }
    return listOf(start, middle, right)
}

/**
 * Builds a stable identity per item; items sharing the same key or look are told apart by their rank.
 */
private fun floatingToolbarItemKeys(items: List<FloatingToolbarItem>): List<Any> {
    // Counts how often each base identity has appeared. Lookups rely on equals and hashCode of the
    // item key or the look value.
    val seen = HashMap<Any, Int>()
    return items.map { item ->
        val base = item.key ?: FloatingToolbarItemLook(item.icon, item.title, item.contentDescription)
        val rank = seen[base] ?: 0
        seen[base] = rank + 1
        FloatingToolbarItemIdentity(base, rank)
    }
}

/**
 * Counts how many leading items fit; every item but the last must leave room for the overflow button.
 */
fun floatingToolbarShownCount(
    widths: IntArray,
    overflowWidth: Int,
    spacing: Int,
    available: Long,
    maxVisible: Int,
): Int {
    // Returns the number of leading items shown. Any index returned early is that count.
    var remaining = available
    var shown = 0
    for (index in widths.indices) {
        val space = if (shown == 0) 0 else spacing
        val isLast = index == widths.lastIndex
        val width = widths[index].toLong()
        // A non-last item is kept when its width, its leading gap (none for the first item), one
        // more spacing and the overflow width all fit, and fewer than maxVisible are shown. For
        // widths [40, 40, 40], overflow 40, spacing 8 and 120 available: item 0 needs 88 and
        // leaves 80, then item 1 needs 96, so the result is 1.
        if (!isLast && spacing + width + space + overflowWidth <= remaining && shown < maxVisible) {
            remaining -= space + width
            shown++
        } else {
            // The last item needs no room for the overflow button. With 150 available in the same
            // example, 62 is left before it, it needs 48, and all 3 items show.
            if (!isLast || space + width > remaining) {
                return index
            }
            remaining -= space + width
            shown++
        }
    }
    return widths.size
}

/**
 * Shader edge and shadow settings for the light theme. The dark set below uses a higher edge
 * alpha, a wider edge and a smaller shadow fade-in.
 */
private val FloatingToolbarStrokeLight =
    StrokeEffectParams(
        edgeAlpha = 0.2f,
        edgeWidth = 2.3f,
        edgeAngle = 0.0f,
        shadowFadeIn = 0.1f,
        shadowFadeOut = 1.0f,
        shadowFadeScale = 1.0f,
    )

private val FloatingToolbarStrokeDark =
    StrokeEffectParams(
        edgeAlpha = 0.8f,
        edgeWidth = 2.5f,
        edgeAngle = 0.0f,
        shadowFadeIn = 0.03f,
        shadowFadeOut = 1.0f,
        shadowFadeScale = 1.0f,
    )

/**
 * Sets up the shadow and edge shader passes and the spotlight clip path once per size inside
 * drawWithCache. Each frame reads the spotlight state and paints over the capsule before drawing
 * the content.
 */
private fun Modifier.floatingToolbarMaterial(
    shaders: FloatingToolbarShaders,
    spotLight: SpotLightState,
    cornerRadius: Dp,
    cornerWeight: Float,
    isDark: Boolean,
    squircleEnabled: Boolean,
): Modifier {
    return this.drawWithCache {
        // The radius is capped at half the shorter side. For example, 28dp at density 3 is 84px,
        // and on a 600×150 box it becomes 75px.
        val radiusPx = minOf(cornerRadius.toPx(), minOf(size.width, size.height) / 2f)
        val stroke = if (isDark) FloatingToolbarStrokeDark else FloatingToolbarStrokeLight
        configureFloatingNavigationBarEdge(
            shader = shaders.shadowPass,
            width = size.width,
            height = size.height,
            cornerRadius = radiusPx,
            params = stroke,
        )
        configureFloatingNavigationBarEdge(
            shader = shaders.edgePass,
            width = size.width,
            height = size.height,
            cornerRadius = radiusPx,
            params = stroke,
        )
        // An explicit weight is used only when squircles are enabled, and is otherwise replaced by
        // the circular weight. An unspecified weight is derived from the clamped radius and the
        // size.
        val resolvedCornerWeight =
            when {
                cornerWeight != COUIRoundCorner.unspecifiedWeight -> {
                    if (squircleEnabled) cornerWeight else COUIRoundCorner.circularWeight
                }
                else -> floatingToolbarCornerWeight(radiusPx, size.width, size.height, squircleEnabled)
            }
        val commonArray =
            ShadowEdgeShader.commonArray(
                width = size.width,
                height = size.height,
                cornerRadius = radiusPx,
                weight = resolvedCornerWeight,
            )
        // Both passes get the same geometry array, so the shadow and edge line up with the
        // outline.
        shaders.shadowPass.setFloatUniform("u_commonArray", commonArray)
        shaders.edgePass.setFloatUniform("u_commonArray", commonArray)
        splitFrameworkStroke(shaders.shadowPass, shaders.edgePass)
        val shadowBrush = shaders.shadowPass.asBrush()
        val edgeBrush = shaders.edgePass.asBrush()
        // The clip path for the spotlight. It has the toolbar's size and corner radius, so the
        // light stays inside the capsule.
        val toolbarPath = Path().apply {
            addSquircleRect(
                width = size.width,
                height = size.height,
                radius = radiusPx,
                weight = cornerWeight,
                squircleEnabled = squircleEnabled,
            )
        }
        val spotType = SpotLightType.OpaqueMedium2

        // Draw order is spotlight (clipped), then shadow pass, then edge pass with the framework
        // blend mode, then the content. The content is therefore never tinted by these layers.
        onDrawWithContent {
            // Read per frame inside the draw block rather than in the cache block, so the light
            // can change without rebuilding the brushes and path.
            val brightness = spotLight.progress.value
            // The spotlight is skipped when its progress is 0 or below. Its radius and intensity
            // scale with that progress.
            if (brightness > 0f) {
                val center = spotLight.position.value
                SpotLightShader.setUniforms(
                    shader = shaders.spotLight,
                    lightX = center.x,
                    lightY = center.y,
                    radius = SpotLightShader.radius(brightness, spotLight.extinguishing, spotType.endRadius),
                    intensity = spotType.endIntensity(isDark) * brightness,
                )
                clipPath(toolbarPath, ClipOp.Intersect) {
                    drawRect(
                        brush = shaders.spotLight.asBrush(),
                        blendMode = spotType.blendMode(isDark),
                    )
                }
            }
            drawRect(brush = shadowBrush)
            drawRect(
                brush = edgeBrush,
                blendMode = frameworkEdgeBlendMode,
            )
            drawContent()
        }
    }
}

/**
 * Lays out one item view per slot, keyed by slot key, and then one Box for the overflow button and
 * popup as the last child. Which items show is decided by FloatingToolbarGroupMeasurePolicy, which
 * shares the animator and the overflow holder.
 */
@Composable
private fun FloatingToolbarGroup(
    groupItems: List<FloatingToolbarItem>,
    colors: FloatingToolbarItemColors,
    overflowContentDescription: String,
    widthLimitPx: Int,
    interactive: Boolean,
) {
    val scope = rememberCoroutineScope()
    // The animator and the overflow holder are made once per group and shared by the measure
    // policy, the click guards and the popup.
    val spacerState = remember { FloatingToolbarItemsAnimator(scope) }
    val animationPlaceholderItems = remember { FloatingToolbarOverflowHolder() }

    // Opens the overflow popup. Set only by the overflow button's guarded click and cleared when
    // the popup is dismissed.
    var expanded by remember { mutableStateOf(false) }
    // Identities are rebuilt only when the item list changes.
    val keys = remember(groupItems) { floatingToolbarItemKeys(groupItems) }
    val settled = spacerState.settled
    // settled is read here so that a change in it recomputes the entries, even when the items and
    // keys are the same.
    val slots = remember(groupItems, keys, settled) { spacerState.entries(groupItems, keys) }
    // Runs after the composition is applied, so the animator records only entries that actually
    // reached the screen.
    SideEffect { spacerState.rememberItems(slots) }

    // Rebuilt when the entries, keys, width limit or interactivity change. Animation is turned off
    // when the group is not interactive.
    val measurePolicy =
        remember(
            slots,
            keys,
            widthLimitPx,
            interactive,
        ) {
            FloatingToolbarGroupMeasurePolicy(
                entries = slots,
                liveKeys = keys,
                items = groupItems,
                animator = spacerState,
                holder = animationPlaceholderItems,
                toolbarWidth = widthLimitPx,
                animate = interactive,
            )
        }

    Layout({
        slots.forEach { slot ->
            key(slot.key) {
                val groupItem = slot.item
                // Forwards a click only while the animator reports this key as a shown target.
                // Items that are hidden or leaving ignore taps.
                val showOnClick =
                    remember(spacerState, slot, groupItem) {
                        {
                            if (spacerState.isTargetShown(slot.key)) {
                                groupItem.onClick()
                            }
                        }
                    }
                FloatingToolbarItemView(
                    onClick = showOnClick,
                    icon = groupItem.icon,
                    title = groupItem.title,
                    contentDescription = groupItem.contentDescription,
                    enabled = groupItem.enabled,
                    showRedDot = groupItem.showRedDot,
                    colors = colors,
                    interactive = interactive && !slot.removed,
                )
            }
        }
        // Always the last child. Its fixed capsule height matches the group, and it centres the
        // overflow button.
        Box(
            modifier = Modifier.height(FloatingToolbarDefaults.capsuleHeight),
            contentAlignment = Alignment.Center,
        ) {
            // Opens the popup only while the animator reports the overflow button as a shown
            // target.
            val showOnClick =
                remember(spacerState) {
                    {
                        if (spacerState.isTargetShown(FloatingToolbarOverflowKey)) {
                            expanded = true
                        }
                    }
                }
            FloatingToolbarItemView(
                onClick = showOnClick,
                icon = COUIIcons.Basic.More,
                title = "",
                contentDescription = overflowContentDescription,
                enabled = true,
                showRedDot = false,
                colors = colors,
                interactive = interactive,
            )
            // Anchored to the end of the overflow button. Dismissing just clears the expanded
            // flag.
            WindowListPopup(
                show = expanded,
                alignment = PopupPositionProvider.Align.End,
                onDismissRequest = { expanded = false },
            ) {
                val dismiss = LocalDismissState.current
                // Read from the same holder the measure policy was given, so the popup lists the
                // items kept out of the capsule.
                val items = animationPlaceholderItems.hiddenItems
                ListPopupColumn {
                    items.forEachIndexed { index, item ->
                        val dropdownTitle = item.title.ifEmpty { item.contentDescription.orEmpty() }
                        val dropdownSize = items.size
                        val dropdownEnabled = item.enabled
                        // Choosing an entry runs the item's click and then closes the popup
                        // through the dismiss state, if one is provided.
                        val onSelectedIndexChange: (Int) -> Unit =
                            remember(item, dismiss) {
                                { _: Int ->
                                    item.onClick()
                                    dismiss?.invoke()
                                }
                            }
                        DropdownImpl(
                            item = DropdownItem(text = dropdownTitle),
                            optionSize = dropdownSize,
                            isSelected = false,
                            index = index,
                            enabled = dropdownEnabled,
                            onSelectedIndexChange = onSelectedIndexChange,
                        )
                    }
                }
            }
        }
    }, measurePolicy = measurePolicy)
}

/**
 * Draws one item as an icon, or else a title, with an optional red dot. Its own MeasurePolicy
 * enforces the item height and minimum width.
 */
@Composable
private fun FloatingToolbarItemView(
    onClick: () -> Unit,
    icon: ImageVector?,
    title: String,
    contentDescription: String?,
    enabled: Boolean,
    showRedDot: Boolean,
    colors: FloatingToolbarItemColors,
    interactive: Boolean,
) {
    // The title is used as the spoken label when no description is given. An empty label is not
    // set at all.
    val description = contentDescription ?: title
    val foreground = colors.contentColor(enabled)
    // When interactive, the item is clickable with no ripple, has the button role and merges its
    // children into one accessibility node. When not interactive, it has no click handler and its
    // semantics are cleared.
    val baseItemModifier =
        if (interactive) {
            Modifier
                .clickable(
                    interactionSource = null,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics(mergeDescendants = true) { if (description.isNotEmpty()) this.contentDescription = description }
        } else {
            Modifier.clearAndSetSemantics {}
        }
    // Keyed only on the icon, because that is the only outside value the policy reads.
    val itemContentPolicy =
        remember(icon) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(
                    measurables: List<Measurable>,
                    constraints: Constraints,
                ): MeasureResult {
                    val height = FloatingToolbarDefaults.itemHeight.roundToPx()
                    val minWidth = FloatingToolbarDefaults.itemMinWidth.roundToPx()
                    val main =
                        if (icon != null) {
                            val iconSize = FloatingToolbarDefaults.iconSize.roundToPx()
                            // The icon is measured as a fixed square of iconSize.
                            measurables[0].measure(Constraints.fixed(iconSize, iconSize))
                        } else {
                            // The title is held between the minimum and maximum title widths and
                            // may be no taller than the item. Longer text is ellipsized in a
                            // single line.
                            measurables[0].measure(
                                Constraints(
                                    minWidth = FloatingToolbarDefaults.titleMinWidth.roundToPx(),
                                    maxWidth = FloatingToolbarDefaults.titleMaxWidth.roundToPx(),
                                    minHeight = 0,
                                    maxHeight = height,
                                ),
                            )
                        }
                    // The second child exists only when the badge is emitted, and it is measured
                    // unconstrained.
                    val badge = measurables.getOrNull(1)?.measure(Constraints())

                    // The item is at least itemMinWidth wide, with the main child centred. For
                    // example, a 48px minimum and a 24px icon put the icon at x = 12.
                    val width = maxOf(minWidth, main.width)
                    return layout(width, height) {
                        main.placeRelative((width - main.width) / 2, (height - main.height) / 2)
                        // The badge is centred on a point offset inward from the top-right corner,
                        // so it may extend past the item's edge.
                        badge?.let { badgePlaceable ->
                            val offset = FloatingToolbarDefaults.redDotOffset.roundToPx()
                            badgePlaceable.placeRelative(
                                x = width - offset - badgePlaceable.width / 2,
                                y = offset - badgePlaceable.height / 2,
                            )
                        }
                    }
                }
            }
        }
    Layout(
        content = {
            if (icon != null) {
                Image(
                    imageVector = icon,
                    contentDescription = null,
                    colorFilter = ColorFilter.tint(foreground),
                )
            } else {
                Text(
                    text = title,
                    modifier = Modifier.padding(horizontal = FloatingToolbarDefaults.titleHorizontalPadding),
                    color = foreground,
                    fontSize = FloatingToolbarDefaults.titleFontSize,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (showRedDot && enabled) {
                // Shown only for enabled items that request the red dot.
                Badge(dotDiameter = FloatingToolbarDefaults.redDotDiameter)
            }
        },
        modifier = baseItemModifier,
        measurePolicy = itemContentPolicy,
    )
}

/**
 * Item state codes: appearing, disappearing and staying.
 */
private const val FLOATING_TOOLBAR_ITEM_APPEARING = 1
private const val FLOATING_TOOLBAR_ITEM_DISAPPEARING = -1
private const val FLOATING_TOOLBAR_ITEM_STAYING = 0
/**
 * Upper bound for a gap scale, expressed as a fraction.
 */
private const val FLOATING_TOOLBAR_MAX_GAP_SCALE = 0.75f
/**
 * Animation phase codes: idle, pending and running.
 */
private const val FLOATING_TOOLBAR_PHASE_IDLE = 0
private const val FLOATING_TOOLBAR_PHASE_PENDING = 1
private const val FLOATING_TOOLBAR_PHASE_RUNNING = 2

/**
 * Scale-in spring for FloatingToolbarCapsule. Its 0.001 threshold is measured on the 0-to-1 scale
 * value.
 */
private val FloatingToolbarAttachSpring =
    TouchMotion.spring(
        response = 0.5f,
        bounce = 0.4f,
        visibilityThreshold = 0.001f,
    )

/**
 * Scale-out spring for the capsule. It has a shorter response and no bounce, and onHidden waits
 * for it to finish.
 */
private val FloatingToolbarDetachSpring =
    TouchMotion.spring(
        response = 0.25f,
        bounce = 0f,
        visibilityThreshold = 0.001f,
    )

/**
 * Same response and bounce as the attach spring, but with a visibility threshold of 0.5, so it
 * settles once within half a unit of its target.
 */
internal val FloatingToolbarHorizontalSpring =
    TouchMotion.spring(
        response = 0.5f,
        bounce = 0.4f,
        visibilityThreshold = 0.5f,
    )

/**
 * Same motion as the horizontal spring, with a much finer 0.0001 visibility threshold.
 */
internal val FloatingToolbarItemSpring =
    TouchMotion.spring(
        response = 0.5f,
        bounce = 0.4f,
        visibilityThreshold = 0.0001f,
    )

/**
 * Linear 200 ms tween for Float values.
 */
internal val FloatingToolbarGapSpec = tween<Float>(durationMillis = 200, easing = LinearEasing)
