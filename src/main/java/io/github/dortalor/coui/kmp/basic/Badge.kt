/*
 * Draws a notification badge, either a round dot or a pill-shaped capsule holding a label, and
 * scales it in and out as a whole. Both public Badge overloads choose a target width from the
 * count or from the measured text, then pass it through BadgeScaleVisibility, which supplies a
 * scale modifier, into DotBadge or CapsuleBadge. CapsuleBadge animates toward that width, draws
 * its outline with addLegacySquircleRect (a plain fill, or a stroke ring with a fill inside), and
 * crossfades between the label and a three-dot ellipsis. BadgeBox is a separate layout that pins
 * any badge to the top-end corner of its content, shifted by an overhang.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.squircle.addLegacySquircleRect
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/** 计数达到此值时显示省略号。 */
private const val OverflowCount = 1000

/** 宽度展开/收缩动画时长（ms）。 */
private const val WidthAnimDurationMillis = 517

/** 数字计数从消失到出现的动画时长（ms）。 */
private const val CountFadeDurationMillis = 150

/**
 * 数字计数动画缓动：
 * cos(π · (1 + x)) / 2 + 0.5，全区间单调递增，输出范围 [0, 1]。
 */
val CountFadeEasing = Easing { input ->
    (cos(Math.PI * (1f + input)) / 2f + 0.5f).toFloat()
}

/** 宽度展开动画缓动。 */
private val WidthAnimEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)


/**
 * 角标。
 *
 * - [count] 为 [Int] 且 ≤ 0 → 小红点模式。
 * - [count] 为 [Int] 且 > 0 → 胶囊模式，显示数字：
 *   - 数字 ≥ [OverflowCount] → 显示省略号；
 *   - 文本宽度：< 10 → [BadgeDefaults.SmallWidth]；< 100 → [BadgeDefaults.MediumWidth]；< 1000 → [BadgeDefaults.LargeWidth]；
 *     navigation 模式：< 10 → [BadgeDefaults.NaviSmallWidth]；< 100 → SmallWidth；≥ 100 → MediumWidth。
 * - [visible] 控制缩放消失：收缩到 0 后隐藏。
 */
@Composable
public fun Badge(
    modifier: Modifier = Modifier,
    count: Int = 0,
    visible: Boolean = true,
    stroke: Boolean = false,
    colors: BadgeColors = BadgeDefaults.badgeColors(),
    dotDiameter: Dp = BadgeDefaults.DotDiameter,
    height: Dp = BadgeDefaults.Height,
    navigation: Boolean = false,
) {
    // The scale state lives inside BadgeScaleVisibility, so a change of count that swaps the dot
    // for the capsule does not restart the show or hide animation.
    BadgeScaleVisibility(visible) { scaleMod ->
        if (count <= 0) {
            DotBadge(
                stroke = stroke,
                colors = colors,
                dotDiameter = dotDiameter,
                modifier = modifier.then(scaleMod),
            )
        } else {
            // For count = 1000 this is true; the label string is still passed, but the capsule
            // shows the ellipsis in its place.
            val isOverflow = count >= OverflowCount
            // For count = 42 outside navigation mode, the width is MediumWidth or height,
            // whichever is larger; navigation widths ignore height.
            val w: Dp = if (navigation) naviBadgeWidth(count) else badgeWidth(count, height)
            CapsuleBadge(
                label = count.toString(),
                ellipsis = isOverflow,
                targetWidth = w,
                stroke = stroke,
                colors = colors,
                height = height,
                modifier = modifier.then(scaleMod),
            )
        }
    }
}

/**
 * 角标，支持任意文本。
 *
 * - 纯数字文本 → 按数值计算胶囊宽度（规则同 [Int] 重载），数值 ≥ [OverflowCount] 时显示省略号。
 * - 非数字文本 → 先测量其像素宽度，小于 "10" 的宽度 → [BadgeDefaults.SmallWidth]；
 *   小于 "100" 的宽度 → [BadgeDefaults.MediumWidth]；小于 "1000" 的宽度 → [BadgeDefaults.LargeWidth]；超过则显示省略点。
 *   navigation 模式：小于 "10" 的宽度 → [BadgeDefaults.NaviSmallWidth]；小于 "100" 的宽度 → [BadgeDefaults.MediumWidth]；
 *   小于 "1000" 的宽度 → [BadgeDefaults.LargeWidth]；更大则显示省略点。
 * - 空文本 → 显示不含文字的最小胶囊。
 */
