package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import kotlinx.coroutines.coroutineScope
import org.jetbrains.compose.resources.painterResource

internal val TopMenuMoveEaseEasing: CubicBezierEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
internal val TopMenuStandardEasing: CubicBezierEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * Critically damped step response 1 − e^(−ωt)(ωt + 1), divided by its value at t = 1 so the curve
 * runs exactly from 0 to 1. With ω = 2.5π ≈ 7.85 the raw end value is about 0.9966, so the
 * division lifts the tail by roughly 0.3%.
 */
private val TopMenuExpandEasing: Easing = object : Easing {
    private val omega = (Math.PI * 2.5).toFloat()
    private val end = 1f - kotlin.math.exp(-omega) * (omega + 1f)

    override fun transform(fraction: Float): Float =
        (1f - kotlin.math.exp(-omega * fraction) * (omega * fraction + 1f)) / end
}

/**
 * Capsule roles: NONE for groups not holding the shown item, SINGLE when the shown item has one
 * option, GROUP when it has several. PANEL_ID lies outside the capsule ids 0–2 so the measure
 * policy can tell the panel apart.
 */
private const val SOURCE_NONE = 0
private const val SOURCE_SINGLE = 1
private const val SOURCE_GROUP = 2
private const val PANEL_ID = 3

@Composable
fun CameraTopMenu(
    onItemClick: (key: String) -> Unit,
    onOptionSelected: (key: String, id: String, index: Int) -> Unit,
    modifier: Modifier = Modifier,
    startItems: List<CameraTopMenuItem> = emptyList(),
    middleItems: List<CameraTopMenuItem> = emptyList(),
    endItems: List<CameraTopMenuItem> = emptyList(),
    expandedItemKey: String? = null,
    materialBlur: MaterialBlurProvider? = null,
    colors: CameraTopMenuColors = CameraTopMenuDefaults.cameraTopMenuColors(),
) {
    val density = LocalDensity.current
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            radius = with(density) { CameraTopMenuDefaults.blurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // The list index is the group number. It is used as the capsule's layoutId, as its geometry
    // slot and in comparisons with displayed.group.
    val groups = listOf(startItems, middleItems, endItems)
    val geometry = remember { TopMenuGeometry() }
    val expandProgress = remember { Animatable(0f) }
    val contentAlpha = remember { Animatable(0f) }
    val iconProgress = remember { Animatable(0f) }
    var displayedKey by remember { mutableStateOf<String?>(null) }
    var collapsingState by remember { mutableStateOf(false) }
    // Items without options never open a panel. The panel stays composed while displayedKey is
    // set, and that is what lets the collapse animate.
    val displayed = locateTopMenuItem(displayedKey, groups)?.takeIf { it.item.options.isNotEmpty() }
    val displayedSingle = displayed != null && displayed.item.options.size == 1
    val capsuleShape = remember { RoundedCornerShape(CameraTopMenuDefaults.cornerRadius) }

    // Runs again on each change of expandedItemKey. A new key cancels an expand or collapse that
    // is still running.
    LaunchedEffect(expandedItemKey) {
        val target = locateTopMenuItem(expandedItemKey, groups)?.takeIf { it.item.options.isNotEmpty() }
        if (target != null) {
            // Reset the animations only when switching to a different item.
            if (displayedKey != target.item.key) {
                expandProgress.snapTo(0f)
                contentAlpha.snapTo(0f)
                iconProgress.snapTo(0f)
            }
        } else {
            if (displayedKey != null) {
                val item = locateTopMenuItem(displayedKey, groups)?.item
                val idle = item?.options?.size == 1
                // collapsingState holds the panel icon fully opaque during the collapse.
                // displayedKey is cleared only after the collapse finishes, so the panel stays on
                // screen until then.
                collapsingState = true
                coroutineScope { collapseTopMenuItem(idle, expandProgress, contentAlpha, iconProgress) }
                displayedKey = null
                collapsingState = false
            }
            return@LaunchedEffect
        }
        // Set after the snaps so a newly shown panel is first drawn at zero progress.
        displayedKey = target.item.key
        collapsingState = false
        // A single-option item uses the idle variant of expand and collapse.
        val idle = target.item.options.size == 1
        coroutineScope { expandTopMenuItem(idle, expandProgress, contentAlpha, iconProgress) }
    }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .height(CameraTopMenuDefaults.itemSize),
        content = {
            groups.forEachIndexed { index, group ->
                if (group.isNotEmpty()) {
                    val source = when {
                        displayed?.group != index -> SOURCE_NONE
                        displayedSingle -> SOURCE_SINGLE
                        else -> SOURCE_GROUP
                    }
                    TopMenuCapsule(
                        items = group,
                        onItemClick = onItemClick,
                        sourceMode = source,
                        progress = { expandProgress.value },
                        modifier = Modifier.layoutId(index),
                        blurModifier = materialBlur?.materialBlur(blurSpec, capsuleShape)
                            ?: Modifier.background(colors.containerColor, capsuleShape),
                    )
                }
            }
            displayed?.let { item ->
                TopMenuPanel(
                    item = item,
                    geometry = geometry,
                    progress = { expandProgress.value },
                    contentAlpha = { contentAlpha.value },
                    iconProgress = { iconProgress.value },
                    iconAlpha = {
                        // A single panel's icon follows the content fade unless the panel is collapsing.
                        when {
                            collapsingState -> 1f
                            displayedSingle -> contentAlpha.value
                            else -> 1f
                        }
                    },
                    onItemClick = onItemClick,
                    onOptionSelected = onOptionSelected,
                    materialBlur = materialBlur,
                    blurSpec = blurSpec,
                    colors = colors,
                    modifier = Modifier.layoutId(PANEL_ID),
                )
            }
        },
        measurePolicy = remember(geometry) {
            MeasurePolicy { measurables, incoming ->
                val horizontalMargin = CameraTopMenuDefaults.horizontalMargin.roundToPx()
                val middleSpacing = CameraTopMenuDefaults.middleSpacing.roundToPx()
                val itemHeight = CameraTopMenuDefaults.itemSize.roundToPx()
                // Minimums are dropped so each capsule takes its natural width while the incoming
                // maximums still apply.
                val unbounded = incoming.copy(minWidth = 0, minHeight = 0)
                val capsules = arrayOfNulls<Placeable>(3)
                measurables
                    .filter { it.layoutId != PANEL_ID }
                    .forEach { measurable -> capsules[measurable.layoutId as Int] = measurable.measure(unbounded) }

                // With unbounded width, the layout width falls back to the summed capsule widths
                // plus both outer margins and one middle spacing.
                val layoutWidth = if (incoming.hasBoundedWidth) {
                    incoming.maxWidth
                } else {
                    capsules.fold(0) { acc, place -> acc + (place?.width ?: 0) } +
                        (horizontalMargin * 2) + middleSpacing
                }
                // The start capsule sits at the left margin and the end capsule is right-aligned
                // at the right margin. The middle capsule sits middleSpacing left of the end one,
                // or is right-aligned when there is no end group. Example: width 400, margin 16,
                // end 80, middle 120 and spacing 8 put the end capsule at 304 and the middle one
                // at 176.
                val endLeft = layoutWidth - horizontalMargin - (capsules[2]?.width ?: 0)
                // Geometry is written before the panel is measured because the panel's width and
                // its layer lambdas read it.
                geometry.capsuleLeft[0] = horizontalMargin
                geometry.capsuleLeft[2] = endLeft
                geometry.capsuleLeft[1] = if (capsules[2] != null) {
                    endLeft - middleSpacing - (capsules[1]?.width ?: 0)
                } else {
                    layoutWidth - horizontalMargin - (capsules[1]?.width ?: 0)
                }
                geometry.capsuleWidth[0] = capsules[0]?.width ?: 0
                geometry.capsuleWidth[1] = capsules[1]?.width ?: 0
                geometry.capsuleWidth[2] = capsules[2]?.width ?: 0
                geometry.margin = horizontalMargin
                geometry.itemSize = itemHeight
                // The panel spans the width between the margins and never goes negative on narrow
                // layouts.
                geometry.panelWidth = (layoutWidth - horizontalMargin * 2).coerceAtLeast(0)

                val panel = measurables.firstOrNull { it.layoutId == PANEL_ID }
                    ?.measure(
                        Constraints(
                            minWidth = geometry.panelWidth,
                            maxWidth = geometry.panelWidth,
                        ),
                    )
                val layoutHeight = itemHeight.coerceIn(incoming.minHeight, incoming.maxHeight)
                layout(layoutWidth, layoutHeight) {
                    for (index in 0 until 3) {
                        capsules[index]?.placeRelative(geometry.capsuleLeft[index], 0)
                    }
                    // The panel is placed last, so it draws over the capsules, and it starts at
                    // the left margin.
                    panel?.placeRelative(horizontalMargin, 0)
                }
            }
        },
    )
}

