/*
 * Shows a floating capsule toolbar of icon-and-label buttons near the bottom of the screen.
 * FloatingEditToolbar spans the full width, picks its side padding from width breakpoints, centres
 * the capsule above the system bars and slides it down out of view as an animated hidden fraction
 * rises. FloatingEditToolbarCapsule measures a background box plus the items. While placing them
 * it records each item's handle and hit rectangle in a shared FloatingEditToolbarState. A single
 * pointer handler on the capsule hit-tests each release against those rectangles and calls that
 * item's click. Each FloatingEditToolbarItem publishes its enabled flag and callback to its handle
 * after composition, and it handles keyboard and accessibility activation itself.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.couiTouchMotion
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.SpotLightShader
import io.github.dortalor.coui.kmp.effect.SpotLightState
import io.github.dortalor.coui.kmp.effect.SpotLightType
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Multiplied by FONT_METRICS_HEIGHT_EM to give the horizontal-style label line height, 1.2245 ×
 * 1.1719 ≈ 1.435em; the vertical style uses FONT_METRICS_HEIGHT_EM alone.
 */
private const val BUTTON_M_LINE_SPACING = 1.2245f
private const val FONT_METRICS_HEIGHT_EM = 1.1719f

// Top font padding of the label, as a fraction of its text size
private const val FONT_PADDING_TOP_EM = 0.12841797f
/**
 * Set by the capsule for its content. Because it defaults to false, an item composed outside a
 * capsule lays itself out in the vertical (stacked) style.
 */
private val LocalFloatingEditToolbarHorizontalStyle = staticCompositionLocalOf { false }

@Composable
fun FloatingEditToolbar(modifier: Modifier = Modifier, backgroundModifier: Modifier = Modifier, visible: Boolean = true, materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current, defaultWindowInsetsPadding: Boolean = true, color: Color = FloatingEditToolbarDefaults.color(), shadowElevation: Dp = FloatingEditToolbarDefaults.shadowElevation, content: @Composable () -> Unit) {
    // Holds the hidden fraction, 0 for shown and 1 for hidden. It starts at the current target, so
    // the first composition does not animate.
    val hiddenAnimatable = remember { Animatable(if (visible) 0f else 1f, visibilityThreshold = 0.0001f) }
    // Restarts whenever visible flips, which cancels any running animation. The spring then
    // continues from the current value, so a quick toggle reverses smoothly mid-slide.
    LaunchedEffect(visible) { hiddenAnimatable.animateTo(if (visible) 0f else 1f, TouchMotion.spring(0.38f, 0.25f, 0.0001f)) }
    // The insets are read during composition so they can key the remembered measure policy below.
    val navigationBars = WindowInsets.navigationBars
    val captionBar = WindowInsets.captionBar
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // At or above the compact breakpoint, items use the horizontal icon-beside-label style.
        // Below it, the icon is stacked over the label with compact padding.
        val canUseHorizontalStyle = maxWidth >= FloatingEditToolbarDefaults.compactWidthBreakpoint
        val outsidePadding = if (!canUseHorizontalStyle) FloatingEditToolbarDefaults.horizontalOutSidePaddingCompact else if (maxWidth < FloatingEditToolbarDefaults.expandedWidthBreakpoint) FloatingEditToolbarDefaults.horizontalOutSidePaddingMedium else FloatingEditToolbarDefaults.horizontalOutSidePaddingExpanded
        // The policy reads hiddenAnimatable.value only inside the placement block. Animation
        // frames therefore only re-place the capsule instead of measuring it again.
        val measurePolicy = remember(outsidePadding, defaultWindowInsetsPadding, navigationBars, captionBar, hiddenAnimatable) {
            object : MeasurePolicy {
                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                    val horizontalPadding = outsidePadding.roundToPx()
                    // Side padding is taken from both edges and clamped at zero. For example,
                    // maxWidth 1080 with 48px padding leaves 984px. The minimums are dropped so
                    // the capsule can be narrower than the row.
                    val childConstraints = constraints.copy(minWidth = 0, minHeight = 0, maxWidth = max(0, constraints.maxWidth - horizontalPadding * 2))
                    // The Layout below always supplies exactly one child, the capsule.
                    val placeable = measurables.first().measure(childConstraints)
                    // The larger of the navigation-bar and caption-bar bottom insets is used, not
                    // their sum, and none is used when default inset padding is off.
                    val bottomInset = if (defaultWindowInsetsPadding) max(navigationBars.getBottom(this), captionBar.getBottom(this)) else 0
                    // The container is tall enough to lift the capsule above the bottom inset.
                    val containerHeight = placeable.height + bottomInset
                    return layout(constraints.maxWidth, containerHeight) {
                        // Slide the capsule below the bottom edge as it hides
                        val hiddenOffset = (containerHeight * hiddenAnimatable.value).roundToInt()
                        // For example, containerHeight 200, bottomInset 48 and capsule 152 give y
                        // = 0 when shown; fully hidden adds 200, pushing it past the container's
                        // bottom.
                        placeable.place((constraints.maxWidth - placeable.width) / 2, containerHeight - bottomInset - placeable.height + hiddenOffset)
                    }
                }
                /**
                 * All intrinsic sizes come from the single capsule child, with 0 when there is
                 * none.
                 */
                override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int = measurables.firstOrNull()?.minIntrinsicWidth(height) ?: 0
                override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int = measurables.firstOrNull()?.minIntrinsicHeight(width) ?: 0
                override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int = measurables.firstOrNull()?.maxIntrinsicWidth(height) ?: 0
                override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int): Int = measurables.firstOrNull()?.maxIntrinsicHeight(width) ?: 0
            }
        }
        Layout(content = {
            FloatingEditToolbarCapsule(visible = visible, horizontalStyle = canUseHorizontalStyle, materialEffect = materialEffect, color = color, shadowElevation = shadowElevation, backgroundModifier = backgroundModifier, content = content)
        }, measurePolicy = measurePolicy)
    }
}