@Composable
public fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    stroke: Boolean = false,
    colors: BadgeColors = BadgeDefaults.badgeColors(),
    height: Dp = BadgeDefaults.Height,
    navigation: Boolean = false,
) {
    // Only all-digit strings are parsed, so "+5" or "1,000" count as text, and a digit string too
    // long for Int makes toIntOrNull return null, which sends it to the width buckets.
    val numeric = remember(text) {
        if (text.isNotEmpty() && text.all { it.isDigit() }) {
            text.toIntOrNull()
        } else {
            null
        }
    }

    val density = LocalDensity.current
    // Converting TextSize from dp to sp through the density keeps the rendered size equal to
    // TextSize in dp, whatever the user's font scale.
    val fontSizePx = with(density) { BadgeDefaults.TextSize.toSp() }
    val textStyle = TextStyle(
        fontSize = fontSizePx,
        fontWeight = FontWeight.Medium,
    )
    val measurer = rememberTextMeasurer()

    // 非数字文本按其宽度与 "10"/"100"/"1000" 比较分档；数字或空文本为 -1
    val charBucket = remember(text, numeric, textStyle, measurer) {
        // Numeric and empty text skip measuring. The measurer and style are keys, so a density
        // change measures again.
        if (numeric != null || text.isEmpty()) {
            -1
        } else {
            // The text is compared with "10", "100" and "1000" measured in the same style, so the
            // thresholds follow the font rather than fixed pixels. For example, "ab" narrower than
            // "10" falls in bucket 0.
            val measured = measurer.measure(text = text, style = textStyle)
            val singleCharW = measurer.measure(text = "10", style = textStyle).size.width
            val dualCharW = measurer.measure(text = "100", style = textStyle).size.width
            val tripleCharW = measurer.measure(text = "1000", style = textStyle).size.width
            when {
                measured.size.width < singleCharW -> 0
                measured.size.width < dualCharW -> 1
                // Bucket 3 means the text is at least as wide as "1000" and will be shown as the
                // ellipsis.
                measured.size.width < tripleCharW -> 2
                else -> 3
            }
        }
    }

    // Numeric text reuses the Int rules, but unlike the Int overload, "0" gives a capsule showing
    // "0" at badgeWidth(0) width rather than a dot.
    val targetW: Dp = if (numeric != null) {
        if (navigation) naviBadgeWidth(numeric) else badgeWidth(numeric, height)
    } else if (navigation) {
        when (charBucket) {
            0 -> BadgeDefaults.NaviSmallWidth
            1 -> BadgeDefaults.MediumWidth
            2 -> BadgeDefaults.LargeWidth
            // Overflowing text gets the same MediumWidth that the numeric ellipsis uses.
            3 -> BadgeDefaults.MediumWidth
            else -> BadgeDefaults.NaviSmallWidth
        }
    } else {
        // The maxOf calls keep the capsule at least as wide as it is tall. Bucket -1 here can only
        // be empty text, which gets max(SmallWidth, height).
        when (charBucket) {
            0 -> maxOf(BadgeDefaults.SmallWidth, height)
            1 -> maxOf(BadgeDefaults.MediumWidth, height)
            2 -> maxOf(BadgeDefaults.LargeWidth, height)
            3 -> maxOf(BadgeDefaults.MediumWidth, height)
            else -> badgeWidth(0, height)
        }
    }

    // The ellipsis shows for numbers of 1000 or more, or for text in bucket 3.
    BadgeScaleVisibility(visible) { scaleMod ->
        CapsuleBadge(
            label = text,
            ellipsis = if (numeric != null) numeric >= OverflowCount else charBucket == 3,
            targetWidth = targetW,
            stroke = stroke,
            colors = colors,
            height = height,
            modifier = modifier.then(scaleMod),
        )
    }
}

/**
 * 包裹角标的缩放消失动画。
 */
@Composable
private fun BadgeScaleVisibility(
    visible: Boolean,
    content: @Composable (Modifier) -> Unit,
) {
    // Scale runs between 0 and 1 with the width easing but its own duration.
    val scale = animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = BadgeDefaults.ScaleAnimDurationMillis, easing = WidthAnimEasing),
        label = "badgeScale",
    )
    // Because of derivedStateOf, these flags only trigger recomposition when scale reaches or
    // leaves an endpoint, not on every frame.
    val isIdentity by remember(scale) { derivedStateOf { scale.value == 1f } }
    val isHidden by remember(scale) { derivedStateOf { scale.value == 0f } }
    // Content leaves composition only after the target is hidden and the animation has reached 0.
    // If visible turns true again midway, the badge stays and grows back.
    if (!visible && isHidden) return

    // At full scale no graphics layer is added.
    val scaleMod = if (isIdentity) {
        Modifier
    } else {
        // The lambda reads scale.value in the layer phase, so each frame updates the layer without
        // recomposing the badge.
        val scaleLayer: GraphicsLayerScope.() -> Unit = remember(scale) {
            {
                scaleX = scale.value
                scaleY = scale.value
            }
        }
        Modifier.graphicsLayer(scaleLayer)
    }
    content(scaleMod)
}


