/*
 * Holds the selection, press and drag state of a segmented button and animates the indicator shape
 * behind the selected segment. onLayout supplies the segment x bounds and the container size;
 * before that, animateTo only records its target. A selection change from select or beginGesture
 * goes through animateTo, which launches separate springs for the indicator's centre, width and
 * height. During a drag, rubber springs the centre toward the finger, and pressIndicator scales
 * the indicator. Each kind of animation keeps its own Job and cancels the previous one before
 * launching, and indicatorRect turns the resulting snapshot state into a drawable rectangle.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.effect.pressSpring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SegmentButtonState {
    /**
     * Index of the selected segment; it may be out of range before layout, and resetIndicator
     * clamps it when it reads it.
     */
    var selected = 0
    /**
     * A snapshot map, so composables reading a segment's pressed flag recompose when it changes;
     * cancelTouch clears it.
     */
    val pressed: SnapshotStateMap<Int, Boolean> = mutableStateMapOf()
    var dragging = false
    var touch = -1
    /**
     * -1 means no segment was touched, and resetTouchEffect then releases the selected segment
     * instead.
     */
    var lastTouch = -1
    /**
     * Only select updates this; beginGesture changes selected without recording the previous
     * value.
     */
    var lastSelected = -1
        private set
    /**
     * Baseline finger x for rubber; drag offsets are measured from it.
     */
    var lastX = 0f

    /** Segment start/end x positions. */
    private var lefts = FloatArray(0)
    private var rights = FloatArray(0)
    var paramIndex = -1

    private var laidOut = false
    private var density = 1f

    // indicator geometry state
    var centerX by mutableFloatStateOf(0f)
    /**
     * These are snapshot state, so anything reading indicatorRect during composition or drawing is
     * invalidated when a spring writes a frame.
     */
    private var centerY by mutableFloatStateOf(0f)
    private var indicatorWidth by mutableFloatStateOf(0f)
    private var indicatorHeight by mutableFloatStateOf(0f)
    private var indicatorScale by mutableFloatStateOf(1f)

    var indicatorTarget = -1
        private set
    var centerLastX = 0f
    private var containerWidth = 0f
    private var containerHeight = 0f
    private var paddingPx = 0f
    private var rubberMaxDistance = 0f
    private var switchDistance = 0f
    private var smallPadding = false
    private var enableRubber = false
    private var rubberVelocity = 0f
    private var extraWidth = 0f

    /**
     * Is -1 before the first layout, which is why callers check that lefts is empty.
     */
    private val lastIndex get() = lefts.size - 1

    private var posJob: Job? = null
    private var widthJob: Job? = null
    private var heightJob: Job? = null
    private var rubberJob: Job? = null
    private var scaleJob: Job? = null

    // Bumped by every new position animation; the runner only clears posRunning when it is still the
    // latest — prevents a stale coroutine's reset from clobbering a concurrent animation.
    private var posToken = 0

    var posRunning = false
        private set

    fun onLayout(
        density: Density, lefts: FloatArray, rights: FloatArray,
        width: Float, height: Float, padding: Float, paddingDp: Dp,
    ) {
        this.density = density.density
        // Picks whichever default padding paddingDp is nearer to; because the comparison is
        // strict, a tie counts as regular padding.
        smallPadding = abs((paddingDp - SegmentButtonDefaults.paddingSmall).value) <
            abs((paddingDp - SegmentButtonDefaults.padding).value)
        with(density) {
            rubberMaxDistance = (if (smallPadding) SegmentButtonDefaults.paddingSmall else SegmentButtonDefaults.padding).toPx()
            switchDistance = SwitchDistance.toPx()
            extraWidth = (if (smallPadding) ExtraWidthSmall else ExtraWidthRegular).toPx()
        }
        // contentEquals compares element by element, so a repeated layout with equal arrays and
        // sizes keeps running animations instead of snapping the indicator.
        val changed = !laidOut ||
            !lefts.contentEquals(this.lefts) || !rights.contentEquals(this.rights) ||
            width != containerWidth || height != containerHeight || padding != paddingPx
        this.lefts = lefts; this.rights = rights
        containerWidth = width; containerHeight = height; paddingPx = padding
        laidOut = true
        if (changed) resetIndicator()
    }

    private fun resetIndicator() {
        if (lefts.isEmpty()) return
        // Stops running springs so they cannot overwrite the snapped values; scaleJob is left
        // alone, so press scaling carries on.
        posJob?.cancel(); rubberJob?.cancel(); widthJob?.cancel(); heightJob?.cancel(); posRunning = false
        // Clamps a selection left over from a layout that had more segments.
        val idx = selected.coerceIn(0, lastIndex)
        indicatorTarget = idx
        centerX = (lefts[idx] + rights[idx]) / 2f
        centerY = containerHeight / 2f
        indicatorWidth = rights[idx] - lefts[idx]
        indicatorHeight = containerHeight - paddingPx * 2f
    }

    /**
     * Each edge is kept at least rubberMaxDistance inside the container, so overshoot never draws
     * over the padding; with width 300 and rubberMaxDistance 4, x stays within 4..296.
     */
    fun indicatorRect(width: Float): Rect {
        if (lefts.isEmpty()) return Rect.Zero
        val halfW = indicatorScale * indicatorWidth / 2f
        val halfH = indicatorScale * indicatorHeight / 2f
        val left = max(centerX - halfW, rubberMaxDistance)
        val right = min(centerX + halfW, width - rubberMaxDistance)
        return Rect(left, centerY - halfH, right, centerY + halfH)
    }

    fun indexAt(x: Float): Int {
        // While dragging, each hit area shrinks by switchDistance on both sides, so segment 0..100
        // with inset 10 only matches 10..90; gaps return -1.
        val inset = if (dragging) switchDistance else 0f
        for (i in lefts.indices) {
            if (x >= lefts[i] + inset && x <= rights[i] - inset) return i
        }
        return -1
    }

    fun isInIndicator(position: Offset): Boolean {
        // Uses containerWidth from the last layout; a zero-sized rect, such as before layout,
        // never counts as a hit.
        val rect = indicatorRect(containerWidth)
        if (rect.right - rect.left <= 0f || rect.bottom - rect.top <= 0f) return false
        return position.x >= rect.left - IndicatorTouchSlopPx &&
            position.x <= rect.right + IndicatorTouchSlopPx &&
            position.y >= rect.top - IndicatorTouchSlopPx &&
            position.y <= rect.bottom + IndicatorTouchSlopPx
    }

    fun beginGesture(scope: CoroutineScope) {
        // Commits paramIndex only when it names an existing segment.
        if (paramIndex < 0 || paramIndex >= lefts.size) return
        if (selected != paramIndex) {
            selected = paramIndex
            animateTo(paramIndex, scope)
        }
    }

    /** Selects another segment and animates the indicator to it. */
    fun select(index: Int, scope: CoroutineScope) {
        if (index < 0 || index >= lefts.size || index == selected) return
        lastSelected = selected
        selected = index
        animateTo(index, scope)
    }

    fun press(index: Int, down: Boolean) {
        if (index < 0 || index >= lefts.size) return
        pressed[index] = down
    }

    fun pressIndicator(down: Boolean, scope: CoroutineScope) {
        // Converts pixel sizes to dp because pressTargetScale and pressSpring take dp.
        val wDp = indicatorWidth / density; val hDp = indicatorHeight / density
        val target = if (down) COUIMaterialEffect.pressTargetScale(wDp, hDp) else 1f
        scaleJob?.cancel()
        scaleJob = scope.launch {
            // Starts from the current scale, so releasing mid-press reverses smoothly from where
            // the scale is.
            animate(indicatorScale, target, 0f, pressSpring(wDp, hDp, down)) { value, _ -> indicatorScale = value }
        }
    }

    fun animateTo(index: Int, scope: CoroutineScope) {
        // Before layout, or for an out-of-range index, only the target is recorded; resetIndicator
        // later snaps the indicator to selected.
        if (!laidOut || index < 0 || index >= lefts.size) { indicatorTarget = index; return }
        indicatorTarget = index
        // Cancels the drag spring so it does not fight the position spring over centerX.
        rubberJob?.cancel()

        val cur = (lefts[index] + rights[index]) / 2f
        val newWidth = rights[index] - lefts[index]
        // Later rubber calls offset from this target centre, not from the animated centerX.
        centerLastX = cur

        val startW = indicatorWidth
        val toLonger = newWidth > startW
        val firstC = (lefts[0] + rights[0]) / 2f
        val lastC = (lefts[lastIndex] + rights[lastIndex]) / 2f
        // Confines the centre between the outer segments' centres, clamped to the container; with
        // centres 50 and 250 in a 300 wide container, overshoot stays within 50..250.
        val minPos = max(0f, min(firstC, lastC))
        val maxPos = min(containerWidth, max(firstC, lastC))

        val springBounce = if (toLonger) translationBounceShortToLong(startW, newWidth) else PosSpringBounce

        // Claims the newest token before launching; an older coroutine whose finally runs later
        // sees a mismatch and leaves posRunning set.
        val myToken = ++posToken
        posRunning = true
        posJob?.cancel()
        posJob = scope.launch {
            try {
                animate(
                    initialValue = centerX.coerceIn(minPos, maxPos), targetValue = cur.coerceIn(minPos, maxPos),
                    animationSpec = TouchMotion.spring(PosSpringResponse, springBounce, SpringThresholdPx),
                ) { value, _ -> centerX = value.coerceIn(minPos, maxPos) }
            } finally {
                // Runs even on cancellation, so the next rubber call re-captures its baseline x.
                enableRubber = true
                if (myToken == posToken) posRunning = false
            }
        }

        // width — growing caps the overshoot at extraWidth; shrinking uses a width-dependent bounce.
        val maxWidth: Float
        val springWidthBounce: Float
        // Growing caps the drawn width at newWidth + extraWidth while the spring overshoots;
        // shrinking has no cap.
        if (toLonger) {
            maxWidth = newWidth + extraWidth
            springWidthBounce = WidthSpringBounce
        } else {
            maxWidth = Float.POSITIVE_INFINITY
            springWidthBounce = dynamicWidthParam(startW, newWidth, WidthSpringBounce, WidthSpringBounceMin, WidthDiffExponent)
        }
        val springWidthResponse = dynamicWidthParam(startW, newWidth, WidthSpringResponse, WidthSpringResponseMin, WidthDiffExponent)
        widthJob?.cancel()
        widthJob = scope.launch {
            animate(
                initialValue = startW, targetValue = newWidth, initialVelocity = WidthSpringVelocity,
                animationSpec = TouchMotion.spring(springWidthResponse, springWidthBounce, SpringThresholdPx),
            ) { value, _ -> indicatorWidth = min(value, maxWidth) }
        }

        val maxH = containerHeight - paddingPx * 2f
        // The height spring never starts or draws below this floor, a MinHeightFraction share of
        // the full inner height.
        val minH = MinHeightFraction * maxH
        heightJob?.cancel()
        heightJob = scope.launch {
            animate(
                initialValue = max(minH, indicatorHeight), targetValue = max(minH, maxH), initialVelocity = HeightSpringVelocity,
                animationSpec = TouchMotion.spring(HeightSpringResponse, HeightSpringBounce, SpringThresholdPx),
            ) { value, _ -> indicatorHeight = max(abs(value), minH) }
        }
    }

    /** Position bounce when the indicator grows; width-dependent only with small padding. */
    private fun translationBounceShortToLong(a: Float, b: Float): Float {
        // Non-positive widths, such as the zero starting width before any animation, fall back to
        // the fixed bounce.
        if (!smallPadding || a <= 0f || b <= 0f) return PosSpringBounce
        return dynamicWidthParam(a, b, PosSpringBounce, PosSpringBounceMin, PosDiffExponent)
    }

    private fun overDistance(): Float {
        // Half the width lost to press scaling, truncated to Int; scale 0.9 at width 200 gives 10.
        val extra = ((1f - indicatorScale) * indicatorWidth / 2f).toInt()
        // At the first or last segment, the allowance is capped by the padding left beyond
        // rubberMaxDistance; padding 8, rubberMaxDistance 4 and extra 10 give min(18, 14) = 14.
        val atEdge = selected == 0 || selected == lastIndex
        val base = if (atEdge) paddingPx.toInt() else switchDistance.toInt()
        return if (atEdge) {
            (min(base + extra, max(0, paddingPx.toInt() - rubberMaxDistance.toInt()) + extra)).toFloat()
        } else {
            (extra + base).toFloat()
        }
    }

    fun rubber(x: Float, scope: CoroutineScope) {
        // The first call after a position animation ends takes x as the new baseline, so the drag
        // starts with no jump.
        if (enableRubber) {
            lastX = x; enableRubber = false
        }
        val dx = x - lastX
        if (dx == 0f) return
        // overDistance is passed as the limit argument to the rubber band, so press scaling and
        // edge position change how far the indicator may stretch.
        val distance = TouchMotion.rubberBand(dx, RubberStiffness, overDistance())
        springCenterTo(centerLastX + distance, scope)
    }

    private fun resetRubber(index: Int, scope: CoroutineScope) {
        if (index < 0 || index >= lefts.size) return
        springCenterTo((lefts[index] + rights[index]) / 2f, scope)
    }

    private fun springCenterTo(target: Float, scope: CoroutineScope) {
        // Carries over the running spring's velocity so successive drag moves chain smoothly; a
        // finished job contributes 0.
        val velocity = if (rubberJob?.isActive == true) rubberVelocity else 0f
        rubberJob?.cancel()
        rubberJob = scope.launch {
            animate(
                initialValue = centerX, targetValue = target, initialVelocity = velocity,
                animationSpec = TouchMotion.spring(RubberSpringResponse, RubberSpringBounce, SpringThresholdPx),
            ) { value, vel -> centerX = value; rubberVelocity = vel }
        }
    }

    fun resetTouchEffect(scope: CoroutineScope) {
        press(if (lastTouch < 0) selected else lastTouch, false)
        if (dragging) {
            pressIndicator(false, scope)
            // While a position animation runs, it is already heading for the selected centre, so
            // no rubber return is started.
            if (!posRunning) resetRubber(selected, scope)
        }
    }

    fun cancelTouch(scope: CoroutineScope) {
        // resetTouchEffect must run before dragging is cleared, because it reads dragging to
        // decide whether to undo the indicator press and rubber.
        resetTouchEffect(scope); dragging = false; pressed.clear()
    }
}