@Composable
private fun FloatingEditToolbarCapsule(visible: Boolean, horizontalStyle: Boolean, materialEffect: Boolean, color: Color, shadowElevation: Dp, backgroundModifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Shared between the measure policy, which writes items and itemBounds while placing, and the
    // pointer handler, which reads them on each release.
    val toolbarState = remember { FloatingEditToolbarState() }
    val scope = rememberCoroutineScope()
    val isDark = COUITheme.colorScheme.isDark
    val cornerRadius = FloatingEditToolbarDefaults.cornerRadius
    // This plain rounded shape is used only for the drop shadow.
    val shape = remember { RoundedCornerShape(cornerRadius) }
    val materialBackdrop = if (materialEffect) LocalMaterialBackdrop.current else null
    // The fill turns transparent when a material backdrop is present, so the backdrop effect
    // supplies the surface instead.
    val background = if (materialBackdrop != null) Color.Transparent else color
    val backdropModifier = if (materialBackdrop != null) {
        val backdropSpec = FloatingEditToolbarDefaults.backdropSpec(isDark)
        val backdropShape = remember { SquircleShape(cornerRadius, COUIRoundCorner.unspecifiedWeight) }
        remember(materialBackdrop, backdropSpec) { materialBackdrop.materialBackdrop(backdropSpec, backdropShape) }
    } else {
        Modifier
    }
    // The shadow-edge and spotlight shaders are created only when the material effect is on and
    // runtime shaders are supported. When this is null, the edge drawing and the press spotlight
    // are both skipped.
    val materialShaders = remember(materialEffect) { if (materialEffect && isRuntimeShaderSupported()) RuntimeShader(ShadowEdgeShader.source) to RuntimeShader(SpotLightShader.source) else null }
    // A second ShadowEdgeShader instance, re-created whenever the pair changes. It is null exactly
    // when the pair is null.
    val edgeShader = remember(materialShaders) { materialShaders?.let { RuntimeShader(ShadowEdgeShader.source) } }
    val spotLightState = remember { SpotLightState() }
    val strokeEffectParams = if (isDark) FloatingNavigationBarStrokeDark else FloatingNavigationBarStrokeLight
    val spotLightType = SpotLightType.OpaqueMedium2
    val squircleEnabled = isSquircleEnabled()
    // Keyed only on horizontalStyle; toolbarState and the defaults it reads are stable for the
    // capsule's lifetime.
    val measurePolicy = remember(horizontalStyle) {
        MeasurePolicy { measurables, constraints ->
            val items = measurables.drop(1)
            // A lone item gets the fixed single-item width for its style. Otherwise the per-style
            // maximum item width is passed as the cap.
            val itemWidthDp = if (items.size == 1 && horizontalStyle) FloatingEditToolbarDefaults.singleItemWidthHorizontal else if (items.size == 1) FloatingEditToolbarDefaults.singleItemWidthVertical else if (horizontalStyle) FloatingEditToolbarDefaults.itemMaxWidthHorizontal else FloatingEditToolbarDefaults.itemMaxWidthVertical
            // This shared helper turns the item count, available width, item width, inner padding
            // and spacing into the capsule width, the common item width and each item's start
            // offset.
            val itemLayout = floatingNavigationBarLayout(items.size, constraints.maxWidth, itemWidthDp.roundToPx(), (if (horizontalStyle) FloatingEditToolbarDefaults.innerPaddingHorizontal else FloatingEditToolbarDefaults.innerPaddingVertical).roundToPx(), FloatingEditToolbarDefaults.itemSpacing.roundToPx())
            val containerHeight = (if (horizontalStyle) FloatingEditToolbarDefaults.heightMediumLarge else FloatingEditToolbarDefaults.heightCompact).roundToPx()
            // Item height is clamped so an item never exceeds the capsule height.
            val itemHeight = min((if (horizontalStyle) FloatingEditToolbarDefaults.itemHeightHorizontal else FloatingEditToolbarDefaults.itemHeightVertical).roundToPx(), containerHeight)
            // The background is measured to exactly the capsule's size, with the width floored at
            // zero.
            val background = measurables[0].measure(Constraints.fixed(width = max(itemLayout.width, 0), height = containerHeight))
            // Children that are not FloatingEditToolbarItem have no handle and map to null. They
            // still take a slot but can never be clicked.
            val handles = items.map { measurable -> measurable.layoutId as? FloatingEditToolbarItemHandle }
            // The list is only replaced when it differs, so an equal list keeps its existing
            // instance.
            if (toolbarState.items != handles) toolbarState.items = handles
            // Every item is forced to the same fixed size.
            val itemPlaceables = items.map { measurable -> measurable.measure(Constraints.fixed(itemLayout.itemWidth, itemHeight)) }
            val isRtl = layoutDirection == LayoutDirection.Rtl
            layout(itemLayout.width, containerHeight) {
                background.place(0, 0)
                val itemTop = (containerHeight - itemHeight) / 2
                val hitRects = ArrayList<Rect>(itemPlaceables.size)
                itemPlaceables.forEachIndexed { index, placeable ->
                    val startX = itemLayout.itemStart(index)
                    placeable.placeRelative(startX, itemTop)
                    // Hit bounds are kept in absolute coordinates, so mirror them for RTL
                    val hitStart = if (isRtl) itemLayout.width - startX - itemLayout.itemWidth else startX
                    hitRects += Rect(hitStart.toFloat(), itemTop.toFloat(), (hitStart + itemLayout.itemWidth).toFloat(), (itemTop + itemHeight).toFloat())
                }
                // Written during placement, so the bounds always match the most recent layout the
                // user is touching.
                toolbarState.itemBounds = hitRects
            }
        }
    }
    // Pointer handling exists only while visible. When hidden, the capsule's semantics are cleared
    // so it is neither tapped nor announced, and touch feedback is also turned off.
    Layout(content = {
        Box(modifier = Modifier.squircleSurface(background, cornerRadius, COUIRoundCorner.unspecifiedWeight).then(backdropModifier).then(backgroundModifier).then(if (materialShaders != null && edgeShader != null) Modifier.drawWithCache {
            // The corner radius is clamped to half the shorter side. For example, a 40px corner on
            // a 56px-tall capsule becomes 28px.
            val radius = min(cornerRadius.toPx(), min(size.width, size.height) / 2f)
            configureFloatingNavigationBarEdge(materialShaders.first, size.width, size.height, radius, strokeEffectParams)
            configureFloatingNavigationBarEdge(edgeShader, size.width, size.height, radius, strokeEffectParams)
            // The shared geometry uniform is computed once per cache pass and fed to both edge
            // shaders.
            val commonArray = ShadowEdgeShader.commonArray(size.width, size.height, radius, floatingToolbarCornerWeight(radius, size.width, size.height, squircleEnabled))
            materialShaders.first.setFloatUniform("u_commonArray", commonArray)
            edgeShader.setFloatUniform("u_commonArray", commonArray)
            splitFrameworkStroke(materialShaders.first, edgeShader)
            val shadowBrush = materialShaders.first.asBrush()
            val edgeBrush = edgeShader.asBrush()
            onDrawWithContent {
                // Progress is read at draw time, so spotlight animation frames redraw without
                // rebuilding the cache.
                val intensity = spotLightState.progress.value
                // The spotlight is drawn only while its progress is above zero, with radius and
                // intensity both scaled by that progress.
                if (intensity > 0f) { val pos = spotLightState.position.value; SpotLightShader.setUniforms(materialShaders.second, pos.x, pos.y, SpotLightShader.radius(intensity, spotLightState.extinguishing), spotLightType.endIntensity(isDark) * intensity); drawRect(materialShaders.second.asBrush(), blendMode = spotLightType.blendMode(isDark)) }
                // The shadow and blended edge layers draw before the content.
                drawRect(brush = shadowBrush); drawRect(brush = edgeBrush, blendMode = frameworkEdgeBlendMode); drawContent()
            }
        } else Modifier))
        CompositionLocalProvider(LocalFloatingEditToolbarHorizontalStyle provides horizontalStyle) { content() }
    }, modifier = Modifier.couiTouchMotion(null, visible && toolbarState.touchFeedbackEnabled).then(if (shadowElevation > 0.dp) Modifier.dropShadow(shape, floatingNavigationBarShadow(shadowElevation)) else Modifier).then(if (visible) Modifier.pointerInput(toolbarState, materialShaders != null) {
        // Fixed for this handler; the pointerInput restarts if shader support changes.
        val spot = materialShaders != null
        awaitEachGesture {
            val down = awaitFirstDown()
            // Glow and extinguish run in the composition scope, so they continue past the end of
            // the gesture block.
            if (spot) scope.launch { spotLightState.glow(down.position) }
            // Returns null when the gesture is cancelled, for instance when the pointer is
            // consumed or leaves the bounds. The spotlight is still extinguished in that case, but
            // no click fires.
            val up = waitForUpOrCancellation()
            if (spot) scope.launch { spotLightState.extinguish() }
            if (up != null) {
                // Hit-test against the item bounds recorded during placement
                val index = toolbarState.itemBounds.indexOfFirst { it.contains(up.position) }
                val handle = toolbarState.items.getOrNull(index)
                // Disabled items ignore taps, and the event is consumed only when a click actually
                // fires.
                if (handle != null && handle.enabled) {
                    up.consume()
                    handle.onClick()
                }
            }
        }
    } else Modifier.clearAndSetSemantics { }), measurePolicy = measurePolicy)
}