/**
 * 层叠角标。
 *
 * [overhang] > 0 时向外扩展 badge 外环，< 0 时 badge 陷入内容内。
 * 默认 [BadgeDefaults.DotOverhang]。
 */
@Composable
public fun BadgeBox(
    badge: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    overhang: Dp = BadgeDefaults.DotOverhang,
    content: @Composable () -> Unit,
) {
    // The policy is rebuilt only when overhang changes.
    val layoutPolicy = remember(overhang) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints,
            ): MeasureResult {
                // With overhang 4dp, pad is 4dp in pixels and negPad is 0. With -3dp, pad is 0 and
                // negPad is 3dp in pixels.
                val overhangPx = overhang.roundToPx()
                val pad = max(overhangPx, 0)
                val negPad = max(-overhangPx, 0)
                // The content is measured with min and max sizes reduced by pad, so content plus
                // pad still fits the incoming constraints.
                val tl = measurables[0].measure(constraints.offset(-pad, -pad))
                // The badge is measured with zero minimums, so it keeps its own size even when
                // this layout is stretched.
                val tr = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0))
                // With 40px content and a 4px pad, the box is 44px, and the extra strip lies above
                // and to the end side of the content.
                val width = constraints.constrainWidth(tl.width + pad)
                val height = constraints.constrainHeight(tl.height + pad)
                return layout(width, height) {
                    // The content sits pad below the top. The badge's top-end corner sits at the
                    // box corner, or negPad inside it, so it overlaps the content.
                    tl.placeRelative(0, pad)
                    tr.placeRelative(width - tr.width - negPad, negPad)
                }
            }
        }
    }

    // Child order matters: the policy takes measurables[0] as content and measurables[1] as the
    // badge, and this lambda always emits exactly those two boxes.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) { content() }
            Box(contentAlignment = Alignment.TopStart) { badge() }
        },
        modifier = modifier,
        measurePolicy = layoutPolicy,
    )
}


/**
 * 小红点。可选描边（stroke=true 时先画描边圆再画内圆）。
 */
@Composable
private fun DotBadge(
    stroke: Boolean,
    colors: BadgeColors,
    dotDiameter: Dp,
    modifier: Modifier = Modifier,
) {
    // The lambda is keyed on stroke and colors only; the diameter reaches it through the size
    // modifier.
    val drawDot: DrawScope.() -> Unit = remember(stroke, colors) {
        {
            // Using minDimension keeps a circle even if constraints force a non-square box.
            val r = size.minDimension / 2f
            if (stroke) {
                // The ring comes from a full circle in the stroke colour with a fill circle drawn
                // over it, smaller by StrokeWidth.
                drawCircle(color = colors.strokeColor, radius = r)
                drawCircle(
                    color = colors.containerColor,
                    radius = r - BadgeDefaults.StrokeWidth.toPx(),
                )
            } else {
                drawCircle(color = colors.containerColor, radius = r)
            }
        }
    }
    Box(
        modifier = modifier.size(dotDiameter).drawBehind(drawDot),
    )
}

/**
 * 胶囊数字角标。
 * - [stroke] = true 绘制描边背景板，false 仅填充背景。
 * - [ellipsis] = true 显示省略号。
 */
