/*
 * Builds a guide dialog: a horizontal pager of image, title and description pages, a page
 * indicator and a button bar, all inside DialogContentLayout, whose popup content is wrapped in a
 * blocker that swallows gestures landing outside the panel. GuideDialogContentLayout owns the
 * panel-bounds state. GuideDialogBody writes that state from its root bounds, and
 * OutsideTapBlocker reads it on each pointer down. GuideButtonBar turns the pager position between
 * the last two pages into a merge progress. That progress fades out the skip button, widens and
 * centres the next button, and cross-fades its label from next to start. The easing and duration
 * helpers set the timing of taps and flings.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.CouiButton
import io.github.dortalor.coui.kmp.basic.PageIndicator
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.ContentButtonMaterialType
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Fling speed (per second, since guideFlingDurationMillis multiplies distance over speed by 1000)
 * above which the speed is compressed with a square root, so very fast flings do not shorten the
 * scroll in proportion.
 */
private const val GUIDE_FLING_VELOCITY_THRESHOLD = 2500f

/**
 * Cap on the part of the speed above the threshold; it limits the compressed speed to 2500 +
 * sqrt(6000 * 1000), about 4949.5.
 */
private const val GUIDE_FLING_MAX_EXCESS = 6000f

/**
 * Multiplier on distance divided by speed when turning a fling into a duration.
 */
private const val GUIDE_FLING_TIME_IN_VELOCITY_RATIO = 2f

/**
 * Lower and upper clamps (500 and 1000 ms) for every result of guideFlingDurationMillis, including
 * the zero-speed case.
 */
private const val GUIDE_FLING_MIN_DURATION_MILLIS = 500

private const val GUIDE_FLING_MAX_DURATION_MILLIS = 1000

private const val GUIDE_SETTLE_DURATION_UNIT_MILLIS = 300f

private const val GUIDE_SETTLE_MAX_DURATION_MILLIS = 2000

/**
 * Below this merge progress the next button keeps its half width; from 0.2 to 1 it grows linearly
 * to cover the skip slot.
 */
private const val WIDTH_CHANGE_START_PROGRESS = 0.2f

/**
 * The next label fades out between progress 0.5 and 0.85, so its range is 0.85 - 0.5 = 0.35; the
 * start label fades in from 0.5 to 1.
 */
private const val TEXT_FADE_END_PROGRESS = 0.85f

private const val TEXT_FADE_START_PROGRESS = 0.5f

private const val TEXT_FADE_RANGE = 0.35f

/**
 * The skip button's alpha reaches 0 at this merge progress and stays 0 above it.
 */
private const val SECONDARY_BUTTON_ALPHA_END_PROGRESS = 0.6f

private val TitleMarginTop = 24.dp

private val TitleMarginBottom = 6.dp

private val TextPaddingHorizontal = 24.dp

private val TitleFontWeight = FontWeight(550)

private val PagerMarginBottom = 16.dp

private val PagerMarginBottomSingle = 20.dp

private val IndicatorMarginBottom = 20.dp

private val ButtonBarPaddingHorizontal = 16.dp

private val ButtonSpacing = 8.dp

private val ButtonBarMarginBottom = 8.dp

private val CustomPanelPaddingBottom = 8.dp

/**
 * Applied to the raw pager progress before it drives the button bar, so the merge speeds up and
 * slows down with the swipe.
 */
private val PageScrollEasing: Easing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

internal val MergeSpring: SpringSpec<Float> = TouchMotion.spring(0.15f, 0f, 0.001f)

// Critically damped spring response, normalized so that it ends exactly at 1.
internal val GuideSpringEasing: Easing = run {
    // At time 0 the raw curve is 1 - 1 * 1 = 0, so the easing starts at 0; the raw curve only
    // approaches 1, and dividing by its value at time 1 makes the end exactly 1.
    val omega = 10.471975511965978
    val normalization = guideSpringRaw(omega, 1.0)
    Easing { time -> (guideSpringRaw(omega, time.toDouble()) / normalization).toFloat() }
}

