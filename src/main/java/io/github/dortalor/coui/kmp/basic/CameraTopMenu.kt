/*
 * Draws a camera top bar of up to three icon capsules (start, middle, end) and opens a panel of
 * options from whichever item expandedItemKey names. A LaunchedEffect turns each change of that
 * key into three Animatables (morph progress, content alpha, icon progress), and displayedKey
 * stays on the old item until a collapse ends, so the panel stays composed while it closes. The
 * custom measure policy places the capsules and records their positions in a shared
 * TopMenuGeometry, which the panel's layout lambdas read to grow its window out of the source
 * capsule. Items with one option row use a fixed-radius shape, a tween and TopMenuSingleContent;
 * items with several rows grow a bordered panel with a spring while their capsule shrinks.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Decelerating curve used for the icon's move between its capsule place and its panel place.
 */
internal val TopMenuMoveEaseEasing: CubicBezierEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/**
 * Symmetric ease-in-out used for the content fades and the option color change.
 */
internal val TopMenuStandardEasing: CubicBezierEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/**
 * Easing for the single-item morph: 1 − e^(−ωt)(1 + ωt) rises from 0 without overshoot, and
 * dividing by its value at t = 1 (end, about 0.99656) makes it finish exactly at 1. With ω = 2.5π
 * ≈ 7.854, t = 0.5 gives about 0.906, so most of the motion happens in the first half.
 */
private val TopMenuExpandEasing: Easing = object : Easing {
    private val omega = (Math.PI * 2.5).toFloat()
    private val end = 1f - kotlin.math.exp(-omega) * (omega + 1f)

    override fun transform(fraction: Float): Float =
        (1f - kotlin.math.exp(-omega * fraction) * (omega * fraction + 1f)) / end
}

/**
 * Capsule modes passed to TopMenuCapsule, which matches them as the literals 1 and 2: NONE draws
 * the capsule normally, SINGLE hides it and GROUP shrinks it with the morph.
 */
private const val SOURCE_NONE = 0

private const val SOURCE_SINGLE = 1

private const val SOURCE_GROUP = 2

/**
 * Layout id of the panel; it must differ from the group indices 0 to 2, which the capsules use as
 * layout ids and the measure policy uses as array indexes.
 */
private const val PANEL_ID = 3

