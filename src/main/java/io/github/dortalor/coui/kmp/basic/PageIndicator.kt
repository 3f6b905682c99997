/*
 * Draws a row of page dots on a Canvas and maps taps back to page indices. Both public overloads
 * reduce their input to a single float position (page plus in-page offset) and hand it, as a
 * lambda, to PageIndicatorLayout. The layout keeps one density-dependent PageIndicatorModel,
 * refreshes its dot count on each recomposition, sizes itself from the model's visible width, and
 * on each draw splits the position into page and offset before the model draws. The ease and
 * argbEvaluate helpers provide the easing curve and gamma-aware colour blending.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.launch
import kotlin.math.floor
import kotlin.math.pow

// 页面指示器的缓动曲线。
private val PageIndicatorEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

// 把进度限制在 [0, 1] 后按指示器曲线缓动。
internal fun ease(fraction: Float): Float =
    PageIndicatorEase.transform(fraction.coerceIn(0f, 1f))

// 颜色通道先转到线性空间插值，再转回 gamma 空间；透明度直接线性插值。
internal fun argbEvaluate(fraction: Float, start: Color, end: Color): Color {
    // The 2.2 power is used as an approximation of the gamma curve. At fraction 0.5 from red 0 to
    // red 1, the linear midpoint is 0.5, which converts back to about 0.73, so the blend is
    // brighter than a plain average.
    fun toLinear(channel: Float): Float = channel.toDouble().pow(2.2).toFloat()
    // Clamping comes before the fractional power because a negative base would give NaN when the
    // fraction lies outside [0, 1].
    fun toGamma(channel: Float): Float = channel.coerceIn(0f, 1f).toDouble().pow(1.0 / 2.2).toFloat()
    return Color(
        red = toGamma(toLinear(start.red) + (toLinear(end.red) - toLinear(start.red)) * fraction),
        green = toGamma(toLinear(start.green) + (toLinear(end.green) - toLinear(start.green)) * fraction),
        blue = toGamma(toLinear(start.blue) + (toLinear(end.blue) - toLinear(start.blue)) * fraction),
        alpha = (start.alpha + (end.alpha - start.alpha) * fraction).coerceIn(0f, 1f),
    )
}

private const val COLOR_FACTOR_THRESHOLD = 0.05f
private const val MAX_VISIBLE_DOTS = 6

private const val MOVE_FACTOR_THRESHOLD = 0.005f
// 位置动画的可见阈值。
private const val POSITION_VISIBILITY_THRESHOLD = 0.005f
private const val POSITION_SPRING_STIFFNESS = 1500f

// 按页码与页内偏移驱动的页面指示器。
@Composable
public fun PageIndicator(
    pageCount: Int,
    currentPage: Int,
    modifier: Modifier = Modifier,
    currentPageOffsetFraction: Float = 0f,
    animated: Boolean = true,
    colors: PageIndicatorColors = PageIndicatorDefaults.colors(),
    onDotClick: ((page: Int) -> Unit)? = null,
) {
    // For example, page 2 with offset 0.3 gives a target of 2.3.
    val targetPosition = currentPage + currentPageOffsetFraction
    // With no key, the target only seeds the initial value; later changes reach the Animatable
    // through the effect below.
    val animatedPosition = remember { Animatable(targetPosition, POSITION_VISIBILITY_THRESHOLD) }

    // 开启动画且页内偏移为 0 时用 spring 过渡，否则直接跳到目标位置。
    LaunchedEffect(targetPosition, animated) {
        // A non-zero offset means the position is between pages, so it is followed exactly. A new
        // target restarts the effect, which cancels any spring still running.
        if (animated && currentPageOffsetFraction == 0f) {
            // A damping ratio of 1 settles without overshooting past the target dot.
            animatedPosition.animateTo(targetPosition, spring(dampingRatio = 1f, stiffness = POSITION_SPRING_STIFFNESS))
        } else {
            animatedPosition.snapTo(targetPosition)
        }
    }

    PageIndicatorLayout(
        pageCount = pageCount,
        position = { animatedPosition.value },
        colors = colors,
        modifier = modifier,
        onDotClick = onDotClick,
    )
}

// 跟随 PagerState 的重载：未提供 onDotClick 时，点击圆点会滚动到对应页。
@Composable
public fun PageIndicator(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
    pageCount: Int = pagerState.pageCount,
    dotClickable: Boolean = true,
    colors: PageIndicatorColors = PageIndicatorDefaults.colors(),
    onDotClick: ((page: Int) -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // The tap handler reads the latest callback at tap time rather than the one captured when the
    // handler was built.
    val latestOnDotClick = rememberUpdatedState(onDotClick)
    PageIndicatorLayout(
        pageCount = pageCount,
        position = { pagerState.currentPage + pagerState.currentPageOffsetFraction },
        colors = colors,
        modifier = modifier,
        onDotClick = if (!dotClickable) {
            null
        } else {
            { page ->
                val delegate = latestOnDotClick.value
                if (delegate != null) {
                    delegate(page)
                } else {
                    // The scroll is a suspend call, so it runs in the composition-bound scope and
                    // is cancelled if the indicator leaves composition.
                    scope.launch { pagerState.animateScrollToPage(page) }
                }
            }
        },
    )
}

@Composable
public fun PageIndicatorLayout(
    pageCount: Int,
    position: () -> Float,
    onDotClick: ((page: Int) -> Unit)?,
    colors: PageIndicatorColors,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // 所有几何量按 density 一次性换成像素，绘制循环里只算数，不再重复 toPx。
    val model = remember(density) {
        with(density) {
            PageIndicatorModel(
                normalDotSize = PageIndicatorDefaults.dotSize.toPx(),
                mediumDotSize = PageIndicatorDefaults.mediumDotSize.toPx(),
                smallDotSize = PageIndicatorDefaults.smallDotSize.toPx(),
                dotSpacing = PageIndicatorDefaults.dotSpacing.toPx(),
            )
        }
    }
    // This runs on every recomposition, ahead of the width query and drawing, so a changed
    // pageCount is picked up even though the model itself is kept.
    model.setDotsCount(pageCount)

    val latestOnDotClick = rememberUpdatedState(onDotClick)
    // The model works in pixels, but the size modifier takes dp, hence the conversion back.
    val widthDp = with(density) { model.visibleWidth().toDp() }

    // 宽度按可见圆点计算，高度为圆点尺寸。
    val size = modifier.size(widthDp, PageIndicatorDefaults.dotSize)

    // With no callback, no pointer input is installed and taps are not consumed here.
    val tap = if (onDotClick == null) {
        Modifier
    } else {
        // The gesture detector restarts only when the model or direction changes; callback changes
        // flow through latestOnDotClick instead.
        Modifier.pointerInput(model, isRtl) {
            detectTapGestures { offset ->
                val page = model.clickedDotIndex(offset.x, isRtl)
                // Only non-negative indices are dispatched, so a negative result counts as a miss.
                if (page >= 0) latestOnDotClick.value?.invoke(page)
            }
        }
    }

    Canvas(modifier = size.then(tap)) {
        val absolute = position()
        // floor：拆成整数页与页内偏移。
        val currentPage = floor(absolute).toInt()
        val pageOffset = absolute - currentPage
        // The model must be given the position before draw so each frame renders the current
        // state.
        model.setCurrentPosition(currentPage, pageOffset)
        model.draw(this, colors, isRtl)
    }
}
