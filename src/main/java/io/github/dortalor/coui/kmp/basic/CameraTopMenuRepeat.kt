/*
 * Provides two pieces of the camera top menu: a bordered capsule of item icons, and an options
 * panel that opens out of one of those capsules. Both receive their animation values as lambdas
 * and read them inside graphicsLayer blocks, so a new value updates drawing without recomposing
 * the layout. The panel reads capsule positions and widths from TopMenuGeometry, indexed by the
 * item's group. It turns progress into one width fraction that drives its squeeze, slide, clip and
 * alpha together. Taps are reported through onItemClick with an item key, or through
 * onOptionSelected with the item key, the option id and the option index.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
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
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.MaterialBlurBlendMode
import io.github.dortalor.coui.kmp.effect.MaterialBlurProvider
import io.github.dortalor.coui.kmp.effect.MaterialBlurSpec
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import org.jetbrains.compose.resources.painterResource

/**
 * Row of circular, clickable item icons in a glass capsule. The capsule's fade, horizontal squeeze
 * and possible drop are all derived from progress according to sourceMode, and a tap reports the
 * item's key through onItemClick.
 */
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
            .border(0.6.dp, TopMenuGlassBorderColor, RoundedCornerShape(CameraTopMenuDefaults.CornerRadius))
            .graphicsLayer {
                // The lambda is called inside the layer block, so when progress is backed by state
                // a change only updates this layer and does not recompose the capsule.
                val value = progress()
                // For the source capsule fade = 1 − 6·progress, which reaches 0 at progress 1/6.
                // Example: at progress 0.1, fade 0.4 gives alpha 0.4 and scaleX 0.94. Other
                // capsules take fade straight from progress.
                val fade = if (sourceMode == SOURCE_NONE) {
                    // With SOURCE_NONE the capsule follows progress directly. Example: at progress
                    // 0.5, alpha is 0.5 and scaleX is 1 − 0.5·0.15 = 0.925.
                    value
                } else {
                    (1f - value * 6f).coerceAtLeast(0f)
                }
                alpha = fade
                // scaleX moves against alpha: it is 1 when the capsule is invisible and 0.85 when
                // it is fully opaque.
                scaleX = 1f - fade * 0.15f
                // Once a single-option source capsule has faded out, it is also pushed down a full
                // item height.
                val hide = sourceMode == SOURCE_SINGLE && fade <= 0f
                // ItemSize is a Dp, so it is converted with the density the layer scope provides.
                translationY = if (hide) CameraTopMenuDefaults.ItemSize.toPx() else 0f
                // Scaling is anchored to the left edge, so the capsule shrinks toward its start.
                transformOrigin = TransformOrigin(0f, 0.5f)
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // With zero spacing the icons sit edge to edge. Each is laid out at ItemSize, and the
        // layer scaling does not change layout, so the row is item count × ItemSize wide.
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

                // The modifier order gives the icon its size, then the animated layer, then a
                // circular clip so the click indication is round, then 9 dp of padding that insets
                // the glyph inside the ItemSize circle.
                Image(
                    painter = painterResource(option.iconRes),
                    contentDescription = option.contentDescription,
                    modifier = Modifier
                        .size(CameraTopMenuDefaults.ItemSize)
                        .graphicsLayer {
                            // These are the animated values read in the layer block, so each
                            // animation frame only updates the layer.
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
 * Options panel for one menu item that grows out of the capsule of its group. Its width fraction
 * comes from progress, and its contents fade with contentAlpha. With several options, an icon pair
 * also cross-fades on iconProgress and iconAlpha. The glass comes from materialBlur when one is
 * given; otherwise the panel gets a plain containerColor background.
 */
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
    val shape = RoundedCornerShape(CameraTopMenuDefaults.CornerRadius)
    val count = item.item.options.size
    // multi decides most of the panel's behaviour. Several options get the width interpolation,
    // the icon pair, spacing between options and full opacity. A single option is centred,
    // squeezed and faded through contentAlpha.
    val multi = count > 1
    val fullWidth = geometry.panelWidth.toFloat()
    // With several options, the width fraction runs from the source capsule's width up to the full
    // panel width. Example: panel 360, capsule 120 and progress 0.5 give (120 + 240·0.5)/360 ≈
    // 0.67. A single option uses progress as is.
    val targetProgress: () -> Float = if (multi) {
        {
            // Width of this item's group capsule in pixels. It is read inside the lambda, so each
            // call uses the geometry as it is at that moment.
            val source = geometry.capsuleWidth[item.group].toFloat()
            val value = progress()
            (source + (fullWidth - source) * value) / fullWidth
        }
    } else {
        // For a single option, progress itself is the width fraction: at 0.3 the panel is drawn at
        // 30% of its width.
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
                // The panel is squeezed horizontally by widthProgress from its left edge rather
                // than being measured again, so its layout size stays panelWidth.
                scaleX = widthProgress
                transformOrigin = TransformOrigin(0f, 0.5f)
                // Sliding panels move from capsuleLeft px right of their placement back to 0 as
                // the width grows. Other panels stay at the capsule's left.
                translationX = if (multi || singleSlide) {
                    // Example: with capsuleLeft at 100 px and widthProgress 0.25, translationX is
                    // 75 px, and it reaches 0 once widthProgress is 1.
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
        val iconSize = CameraTopMenuDefaults.ItemSize
        // One interaction source is shared by every option's clickable. With indication null, no
        // press effect is drawn for them.
        val interaction = remember { MutableInteractionSource() }

        if (multi) {
            // Icon sizes rounded to whole pixels. Each is subtracted from fullWidth to find how
            // far its icon slides.
            val handleSize = with(LocalDensity.current) { iconSize.roundToPx().toFloat() }
            val checkSize = with(LocalDensity.current) { CameraTopMenuDefaults.selectedIconSize.roundToPx().toFloat() }
            // Handle and check cross-fade on iconProgress. Each scales between 0.6 and 1.2 and
            // slides by up to half the spare width (fullWidth minus icon size) on both axes. At
            // iconProgress 0 the check is fully shown at 1.2 and the handle is hidden at 0.6.
            val iconCorrect = iconProgress()
            // iconCorrect and iconWrong always sum to 1, so whatever one icon gains in alpha and
            // scale, the other loses.
            val iconWrong = 1f - iconCorrect
            // iconAlpha is clamped to 0..1 before it scales both icons' alpha, so an overshooting
            // value cannot push alpha out of range.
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
                        // Example: fullWidth 360 and handleSize 72 at iconProgress 0.5 give an
                        // offset of 288·0.5·0.5 = 72 px on each axis and a scale of 0.9. At
                        // iconProgress 1 the offset is 0 and the scale is 1.2.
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
                        // The check mirrors the handle but uses checkSize for its spare width. At
                        // iconProgress 1 it sits at (fullWidth − checkSize)/2 on both axes, at
                        // scale 0.6 and with alpha 0.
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

        // Options row, clipped inside its own layer so that its visible part grows with the
        // panel's width fraction.
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .graphicsLayer {
                    val widthProgress = targetProgress()
                    // The row shifts left by up to one margin and is clipped to
                    // panelWidth·widthProgress, so options are revealed left to right. Example: a
                    // 360 px panel at widthProgress 0.5 shows a 180 px strip.
                    translationX = -geometry.margin * widthProgress
                    // The width is copied into a plain value for the shape lambda, and a new clip
                    // rectangle is built each time this layer block runs.
                    val width = geometry.panelWidth
                    clip = true
                    // The clip is one itemSize tall from the row's top, so anything drawn outside
                    // that band is cut off.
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
                // Each option is a circular, ripple-free click target. It reports the item key,
                // the option id and its index through onOptionSelected.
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