/**
 * Callers own the open state: an icon tap only reports its key through onItemClick, and the menu
 * opens or closes only when expandedItemKey changes; option taps report the item key, row key and
 * option index.
 */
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
    // Rebuilt only when density or colors change, since the blur radius is converted to pixels
    // here.
    val blurSpec = remember(density, colors) {
        MaterialBlurSpec(
            blurRadiusPx = with(density) { CameraTopMenuDefaults.BlurRadius.toPx() },
            mixColor = colors.blurMixColor,
            blendColor = colors.blurBlendColor,
            blendMode = MaterialBlurBlendMode.GlowOverlay,
        )
    }
    // Position in this list is the group index used for layout ids, source modes and the geometry
    // arrays.
    val groups = listOf(startItems, middleItems, endItems)
    // Written by the measure policy and read by the panel's layout lambdas, so measurement must
    // fill it before the panel is measured.
    val geometry = remember { TopMenuGeometry() }
    val expandProgress = remember { Animatable(0f) }
    val contentAlpha = remember { Animatable(0f) }
    val iconProgress = remember { Animatable(0f) }
    // Item whose panel is composed; it follows expandedItemKey on expand but is cleared only after
    // the collapse animation ends.
    var displayedKey by remember { mutableStateOf<String?>(null) }
    // True while a collapse is running; panelAlpha reads it to fade group panels.
    var collapsingState by remember { mutableStateOf(false) }
    // Items without options never get a panel, and an unknown key also gives null.
    val displayed = locateTopMenuItem(displayedKey, groups)?.takeIf { it.item.options.isNotEmpty() }
    // One option row selects the single mode: tween morph, hidden source capsule, no border and no
    // inner shadow.
    val displayedSingle = displayed != null && displayed.item.options.size == 1
    val capsuleShape = remember { RoundedCornerShape(CameraTopMenuDefaults.CornerRadius) }

    LaunchedEffect(expandedItemKey) {
        val target = locateTopMenuItem(expandedItemKey, groups)?.takeIf { it.item.options.isNotEmpty() }
        if (target != null) {
            // Reset the animations only when switching to a different item.
            if (displayedKey != target.item.key) {
                // Reopening the same item, such as a key that goes to null and back mid-collapse,
                // keeps the current values so the panel reverses from where it is.
                expandProgress.snapTo(0f)
                contentAlpha.snapTo(0f)
                iconProgress.snapTo(0f)
            }
        } else {
            if (displayedKey != null) {
                // Looked up again to pick the spec the panel opened with; if the item has left the
                // groups, idle is false and the spring is used.
                val item = locateTopMenuItem(displayedKey, groups)?.item
                val idle = item?.options?.size == 1
                collapsingState = true
                // coroutineScope suspends until the three animations end. If expandedItemKey
                // changes first, the effect is cancelled here, the next two lines never run, and
                // the new run clears collapsingState itself.
                coroutineScope { collapseTopMenuItem(idle, expandProgress, contentAlpha, iconProgress) }
                displayedKey = null
                collapsingState = false
            }
            return@LaunchedEffect
        }
        displayedKey = target.item.key
        // Also clears a flag left set by a collapse that this new key cancelled.
        collapsingState = false
        val idle = target.item.options.size == 1
        // Suspends until the morph, fade and icon animations all finish; expandTopMenuItem itself
        // only launches them.
        coroutineScope { expandTopMenuItem(idle, expandProgress, contentAlpha, iconProgress) }
    }

    Layout(
        modifier = modifier
            .fillMaxWidth()
            .height(CameraTopMenuDefaults.ItemSize),
        content = {
            groups.forEachIndexed { index, group ->
                if (group.isNotEmpty()) {
                    // Example: with a single-option item of the middle group displayed, the middle
                    // capsule gets SOURCE_SINGLE while start and end get SOURCE_NONE.
                    val source = when {
                        displayed?.group != index -> SOURCE_NONE
                        displayedSingle -> SOURCE_SINGLE
                        else -> SOURCE_GROUP
                    }
                    // Progress is passed as a lambda so animation frames reach the capsule's
                    // graphicsLayer without recomposing it.
                    TopMenuCapsule(
                        items = group,
                        onItemClick = onItemClick,
                        sourceMode = source,
                        progress = { expandProgress.value },
                        modifier = Modifier.layoutId(index),
                        backgroundModifier = materialBlur?.materialBlur(blurSpec, capsuleShape)
                            ?: Modifier.background(colors.containerColor, capsuleShape),
                    )
                }
            }
            displayed?.let { item ->
                TopMenuPanel(
                    location = item,
                    geometry = geometry,
                    progress = { expandProgress.value },
                    contentAlpha = { contentAlpha.value },
                    iconProgress = { iconProgress.value },
                    panelAlpha = {
                        // A group panel fades with its content while collapsing; otherwise it
                        // stays opaque and its content fades on its own.
                        if (collapsingState && !displayedSingle) contentAlpha.value else 1f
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
            // Capsules are measured and positioned first, the geometry is recorded, then the panel
            // is measured; reordering these steps would hand the panel stale capsule positions.
            MeasurePolicy { measurables, incoming ->
                val horizontalMargin = CameraTopMenuDefaults.HorizontalMargin.roundToPx()
                val middleSpacing = CameraTopMenuDefaults.MiddleSpacing.roundToPx()
                val itemHeight = CameraTopMenuDefaults.ItemSize.roundToPx()
                // Dropping the minimums lets each capsule size to its content instead of being
                // stretched by the incoming width.
                val unbounded = incoming.copy(minWidth = 0, minHeight = 0)
                val capsules = arrayOfNulls<Placeable>(3)
                // Each capsule goes into the slot named by its layout id, so a missing group
                // leaves a null slot that counts as zero width below.
                measurables
                    .filter { it.layoutId != PANEL_ID }
                    .forEach { measurable -> capsules[measurable.layoutId as Int] = measurable.measure(unbounded) }

                // Unbounded width falls back to the capsules' total plus both margins and one
                // middle gap.
                val layoutWidth = if (incoming.hasBoundedWidth) {
                    incoming.maxWidth
                } else {
                    capsules.fold(0) { acc, place -> acc + (place?.width ?: 0) } +
                        (horizontalMargin * 2) + middleSpacing
                }
                // The end capsule is right-aligned. Example: width 400, margin 16 and a 96-wide
                // end capsule give endLeft 288; a 48-wide middle capsule with spacing 8 then sits
                // at 232. Without an end capsule the middle one is right-aligned instead.
                val endLeft = layoutWidth - horizontalMargin - (capsules[2]?.width ?: 0)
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
                // The panel spans the width between the margins and never goes below zero on a
                // narrow layout.
                geometry.panelWidth = (layoutWidth - horizontalMargin * 2).coerceAtLeast(0)

                // Fixed width but unbounded height, so the panel's own layout decides how tall it
                // is.
                val panel = measurables.firstOrNull { it.layoutId == PANEL_ID }
                    ?.measure(
                        Constraints(
                            minWidth = geometry.panelWidth,
                            maxWidth = geometry.panelWidth,
                        ),
                    )
                // The menu stays one item tall; a taller open panel extends below its bounds.
                val layoutHeight = itemHeight.coerceIn(incoming.minHeight, incoming.maxHeight)
                layout(layoutWidth, layoutHeight) {
                    for (index in 0 until 3) {
                        capsules[index]?.placeRelative(geometry.capsuleLeft[index], 0)
                    }
                    // The panel starts at the left margin, which is why panel coordinates subtract
                    // geometry.margin.
                    panel?.placeRelative(horizontalMargin, 0)
                }
            }
        },
    )
}

private fun displayedKeyOf(displayedKey: MutableState<String>): String = displayedKey.value

private fun setDisplayedKey(displayedKey: MutableState<String>, s: String) {
    displayedKey.value = s
}

private fun setCollapsing(collapsing: MutableState<Boolean>, z: Boolean) {
    collapsing.value = z
}

private fun isCollapsing(collapsing: MutableState<Boolean>): Boolean = collapsing.value

private fun contentAlphaOf(
    displayedSingle: Boolean,
    contentAlpha: Animatable<Float, *>,
    collapsing: MutableState<Boolean>,
): Float = if (isCollapsing(collapsing) && !displayedSingle) contentAlpha.value else 1f

/**
 * Draws one group's icons in a row of square tappable buttons; sourceMode decides whether the
 * layer is left alone, hidden or scaled about its centre as progress rises.
 */
@Composable
private fun TopMenuCapsule(
    items: List<CameraTopMenuItem>,
    onItemClick: (String) -> Unit,
    sourceMode: Int,
    progress: () -> Float,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
) {
    // backgroundModifier comes after graphicsLayer, so the blur or fill is hidden and scaled
    // together with the icons.
    Row(
        modifier = modifier
            .height(CameraTopMenuDefaults.ItemSize)
            .graphicsLayer {
                // 1：隐藏源胶囊；2：随 progress 缩小。
                // 只改变视觉内容，不改变 Row 的测量与交互区域。
                when (sourceMode) {
                    1 -> alpha = 0f
                    2 -> {
                        // Shrinks from full size at progress 0 to 10% at 1, the reverse of the
                        // group content that grows from 10%.
                        val visualScale = 1f - progress() * 0.9f
                        scaleX = visualScale
                        scaleY = visualScale
                    }
                }
            }
            .then(backgroundModifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        for (item in items) {
            val interactionSource = remember { MutableInteractionSource() }
            // Indication null means a tap draws no press effect.
            Box(
                modifier = Modifier
                    .size(CameraTopMenuDefaults.ItemSize)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        role = Role.Button,
                        onClick = { onItemClick(item.key) },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Unspecified tint keeps the icon's own colors.
                Icon(
                    item.Icon,
                    contentDescription = item.contentDescription,
                    modifier = Modifier.size(CameraTopMenuDefaults.IconSize),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/**
 * Builds the open panel: an outer layout reserves the final size and places a window that geometry
 * computes for the current progress, the window is filled and clipped to the morphing shape, and
 * an inner layout lays the content out at its final size inside it.
 */
@Composable
private fun TopMenuPanel(
    location: TopMenuLocation,
    geometry: TopMenuGeometry,
    progress: () -> Float,
    contentAlpha: () -> Float,
    iconProgress: () -> Float,
    panelAlpha: () -> Float,
    onItemClick: (String) -> Unit,
    onOptionSelected: (String, String, Int) -> Unit,
    materialBlur: MaterialBlurProvider?,
    blurSpec: MaterialBlurSpec,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier,
) {
    val item = location.item
    val isSingle = item.options.size == 1
    // The shape is kept across frames, and its radius lambda reads progress() each time it runs.
    // For groups, progress 0.5 gives a radius halfway between half the item height and
    // PanelCornerRadius.
    val shape = remember(isSingle) {
        TopMenuMorphShape { density ->
            with(density) {
                if (isSingle) {
                    CameraTopMenuDefaults.CornerRadius.toPx()
                } else {
                    // 从胶囊半高过渡到面板圆角
                    val capsuleHalfHeight = CameraTopMenuDefaults.ItemSize.toPx() / 2f
                    val panelCornerRadius = CameraTopMenuDefaults.PanelCornerRadius.toPx()
                    capsuleHalfHeight + (panelCornerRadius - capsuleHalfHeight) * progress()
                }
            }
        }
    }
    // Final height is one item for single items; otherwise it is the vertical padding twice plus
    // one row per option row, rounded once after the Dp sum. Keyed on item because the row count
    // can change.
    val finalHeight: Density.() -> Int = remember(isSingle, item) {
        {
            if (isSingle) {
                CameraTopMenuDefaults.ItemSize.roundToPx()
            } else {
                (
                    CameraTopMenuDefaults.PanelPaddingVertical * 2
                        + CameraTopMenuDefaults.PanelRowHeight * item.options.size
                    ).roundToPx()
            }
        }
    }

    Box(
        modifier = modifier
            .layout { measurable, _ ->
                val window = geometry.window(location.group, progress(), finalHeight())
                val placeable = measurable.measure(Constraints.fixed(window.width, window.height))

                layout(geometry.panelWidth, finalHeight()) {
                    placeable.placeRelative(window.x, window.y)
                }
            }
            .graphicsLayer { alpha = panelAlpha() }
            .then(
                materialBlur?.materialBlur(blurSpec, shape)
                    ?: if (isSingle) {
                        // 收起态无面板：容器背景色实心填充。
                        Modifier.background(colors.containerColor, shape)
                    } else {
                        // Without a blur provider, group panels get the panel fill plus a border,
                        // while single items keep the plain container fill.
                        Modifier
                            .background(colors.panelContainerColor, shape)
                            .border(CameraTopMenuDefaults.PanelBorderWidth, colors.panelBorderColor, shape)
                    },
            )
            .then(
                if (isSingle) {
                    Modifier // 收起态无面板：不衬内阴影。
                } else {
                    // The inner shadow uses the fixed panel radius, not the morphing one.
                    Modifier.cameraInnerShadow(
                        spec = CameraInnerShadows.panel,
                        cornerRadius = CameraTopMenuDefaults.PanelCornerRadius,
                    )
                },
            )
            .clip(shape)
            // Touches inside the panel don't reach what lies under it, but its options take taps.
            .consumeTouchesAfterChildren()
            .layout { measurable, _ ->
                val height = finalHeight()
                // Content is measured at the full panel size but reports only the window's width,
                // so during the morph it is clipped rather than reflowed, anchored at the top
                // start.
                val containerWidthPx = geometry.window(location.group, progress(), height).width

                val placeable = measurable.measure(
                    Constraints.fixed(
                        width = geometry.panelWidth,
                        height = height,
                    ),
                )
                layout(containerWidthPx, height) {
                    placeable.placeRelative(0, 0)
                }
            },
        contentAlignment = Alignment.TopStart, // 保证内容从左上角开始（即选项的起点）
    ) {
        if (isSingle) {
            // Read through a lambda so the latest measured geometry is used. It turns the source
            // icon's left edge into panel coordinates: capsule at 288, margin 16, index 1 and item
            // size 48 give 320.
            val startX = remember(geometry, location) {
                {
                    (geometry.capsuleLeft[location.group] - geometry.margin +
                        location.index * geometry.itemSize).toFloat()
                }
            }

            TopMenuSingleContent(
                item = item,
                iconStartX = startX,
                contentAlpha = contentAlpha,
                iconProgress = iconProgress,
                onItemClick = onItemClick,
                onOptionSelected = onOptionSelected,
                colors = colors,
            )
        } else {
            // Group content fades and scales itself; the panel window supplies only the clip.
            TopMenuGroupContent(
                item = item,
                progress = progress,
                contentAlpha = contentAlpha,
                onOptionSelected = onOptionSelected,
                colors = colors,
            )
        }
    }
}

// Click handlers used by the single-item menu content.
internal fun topMenuSingleContentItemClick(onItemClick: (String) -> Unit, item: CameraTopMenuItem) {
    onItemClick(item.key)
}

internal fun topMenuSingleContentOptionClick(
    onOptionSelected: (String, String, Int) -> Unit,
    item: CameraTopMenuItem,
    row: CameraTopMenuOptionRow,
    index: Int,
) {
    // Reports the item key, the row key and the option's index in that row, the same triple
    // TopMenuGroupContent sends.
    onOptionSelected(item.key, row.key, index)
}

/**
 * Lays option rows out as a grid: an optional fixed-width title, then options of equal width so
 * their columns line up across rows.
 */
@Composable
private fun TopMenuGroupContent(
    item: CameraTopMenuItem,
    progress: () -> Float,
    contentAlpha: () -> Float,
    onOptionSelected: (String, String, Int) -> Unit,
    colors: CameraTopMenuColors,
) {
    // maxOf would throw on an empty list, which the caller rules out by displaying only items with
    // options; coerceAtLeast(1) guards the division when every row is empty.
    val maxOptionCount = item.options.maxOf { it.options.size }.coerceAtLeast(1)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Scaling is applied before the padding, about the centre of the whole panel, and
                // the alpha follows the content fade.
                alpha = contentAlpha()
                // Grows from 10% to full size as the menu opens.
                val scale = 0.1f + 0.9f * progress()
                scaleX = scale
                scaleY = scale
            }
            .padding(
                start = CameraTopMenuDefaults.PanelPaddingStart,
                top = CameraTopMenuDefaults.PanelPaddingVertical,
                end = CameraTopMenuDefaults.PanelPaddingEnd,
                bottom = CameraTopMenuDefaults.PanelPaddingVertical,
            ),
    ) {
        // Example: 300 dp after padding, a 60 dp title and at most four options give 60 dp per
        // option; rows without a title use the same width, so they end short of the right edge.
        val optionItemWidth = ((maxWidth - CameraTopMenuDefaults.TitleWidth) / maxOptionCount)
            .coerceAtLeast(0.dp)
        Column {
            item.options.forEach { row ->
                Row(
                    modifier = Modifier.height(CameraTopMenuDefaults.PanelRowHeight),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    row.title?.let {
                        TopMenuTitle(
                            text = it,
                            textAlign = TextAlign.Start,
                            colors = colors,
                            modifier = Modifier.width(CameraTopMenuDefaults.TitleWidth),
                        )
                    }
                    // A selectedIndex outside the row's range leaves every option unselected.
                    row.options.forEachIndexed { index, text ->
                        TopMenuOption(
                            text = text,
                            selected = index == row.selectedIndex,
                            onClick = {
                                onOptionSelected(item.key, row.key, index)
                            },
                            colors = colors,
                            modifier = Modifier
                                .width(optionItemWidth)
                                .height(CameraTopMenuDefaults.ItemSize),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One-line, medium-weight title that ellipsizes when it doesn't fit its width.
 */
@Composable
internal fun TopMenuTitle(
    text: String,
    textAlign: TextAlign,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier
) {
    val style = rememberTopMenuTextStyle(FontWeight.Medium, textAlign)
    Text(
        text = text,
        modifier = modifier,
        color = colors.titleColor,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = style,
    )
}

@Composable
internal fun TopMenuOption(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    colors: CameraTopMenuColors,
    modifier: Modifier = Modifier
) {
    // The color animates over 300 ms while the weight switches at once.
    val color = animateColorAsState(
        if (selected) colors.selectedOptionColor else colors.optionColor,
        animationSpec = tween(durationMillis = 300, easing = TopMenuStandardEasing),
    )
    val style = rememberTopMenuTextStyle(
        if (selected) FontWeight.SemiBold else FontWeight.Medium,
        TextAlign.Center,
    )
    val source = remember { MutableInteractionSource() }
    // The radio-button role exposes the selected state to accessibility, and indication null draws
    // no press effect.
    Box(
        modifier = modifier.selectable(
            selected = selected,
            interactionSource = source,
            indication = null,
            role = Role.RadioButton,
            onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color.value,
            modifier = Modifier.padding(horizontal = CameraTopMenuDefaults.OptionPaddingHorizontal),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = style,
        )
    }
}

/** 菜单文字样式：字号除以系统字体缩放，使其不随系统字体大小变化。 */
@Composable
private fun rememberTopMenuTextStyle(
    weight: FontWeight,
    textAlign: TextAlign
): TextStyle {
    val density = LocalDensity.current
    // Example: a TextSize of 14 with fontScale 1.3 gives about 10.77 sp, which renders at the size
    // 14 sp has at fontScale 1. Keyed on density so a font-scale change rebuilds it.
    return remember(density, weight, textAlign) {
        TextStyle(
            fontSize = (CameraTopMenuDefaults.TextSize.value / density.fontScale).sp,
            fontWeight = weight,
            textAlign = textAlign,
        )
    }
}

/** 按 key 查找所在的组序号、组内序号与对应项。 */
private fun locateTopMenuItem(key: String?, groups: List<List<CameraTopMenuItem>>): TopMenuLocation? {
    if (key == null) return null
    // Groups are searched in order, so with duplicate keys the first group and the first index
    // within it win.
    groups.forEachIndexed { groupIndex, items ->
        val itemIndex = items.indexOfFirst { it.key == key }
        if (itemIndex >= 0) {
            return TopMenuLocation(groupIndex, itemIndex, items[itemIndex])
        }
    }
    return null
}

/**
 * Opens the panel: the morph runs with [topMenuMorphSpec], the content fades in once the morph is
 * under way and the icon moves to its panel place. Returns when all three have finished.
 */
private fun CoroutineScope.expandTopMenuItem(
    idle: Boolean,
    expandProgress: Animatable<Float, AnimationVector1D>,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    iconProgress: Animatable<Float, AnimationVector1D>,
) {
    // Launches and returns at once; callers wrap it in coroutineScope to wait. Content alpha
    // starts after 100 ms and ends at 350 ms, the icon ends at 380 ms, and the morph ends when its
    // spec does.
    launch { expandProgress.animateTo(1f, topMenuMorphSpec(idle)) }
    launch { contentAlpha.animateTo(1f, tween(durationMillis = 250, delayMillis = 100, easing = TopMenuStandardEasing)) }
    launch { iconProgress.animateTo(1f, tween(durationMillis = 380, easing = TopMenuMoveEaseEasing)) }
}

/** Closes the panel: the reverse of [expandTopMenuItem], with the content fading out first. */
private fun CoroutineScope.collapseTopMenuItem(
    idle: Boolean,
    expandProgress: Animatable<Float, AnimationVector1D>,
    contentAlpha: Animatable<Float, AnimationVector1D>,
    iconProgress: Animatable<Float, AnimationVector1D>,
) {
    // Content is gone after 150 ms, well before the 380 ms icon move ends, while the morph uses
    // the same spec as on opening.
    launch { contentAlpha.animateTo(0f, tween(durationMillis = 150, easing = TopMenuStandardEasing)) }
    launch { iconProgress.animateTo(0f, tween(durationMillis = 380, easing = TopMenuMoveEaseEasing)) }
    launch { expandProgress.animateTo(0f, topMenuMorphSpec(idle)) }
}

/**
 * Single items get a fixed 380 ms tween with the overshoot-free easing above; groups get a spring,
 * which carries over the current velocity when a new animateTo interrupts a running one.
 */
internal fun topMenuMorphSpec(single: Boolean): AnimationSpec<Float> =
    if (single) {
        tween(durationMillis = 380, easing = TopMenuExpandEasing)
    } else {
        spring(
            dampingRatio = 0.8f,
            stiffness = 157.91367f,
            visibilityThreshold = 0.00025f,
        )
    }