@Composable
private fun TopMenuCapsule(
    items: List<CameraTopMenuItem>,
    onItemClick: (String) -> Unit,
    sourceMode: Int,
    progress: () -> Float,
    modifier: Modifier,
    blurModifier: Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxHeight()
            .then(blurModifier)
            .border(0.6.dp, TopMenuGlassBorderColor, RoundedCornerShape(CameraTopMenuDefaults.cornerRadius))
            .graphicsLayer {
                val value = progress()
                // For the source capsule fade = 1 − 6·progress, which reaches 0 at progress 1/6.
                // Example: at progress 0.1, fade 0.4 gives alpha 0.4 and scaleX 0.94. Other
                // capsules take fade straight from progress.
                val fade = if (sourceMode == SOURCE_NONE) {
                    value
                } else {
                    (1f - value * 6f).coerceAtLeast(0f)
                }
                alpha = fade
                scaleX = 1f - fade * 0.15f
                // Once a single-option source capsule has faded out, it is also pushed down a full
                // item height.
                val hide = sourceMode == SOURCE_SINGLE && fade <= 0f
                translationY = if (hide) CameraTopMenuDefaults.itemSize.toPx() else 0f
                // Scaling is anchored to the left edge, so the capsule shrinks toward its start.
                transformOrigin = TransformOrigin(0f, 0.5f)
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            items.forEach { option ->
                val isSelected = option.selected
                val scale by animateFloatAsState(
                    targetValue = 1f,
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioNoBouncy,
                        stiffness = Spring.StiffnessMediumLow,
                    ),
                    label = "scale",
                )
                // Selected and unselected options differ only in alpha, animated over 200 ms.
                val alpha by animateFloatAsState(
                    targetValue = if (isSelected) {
                        CameraTopMenuDefaults.SelectedAlphaTarget
                    } else {
                        CameraTopMenuDefaults.SelectedAlpha
                    },
                    animationSpec = tween(200),
                    label = "alpha",
                )

                Image(
                    painter = painterResource(option.iconRes),
                    contentDescription = option.contentDescription,
                    modifier = Modifier
                        .size(CameraTopMenuDefaults.itemSize)
                        .graphicsLayer {
                            this.scaleX = scale
                            this.scaleY = scale
                            this.alpha = alpha
                        }
                        .clip(CircleShape)
                        .clickable(onClick = { onItemClick(option.key) })
                        .padding(9.dp),
                    colorFilter = ColorFilter.tint(CameraTopMenuDefaults.IconColor),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Shared layout results, refilled on each measure pass and read by the panel's layer lambdas.
 * These are plain fields, so writes cause no recomposition. Indices 0–2 are group numbers.
 */
private class TopMenuGeometry {
    val capsuleLeft = IntArray(3)
    val capsuleWidth = IntArray(3)
    var margin = 0
    var itemSize = 0
    var panelWidth = 0
}

@Composable
private fun TopMenuPanel(
    item: TopMenuLocation,
    geometry: TopMenuGeometry,
    progress: () -> Float,
    contentAlpha: () -> Float,
    iconProgress: () -> Float,
    iconAlpha: () -> Float,
    onItemClick: (String) -> Unit,
    onOptionSelected: (String, String, Int) -> Unit,
    materialBlur: MaterialBlurProvider?,
    blurSpec: MaterialBlurSpec,
    colors: CameraTopMenuColors,
    modifier: Modifier,
) {
    val shape = RoundedCornerShape(CameraTopMenuDefaults.cornerRadius)
    val count = item.item.options.size
    val multi = count > 1
    val fullWidth = geometry.panelWidth.toFloat()
    // With several options, the width fraction runs from the source capsule's width up to the full
    // panel width. Example: panel 360, capsule 120 and progress 0.5 give (120 + 240·0.5)/360 ≈
    // 0.67. A single option uses progress as is.
    val targetProgress: () -> Float = if (multi) {
        {
            val source = geometry.capsuleWidth[item.group].toFloat()
            val value = progress()
            (source + (fullWidth - source) * value) / fullWidth
        }
    } else {
        progress
    }

    Box(
        modifier = modifier
            .fillMaxHeight()
            .wrapContentWidth(Alignment.Start)
            .graphicsLayer {
                val widthProgress = targetProgress()
                val capsuleLeftX = geometry.capsuleLeft[item.group]
                val singleSlide = item.group == 0 && item.item.options.size == 1
                scaleX = widthProgress
                transformOrigin = TransformOrigin(0f, 0.5f)
                // Sliding panels move from capsuleLeft px right of their placement back to 0 as
                // the width grows. Other panels stay at the capsule's left.
                translationX = if (multi || singleSlide) {
                    capsuleLeftX * (1f - widthProgress)
                } else {
                    capsuleLeftX.toFloat()
                }
                if (singleSlide) {
                    // A single option in the start group also drops by up to one item height as
                    // contentAlpha rises.
                    translationY = geometry.itemSize * contentAlpha()
                }
            }
            .then(materialBlur?.materialBlur(blurSpec, shape) ?: Modifier.background(colors.containerColor, shape))
            .border(0.6.dp, TopMenuGlassBorderColor, shape)
            .graphicsLayer { alpha = targetProgress() }
            .alpha(if (multi) 1f else contentAlpha()),
    ) {
        val iconSize = CameraTopMenuDefaults.itemSize
        val interaction = remember { MutableInteractionSource() }

        if (multi) {
            val handleSize = with(LocalDensity.current) { iconSize.roundToPx().toFloat() }
            val checkSize = with(LocalDensity.current) { CameraTopMenuDefaults.selectedIconSize.roundToPx().toFloat() }
            // Handle and check cross-fade on iconProgress. Each scales between 0.6 and 1.2 and
            // slides by up to half the spare width (fullWidth minus icon size) on both axes. At
            // iconProgress 0 the check is fully shown at 1.2 and the handle is hidden at 0.6.
            val iconCorrect = iconProgress()
            val iconWrong = 1f - iconCorrect
            val iconFade = iconAlpha().coerceIn(0f, 1f)
            // Both icons start at the horizontal centre of the source capsule. offset gets only x
            // here.
            val origin = with(LocalDensity.current) {
                (geometry.capsuleLeft[item.group] + geometry.capsuleWidth[item.group] * 0.5f).toDp()
            }
            Image(
                painter = painterResource(Res.drawable.ic_eyes_handle),
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .offset(origin)
                    .graphicsLayer {
                        this.alpha = iconCorrect * iconFade
                        val offset = (fullWidth - handleSize) * 0.5f * iconWrong
                        translationX = offset
                        translationY = offset
                        val scale = iconCorrect * 0.6f + 0.6f
                        scaleX = scale
                        scaleY = scale
                    },
                colorFilter = ColorFilter.tint(CameraTopMenuDefaults.IconColor),
                contentScale = ContentScale.Fit,
            )
            Image(
                painter = painterResource(Res.drawable.ic_camera_top_menu_check),
                contentDescription = null,
                modifier = Modifier
                    .size(iconSize)
                    .offset(origin)
                    .graphicsLayer {
                        this.alpha = iconWrong * iconFade
                        val offset = (fullWidth - checkSize) * 0.5f * iconCorrect
                        translationX = offset
                        translationY = offset
                        val scale = iconWrong * 0.6f + 0.6f
                        scaleX = scale
                        scaleY = scale
                    },
                colorFilter = ColorFilter.tint(CameraTopMenuDefaults.IconColor),
                contentScale = ContentScale.Fit,
            )
        }

        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .graphicsLayer {
                    val widthProgress = targetProgress()
                    // The row shifts left by up to one margin and is clipped to
                    // panelWidth·widthProgress, so options are revealed left to right. Example: a
                    // 360 px panel at widthProgress 0.5 shows a 180 px strip.
                    translationX = -geometry.margin * widthProgress
                    val width = geometry.panelWidth
                    clip = true
                    this.shape = GenericShape { _, _ -> addRect(Rect(0f, 0f, width * widthProgress, geometry.itemSize.toFloat())) }
                },
            horizontalArrangement = Arrangement.spacedBy(
                if (multi) CameraTopMenuDefaults.panelIconSpacing else 0.dp,
                if (count == 1) Alignment.CenterHorizontally else Alignment.Start,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With several options every icon is fully opaque. A lone option at index 0 follows
            // contentAlpha.
            item.item.options.forEachIndexed { index, option ->
                val stagger = when {
                    multi -> 1f
                    index == 0 -> contentAlpha()
                    index != count -> 0f
                    else -> ((contentAlpha() - 0.3f) / 0.7f).coerceIn(0f, 1f)
                }
                Image(
                    painter = painterResource(option.iconRes),
                    contentDescription = option.contentDescription,
                    modifier = Modifier
                        .size(iconSize)
                        .then(
                            if (count == 1) {
                                // A lone option squeezes horizontally instead of fading.
                                Modifier.scale(scaleX = stagger, scaleY = 1f)
                            } else {
                                Modifier.graphicsLayer { alpha = stagger }
                            },
                        )
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            onClick = { onOptionSelected(item.item.key, option.id, index) },
                        )
                        .clip(CircleShape)
                        .padding(9.dp),
                    colorFilter = ColorFilter.tint(CameraTopMenuDefaults.IconColor),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