@Composable
private fun CapsuleBadge(
    label: String,
    ellipsis: Boolean,
    targetWidth: Dp,
    stroke: Boolean,
    colors: BadgeColors,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // On first composition the width starts at the target; later targets animate from the current
    // value.
    val animatedWidth = animateDpAsState(
        targetValue = targetWidth,
        animationSpec = tween(durationMillis = WidthAnimDurationMillis, easing = WidthAnimEasing),
        label = "badgeWidth",
    )
    val textSize = with(LocalDensity.current) { BadgeDefaults.TextSize.toSp() }

    val resolvedFill = colors.containerColor
    val resolvedStroke = colors.strokeColor

    // The lambda reads animatedWidth.value during measure, so the width animation triggers
    // remeasure rather than recomposition.
    val measureCapsule: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember(height, animatedWidth) {
        { measurable, constraints ->
            val widthPx = constraints.constrainWidth(animatedWidth.value.roundToPx())
            val heightPx = constraints.constrainHeight(height.roundToPx())
            // The rest of the chain is forced to exactly the capsule size, so the Crossfade's
            // matchParentSize fills it.
            val placeable = measurable.measure(Constraints.fixed(widthPx, heightPx))
            layout(widthPx, heightPx) {
                placeable.place(0, 0)
            }
        }
    }
    val layoutMod = modifier.layout(measureCapsule)
    // Paths are rebuilt only when the size or a key changes, so during the width animation they
    // are rebuilt on each size change.
    val buildCapsule: CacheDrawScope.() -> DrawResult = remember(stroke, resolvedStroke, resolvedFill) {
        {
            // The radius is half the shorter side, so the ends are fully round: 30×18 gives r = 9.
            val r = min(size.width, size.height) / 2f
            val capsuleOutline = Path().apply {
                addLegacySquircleRect(width = size.width, height = size.height, cornerRadius = r)
            }
            val strokeWidthPx = BadgeDefaults.StrokeWidth.toPx()
            // The inner path is inset by the stroke width on every side, with its radius reduced
            // by the same amount, so drawing it over the outline leaves an even ring.
            val capsuleInner = if (stroke) {
                Path().apply {
                    addLegacySquircleRect(
                        width = size.width - strokeWidthPx * 2f,
                        height = size.height - strokeWidthPx * 2f,
                        cornerRadius = r - strokeWidthPx,
                        left = strokeWidthPx,
                        top = strokeWidthPx,
                    )
                }
            } else {
                null
            }
            onDrawBehind {
                if (capsuleInner != null) {
                    drawPath(path = capsuleOutline, color = resolvedStroke)
                    drawPath(path = capsuleInner, color = resolvedFill)
                } else {
                    drawPath(path = capsuleOutline, color = resolvedFill)
                }
            }
        }
    }
    val drawCapsule = layoutMod.drawWithCache(buildCapsule)

    Box(
        modifier = drawCapsule,
        contentAlignment = Alignment.Center,
    ) {
        // A null target stands for the ellipsis. Going from 999 to 1000 crossfades the digits into
        // dots, and an unchanged label does not animate.
        Crossfade(
            targetState = if (ellipsis) null else label,
            modifier = Modifier.matchParentSize(),
            animationSpec = tween(
                durationMillis = CountFadeDurationMillis,
                easing = CountFadeEasing,
            ),
            label = "badgeCount",
        ) { value ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (value != null) {
                    Text(
                        text = value,
                        color = colors.contentColor,
                        fontSize = textSize,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                } else {
                    BadgeEllipsis(colors.contentColor)
                }
            }
        }
    }
}

/**
 * 省略号。3 个水平等距的小圆点，色调与文字一致。
 */
@Composable
private fun BadgeEllipsis(color: Color) {
    val dotDiameter = BadgeDefaults.EllipsisDotDiameter
    // With diameter d and spacing s, the width is 3d + 2s.
    val ellipsisWidth = dotDiameter * 3 + BadgeDefaults.EllipsisSpacing * 2

    val drawDots: DrawScope.() -> Unit = remember(color) {
        {
            // The radius comes from the canvas height, which is set to the dot diameter.
            val r = size.height / 2f
            // Stride is the distance between neighbouring dot centres, so the three centres are r,
            // r + stride and r + 2·stride.
            val stride = dotDiameter.toPx() + BadgeDefaults.EllipsisSpacing.toPx()
            drawCircle(color = color, radius = r, center = Offset(x = r, y = size.height / 2f))
            drawCircle(color = color, radius = r, center = Offset(x = r + stride, y = size.height / 2f))
            drawCircle(color = color, radius = r, center = Offset(x = r + 2f * stride, y = size.height / 2f))
        }
    }

    Canvas(
        modifier = Modifier.size(width = ellipsisWidth, height = dotDiameter),
        onDraw = drawDots,
    )
}


/** navigation 模式宽度：< 10 → [BadgeDefaults.NaviSmallWidth]，< 100 → [BadgeDefaults.SmallWidth]，否则 [BadgeDefaults.MediumWidth]。 */
private fun naviBadgeWidth(count: Int): Dp = when {
    // Navigation widths never depend on the badge height.
    count < 10 -> BadgeDefaults.NaviSmallWidth
    count < 100 -> BadgeDefaults.SmallWidth
    else -> BadgeDefaults.MediumWidth
}

/** 根据文字位数计算胶囊角标宽度，至少为 [height]；≥ [OverflowCount] 时按 [BadgeDefaults.MediumWidth] 计算（显示省略号）。 */
private fun badgeWidth(count: Int, height: Dp): Dp {
    // Counts of 1000 or more fall back to MediumWidth, narrower than LargeWidth, because they show
    // only the ellipsis.
    val w = when {
        count < 10 -> BadgeDefaults.SmallWidth
        count < 100 -> BadgeDefaults.MediumWidth
        count < OverflowCount -> BadgeDefaults.LargeWidth
        else -> BadgeDefaults.MediumWidth
    }
    // When height exceeds the chosen width, the capsule becomes as wide as it is tall, which makes
    // it a circle.
    return if (w > height) w else height
}