/**
 * Used when the next button animates the pager to the following page.
 */
internal val ProgramScrollSpec = tween<Float>(durationMillis = 650, easing = GuideSpringEasing)

/**
 * Converted to pixels in GuideDialogBody and handed to GuideFlingBehavior.
 */
private val GuideMinFlingVelocity = 50.dp

@Composable
private fun GuideButtonBar(
    pagerState: PagerState,
    pageCount: Int,
    skipText: String,
    nextText: String,
    startText: String,
    onStart: () -> Unit,
    onSkip: () -> Unit,
    onNextRequest: ((targetIndex: Int) -> Unit)?,
) {
    // With a single page there is no skip button and the primary button always calls onStart.
    val multi = pageCount > 1
    val coroutineScope = rememberCoroutineScope()
    val materialButtons = LocalDialogMaterial.current

    // Merge progress, animated with a 0.001 visibility threshold; the Layout below reads it during
    // measurement, so each animation frame re-measures and re-places both buttons.
    val mergeProgress = remember { Animatable(0f, 0.001f) }
    // Label alphas, written directly by guideTextAlphas rather than animated; the larger one
    // decides whether the primary button acts as start.
    val nextAlpha = remember { mutableFloatStateOf(1f) }
    val startAlpha = remember { mutableFloatStateOf(0f) }
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()

    // The onNext lambda is remembered only per pagerState and multi, so these holders let it call
    // the newest callbacks without being rebuilt.
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnSkip by rememberUpdatedState(onSkip)
    val currentOnNextRequest by rememberUpdatedState(onNextRequest)

    LaunchedEffect(pagerState, pageCount) {
        if (pageCount <= 1) return@LaunchedEffect
        // Example with 4 pages: position 2.0 gives 0, position 2.5 gives 0.5, position 3.0 gives
        // 1; earlier pages clamp to 0, so only the swipe between the last two pages moves the
        // merge.
        snapshotFlow {
            val rawProgress = (pagerState.currentPage + pagerState.currentPageOffsetFraction - (pageCount - 2))
                .coerceIn(0f, 1f)
            PageScrollEasing.transform(rawProgress)
        }.collectLatest { progress ->
            // Leaving the last page runs the text fade in the opposite direction.
            val fromLast = pagerState.settledPage == pageCount - 1
            // The alphas change at once, while width and position follow the spring; collectLatest
            // drops an unfinished animateTo when a newer progress arrives.
            guideTextAlphas(if (fromLast) 1f - progress else progress, fromLast, nextAlpha, startAlpha)
            mergeProgress.animateTo(progress, MergeSpring)
        }
    }

    val onNext: () -> Unit = remember(pagerState, multi) {
        {
            when {
                !multi -> currentOnStart()
                // Taps while the user is dragging the pager are ignored, so a drag cannot race a
                // programmatic scroll.
                isDragged -> {}
                // Once the start label is more visible than the next label, the button finishes
                // the guide instead of paging.
                startAlpha.floatValue > nextAlpha.floatValue -> currentOnStart()
                else -> {
                    // The min keeps the target inside the pager even if the last page has not yet
                    // switched the label.
                    val targetPage = min(pagerState.currentPage + 1, pagerState.pageCount - 1)
                    // The listener hears the target index before the scroll starts, not after it
                    // settles.
                    currentOnNextRequest?.invoke(targetPage)
                    coroutineScope.launch { pagerState.animateScrollToPage(targetPage, animationSpec = ProgramScrollSpec) }
                }
            }
        }
    }

    Layout(
        content = {
            if (multi) {
                // The skip click fires only at full alpha, which happens when merge progress is at
                // or below 0, so a half-faded button does nothing.
                GuideButton(
                    onClick = { if (skipAlpha(mergeProgress.value) == 1f) currentOnSkip() },
                    isPrimary = false,
                    materialButtons = materialButtons,
                    modifier = Modifier.graphicsLayer { alpha = skipAlpha(mergeProgress.value) }
                ) {
                    Text(
                        text = skipText,
                        style = COUITheme.textStyles.buttonL,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            GuideButton(
                onClick = onNext,
                isPrimary = true,
                materialButtons = materialButtons
            ) {
                if (multi) {
                    // Both labels are drawn, but screen readers get only the one that currently
                    // dominates.
                    val accessibleLabel = if (startAlpha.floatValue > nextAlpha.floatValue) startText else nextText
                    Box(
                        modifier = Modifier.clearAndSetSemantics { contentDescription = accessibleLabel },
                        contentAlignment = Alignment.Center
                    ) {
                        // The labels are stacked and cross-faded only through graphicsLayer alpha,
                        // so the button size does not change during the fade.
                        Text(
                            text = nextText,
                            style = COUITheme.textStyles.buttonL,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.graphicsLayer { alpha = nextAlpha.floatValue }
                        )
                        Text(
                            text = startText,
                            style = COUITheme.textStyles.buttonL,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.graphicsLayer { alpha = startAlpha.floatValue }
                        )
                    }
                } else {
                    Text(
                        text = startText,
                        style = COUITheme.textStyles.buttonL,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = ButtonBarPaddingHorizontal)
    ) { measurables, constraints ->
        val totalWidth = constraints.maxWidth
        // Measurables are ordered skip then next when multi, and next alone otherwise.
        val spacingPx = ButtonSpacing.roundToPx()

        if (!multi) {
            // A single-page bar gives the start button the whole width.
            val nextPlaceable = measurables[0].measure(Constraints(minWidth = totalWidth, maxWidth = totalWidth))
            layout(totalWidth, nextPlaceable.height) {
                nextPlaceable.placeRelative(0, 0)
            }
        } else {
            // The next button widens over the skip slot and slides to the center as the merge progresses.
            val progress = mergeProgress.value
            // Example: width 300 px, spacing 24 px gives 276 available and 138 per button; at
            // progress 0.6 the fraction is 0.5, so next is 138 + 162 * 0.5 = 219 px wide.
            val safeAvailable = max(0, totalWidth - spacingPx)
            val originalWidth = safeAvailable / 2
            val expansionFraction = ((progress - WIDTH_CHANGE_START_PROGRESS) / (1f - WIDTH_CHANGE_START_PROGRESS)).coerceIn(0f, 1f)
            val nextFinalWidth = (originalWidth + (originalWidth + spacingPx) * expansionFraction).roundToInt()

            // Skip keeps a fixed width so its text does not reflow while it fades.
            val skipPlaceable = measurables[0].measure(Constraints(originalWidth, originalWidth))
            val nextPlaceable = measurables[1].measure(Constraints(nextFinalWidth, nextFinalWidth))
            val totalHeight = max(skipPlaceable.height, nextPlaceable.height)
            val nextActualHeight = nextPlaceable.height

            layout(totalWidth, totalHeight) {
                // Once skip is fully transparent it is not placed, so it is neither drawn nor
                // hit-tested.
                if (skipAlpha(progress) > 0f) {
                    skipPlaceable.placeRelative(0, (totalHeight - skipPlaceable.height) / 2)
                }

                val leftOffset = 0
                val spacerWidth = spacingPx
                val nextLeftStart = originalWidth + spacerWidth

                // Continuing the example, next starts centred at 138 + 24 + 69 = 231 and moves
                // toward 150; at progress 0.6 the centre is 182.4, and the left edge is 182.4 -
                // 109.5, rounded to 73.
                val startCenter = (leftOffset + nextLeftStart + (originalWidth / 2f))
                val endCenter = totalWidth / 2f
                val nextCenter = startCenter + (endCenter - startCenter) * progress
                val nextXOffset = (nextCenter - nextPlaceable.width / 2f).roundToInt()

                val yOffset = (totalHeight - nextActualHeight) / 2
                nextPlaceable.placeRelative(nextXOffset, yOffset)
            }
        }
    }
}

/**
 * Linear fade: progress 0 gives 1, 0.3 gives 0.5, 0.6 and above give 0; negative progress clamps
 * to 1.
 */
private fun skipAlpha(progress: Float): Float {
    return ((SECONDARY_BUTTON_ALPHA_END_PROGRESS - progress) / SECONDARY_BUTTON_ALPHA_END_PROGRESS).coerceIn(0f, 1f)
}

@Composable
private fun GuideButton(
    onClick: () -> Unit,
    isPrimary: Boolean,
    materialButtons: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val colors = if (isPrimary) ButtonDefaults.buttonColorsPrimary() else ButtonDefaults.buttonColors()
    // A null material type means the button is drawn with colors alone; otherwise the primary and
    // secondary drawable materials follow isPrimary.
    val materialType = when {
        !materialButtons -> null
        isPrimary -> ContentButtonMaterialType.DrawablePrimary
        else -> ContentButtonMaterialType.DrawableSecondary
    }

    // A minimum width of 0 lets the bar's exact width constraints shrink a button below its
    // default minimum.
    CouiButton(
        onClick = onClick,
        colors = colors,
        materialType = materialType,
        modifier = modifier,
        minWidth = 0.dp,
        minHeight = ButtonDefaults.minHeight,
        content = { content() }
    )
}

@Composable
private fun GuideDialogBody(
    pages: List<GuideDialogPage>,
    onStart: () -> Unit,
    onSkip: (() -> Unit)?,
    onNext: ((targetIndex: Int) -> Unit)?,
    skipText: String,
    nextText: String,
    startText: String,
    imageHeight: Dp,
    imagePadding: PaddingValues,
    colors: GuideDialogColors,
    onPanelBoundsChange: (Rect) -> Unit,
) {
    val count = pages.size
    val isMulti = count > 1
    val pagerState = rememberPagerState { count }
    val density = LocalDensity.current
    val minFlingVelocityPx = with(density) { GuideMinFlingVelocity.toPx() }

    // The fling behavior is rebuilt only when the pager or the density-dependent minimum speed
    // changes.
    val flingBehavior = remember(pagerState, minFlingVelocityPx) {
        GuideFlingBehavior(pagerState, minFlingVelocityPx)
    }

    // Remembered so onGloballyPositioned gets a stable callback; bounds are reported in root
    // coordinates to match OutsideTapBlocker's check.
    val onPanelPlaced = remember(onPanelBoundsChange) {
        { coordinates: LayoutCoordinates -> onPanelBoundsChange(coordinates.boundsInRoot()) }
    }

    Column(
        modifier = Modifier.fillMaxWidth().onGloballyPositioned(onPanelPlaced),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With weight and fill = false, the pager takes no more than its content needs but can
        // shrink so the indicator and buttons stay visible; swiping is off for a single page.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            verticalAlignment = Alignment.Top,
            flingBehavior = flingBehavior,
            userScrollEnabled = isMulti,
        ) { page ->
            GuidePage(
                page = pages[page],
                imageHeight = imageHeight,
                imagePadding = imagePadding,
                colors = colors
            )
        }

        Spacer(Modifier.height(if (isMulti) PagerMarginBottom else PagerMarginBottomSingle))

        if (isMulti) {
            PageIndicator(pagerState, modifier = Modifier.align(Alignment.CenterHorizontally))
            Spacer(Modifier.height(IndicatorMarginBottom))
        }

        // Without an onSkip callback, the skip button behaves like start.
        GuideButtonBar(
            pagerState = pagerState,
            pageCount = count,
            skipText = skipText,
            nextText = nextText,
            startText = startText,
            onStart = onStart,
            onSkip = onSkip ?: onStart,
            onNextRequest = onNext
        )
        Spacer(Modifier.height(ButtonBarMarginBottom + CustomPanelPaddingBottom))
    }
}

@Composable
private fun GuidePage(
    page: GuideDialogPage,
    imageHeight: Dp,
    imagePadding: PaddingValues,
    colors: GuideDialogColors,
) {
    // Each page scrolls on its own, with faded edges when its content is taller than the space it
    // gets.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .dialogFadingEdges(scrollState, DialogDefaults.scrollFadeLength)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Image, title and description are each optional; a null or blank title or description
        // leaves nothing behind, padding included.
        page.image?.let { image ->
            Image(
                painter = image,
                contentDescription = page.imageContentDescription,
                modifier = Modifier.padding(imagePadding).fillMaxWidth().height(imageHeight),
                contentScale = ContentScale.Crop,
            )
        }

        page.title?.takeIf { it.isNotBlank() }?.let { title ->
            Text(
                text = title,
                color = colors.titleColor,
                modifier = Modifier.padding(top = TitleMarginTop, bottom = TitleMarginBottom).padding(horizontal = TextPaddingHorizontal),
                textAlign = TextAlign.Center,
                fontWeight = TitleFontWeight,
                style = COUITheme.textStyles.headlineS,
            )
        }

        page.description?.takeIf { it.isNotBlank() }?.let { description ->
            Text(
                text = description,
                color = colors.descriptionColor,
                modifier = Modifier.padding(horizontal = TextPaddingHorizontal),
                textAlign = TextAlign.Center,
                style = COUITheme.textStyles.bodyS,
            )
        }
    }
}

/**
 * Example (fromLast false): fraction 0.675 gives next (0.85 - 0.675) / 0.35 = 0.5 and start (0.675
 * - 0.5) / 0.5 = 0.35. When fromLast is true, the caller passes 1 - progress and the results are
 * swapped, so both directions end with start visible on the last page.
 */
internal fun guideTextAlphas(
    fraction: Float,
    fromLast: Boolean,
    nextAlpha: MutableFloatState,
    startAlpha: MutableFloatState
) {
    val nextFade = if (fraction > TEXT_FADE_START_PROGRESS) {
        ((TEXT_FADE_END_PROGRESS - fraction) / TEXT_FADE_RANGE)
            .coerceIn(0f, 1f)
    } else {
        1f
    }
    val startFade = ((fraction - TEXT_FADE_START_PROGRESS) / (1f - TEXT_FADE_START_PROGRESS))
        .coerceIn(0f, 1f)

    if (fromLast) {
        nextAlpha.floatValue = startFade
        startAlpha.floatValue = nextFade
    } else {
        nextAlpha.floatValue = nextFade
        startAlpha.floatValue = startFade
    }

    // Forces the hidden label to exactly 0 whenever the other is fully opaque, so the button bar
    // never sees two fully visible labels.
    if (startAlpha.floatValue == 1f) {
        nextAlpha.floatValue = 0f
    } else if (nextAlpha.floatValue == 1f) {
        startAlpha.floatValue = 0f
    }
}

@Composable
private fun OutsideTapBlocker(
    panelBounds: () -> Rect,
    content: @Composable () -> Unit
) {
    // Holds this Box's root position; pointer positions are local to the Box, and the panel bounds
    // are in root coordinates.
    val layout = remember { OriginHolder() }
    val outsideTapModifier = remember(panelBounds, layout) {
        Modifier.pointerInput(Unit) {
            awaitEachGesture {
                // Listening in the Initial pass lets this modifier see and consume the down before
                // any child does.
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                // Downs already consumed earlier in the Initial pass pass through untouched; every
                // other gesture is handled.
                if (down.isConsumed) return@awaitEachGesture

                val offsetInRoot = down.position+layout.value
                // Until the body reports its bounds the rectangle is Rect.Zero, which contains no
                // point, so every down is treated as outside.
                if (offsetInRoot !in panelBounds()) {
                    down.consume()
                    // After an outside down, every change of the gesture is consumed until all
                    // pointers are released, so children never receive it.
                    do {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes.forEach(PointerInputChange::consume)
                    } while (event.changes.any(PointerInputChange::pressed))
                }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { layout.value = it.positionInRoot() }
            .then(outsideTapModifier),
        contentAlignment = Alignment.TopStart,
        content = { content() }
    )
}

/**
 * Step response of a critically damped spring: 0 at time 0, rising toward 1 without overshoot.
 */
private fun guideSpringRaw(omega: Double, time: Double): Double {
    return 1.0 - (omega * time + 1.0) * exp(-omega * time)
}

/**
 * Quintic ease-out: 0 maps to 0, 1 maps to 1, and 0.5 maps to 1 - 0.03125 = 0.96875.
 */
internal val QuinticEasing = Easing { x -> 1f + (x - 1f).let { value -> value * value * value * value * value } }

/**
 * Example: speed 4000 and distance 800 give excess 1500, limited speed 2500 + 1224.7 = 3724.7, and
 * ceil(2 * 800 / 3724.7 * 1000) = 430, which clamps to 500; distance 1500 gives 806. Zero speed
 * gives 500.
 */
internal fun guideFlingDurationMillis(distance: Float, velocityX: Float): Int {
    val velocityAbs = abs(velocityX)
    val limitedVelocity = if (velocityAbs > GUIDE_FLING_VELOCITY_THRESHOLD) {
        val excess = min(GUIDE_FLING_MAX_EXCESS, velocityAbs - GUIDE_FLING_VELOCITY_THRESHOLD)
        min(velocityAbs, GUIDE_FLING_VELOCITY_THRESHOLD + sqrt(excess * 1000f))
    } else {
        velocityAbs
    }

    val duration = if (limitedVelocity > 0f) {
        ceil(GUIDE_FLING_TIME_IN_VELOCITY_RATIO * abs(distance) / limitedVelocity * 1000f).toInt()
    } else {
        GUIDE_FLING_MIN_DURATION_MILLIS
    }

    return duration.coerceIn(GUIDE_FLING_MIN_DURATION_MILLIS, GUIDE_FLING_MAX_DURATION_MILLIS)
}

/**
 * Entry point for the guide dialog. The caller supplies the popup host, and the outside-tap
 * blocker is inserted inside it around the dialog content.
 */
@Composable
fun GuideDialogContentLayout(
    show: Boolean,
    pages: List<GuideDialogPage>,
    onStart: () -> Unit,
    popupHost: @Composable (open: Boolean, content: @Composable () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    onSkip: (() -> Unit)? = null,
    onNext: ((Int) -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    skipText: String = GuideDialogDefaults.skipText,
    nextText: String = GuideDialogDefaults.nextText,
    startText: String = GuideDialogDefaults.startText,
    imageHeight: Dp = GuideDialogDefaults.imageHeight,
    imagePadding: PaddingValues = GuideDialogDefaults.imagePadding,
    colors: GuideDialogColors = GuideDialogDefaults.guideDialogColors(),
    backgroundColor: Color = DialogDefaults.backgroundColor(),
    enableWindowDim: Boolean = true,
    materialStroke: Boolean = false,
    onDismissFinished: (() -> Unit)? = null,
    topInset: Dp? = null
) {
    // Written by the body once it is placed and read by the blocker at each pointer down, so the
    // hit test uses the latest panel position.
    var panelBounds by remember { mutableStateOf(Rect.Zero) }
    val contentColor = colors.titleColor
    val supportingContentColor = colors.descriptionColor

    DialogContentLayout(
        show = show,
        titleColor = contentColor,
        summaryColor = supportingContentColor,
        backgroundColor = backgroundColor,
        outsideMargin = DialogDefaults.outsideMargin,
        insideMargin = DialogDefaults.insideMargin,
        popupHost = { open, content ->
            popupHost(open) {
                // The lambda reads panelBounds when called, not when composed, so the blocker sees
                // updates without being rebuilt.
                OutsideTapBlocker(panelBounds = { panelBounds }, content = { content() })
            }
        },
        modifier = modifier,
        backgroundModifier = backgroundModifier,
        enableWindowDim = enableWindowDim,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        topInset = topInset,
        materialStroke = materialStroke
    ) {
        // onSkip and onNext pass through unchanged; the body handles a missing skip callback.
        GuideDialogBody(
            pages = pages,
            onStart = onStart,
            onSkip = onSkip,
            onNext = onNext,
            skipText = skipText,
            nextText = nextText,
            startText = startText,
            imageHeight = imageHeight,
            imagePadding = imagePadding,
            colors = colors,
            onPanelBoundsChange = { panelBounds = it },
        )
    }
}