@Composable
fun FloatingEditToolbarItem(onClick: () -> Unit, icon: ImageVector, label: String, modifier: Modifier = Modifier, enabled: Boolean = true, badge: Int? = null, colors: FloatingEditToolbarColors = FloatingEditToolbarDefaults.itemColors()) {
    val horizontalStyle = LocalFloatingEditToolbarHorizontalStyle.current
    // Serves as the item's layoutId, which is how the capsule's measure policy finds this item's
    // enabled state and click callback.
    val itemHandle = remember { FloatingEditToolbarItemHandle() }
    // The key and semantics lambdas are captured in modifiers, so they go through this to always
    // call the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    // Runs after each committed composition, so the handle read by the capsule's pointer handler
    // reflects applied values, not a discarded composition.
    SideEffect { itemHandle.enabled = enabled; itemHandle.onClick = onClick }
    val contentColor = colors.contentColor(enabled)
    val density = LocalDensity.current
    val labelTextStyle = remember(density, horizontalStyle) {
        if (horizontalStyle) with(density) { TextStyle(fontSize = FloatingEditToolbarDefaults.labelTextSizeHorizontal.toSp(), fontWeight = FontWeight.Medium, lineHeight = (BUTTON_M_LINE_SPACING * FONT_METRICS_HEIGHT_EM).em, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Proportional, LineHeightStyle.Trim.None), textAlign = TextAlign.Start) } else with(density) { TextStyle(fontSize = FloatingEditToolbarDefaults.labelTextSizeVertical.toSp(), fontWeight = FontWeight.Medium, lineHeight = FONT_METRICS_HEIGHT_EM.em, lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Proportional, LineHeightStyle.Trim.None), textAlign = TextAlign.Center) }
    }
    val interactionSource = remember { MutableInteractionSource() }
    // Children are positional: icon, label, then a badge that appears only when a count is given
    // and the item is enabled. The measure block indexes them in this order.
    Layout(content = { Image(icon, null, colorFilter = if (contentColor.isSpecified) ColorFilter.tint(contentColor) else null); Text(label, Modifier.then(if (horizontalStyle) Modifier else Modifier.padding(top = with(density) { (FloatingEditToolbarDefaults.labelTextSizeVertical.toPx() * FONT_PADDING_TOP_EM).toDp() })), color = contentColor, maxLines = if (horizontalStyle) 2 else 1, overflow = TextOverflow.Ellipsis, style = labelTextStyle); if (badge != null && enabled) Badge(count = badge) }, modifier = Modifier.layoutId(itemHandle).then(modifier).focusable(enabled = enabled, interactionSource = interactionSource).onKeyEvent { keyEvent ->
        val activate = keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter || keyEvent.key == Key.Spacebar
        if (enabled && activate && keyEvent.type == KeyEventType.KeyUp) { currentOnClick(); true } else false
    }.semantics(mergeDescendants = true) { role = Role.Button; onClick { if (enabled) currentOnClick(); enabled }; if (!enabled) disabled() }) { measurables, constraints ->
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else FloatingEditToolbarDefaults.itemMaxWidthVertical.roundToPx()
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else FloatingEditToolbarDefaults.itemHeightVertical.roundToPx()
        val iconSize = FloatingEditToolbarDefaults.iconSize.roundToPx()
        val iconPlaceable = measurables[0].measure(Constraints.fixed(iconSize, iconSize))
        val gap = FloatingEditToolbarDefaults.iconLabelSpacingHorizontal.roundToPx()
        // In the horizontal style the label gets the width left beside the icon; for example, 200
        // − 24 − 8 = 168. In the vertical style it spans the whole item so TextAlign.Center
        // centres it.
        val labelPlaceable: Placeable = if (horizontalStyle) measurables[1].measure(Constraints(maxWidth = max(0, width - iconSize - gap))) else measurables[1].measure(Constraints(minWidth = width, maxWidth = width))
        // The badge sizes itself freely.
        val badgePlaceable = measurables.getOrNull(2)?.measure(Constraints())
        layout(width, height) {
            val iconX: Int
            val iconY: Int
            if (horizontalStyle) {
                val total = iconSize + gap + labelPlaceable.width
                // Icon, gap and label are centred as one group. For example, width 200, icon 24,
                // gap 8 and label 100 give total 132, iconX 34 and the label at 66.
                iconX = (width - total) / 2
                iconY = (height - iconSize) / 2
                labelPlaceable.placeRelative(iconX + iconSize + gap, (height - labelPlaceable.height) / 2)
            } else {
                iconX = (width - iconSize) / 2
                // In the vertical style the icon sits a fixed distance from the top, with the
                // label placed below it after a fixed spacing.
                iconY = FloatingEditToolbarDefaults.iconTopPadding.roundToPx()
                labelPlaceable.placeRelative(0, iconY + iconSize + FloatingEditToolbarDefaults.labelTopSpacing.roundToPx())
            }
            iconPlaceable.placeRelative(iconX, iconY)
            if (badgePlaceable != null) {
                // badgePlaceable exists only when badge is non-null, so the fallback only
                // satisfies the type. A count of zero or less places a dot inside the icon's
                // top-end corner.
                val badgeCount = badge ?: 0
                val iconEnd = iconX + iconSize
                // A dot badge sits inside the icon corner; a numbered badge overflows by its digit count
                if (badgeCount <= 0) badgePlaceable.placeRelative(iconEnd - badgePlaceable.width, iconY) else {
                    // For example, 5 takes the one-digit overflow, 42 the two-digit one, and 100
                    // or more the three-digit one.
                    val badgeOverflow = when {
                        badgeCount < 10 -> FloatingNavigationBarDefaults.badgeEndOverflowOneDigit
                        badgeCount < 100 -> FloatingNavigationBarDefaults.badgeEndOverflowTwoDigits
                        else -> FloatingNavigationBarDefaults.badgeEndOverflowThreeDigits
                    }.roundToPx()
                    // The numbered badge's end edge extends past the icon end by that overflow,
                    // and the badge is raised above the icon top by the fixed top overflow.
                    badgePlaceable.placeRelative(iconEnd + badgeOverflow - badgePlaceable.width, iconY - FloatingNavigationBarDefaults.badgeTopOverflow.roundToPx())
                }
            }
        }
    }
}
