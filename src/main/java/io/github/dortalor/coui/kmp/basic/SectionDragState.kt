package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

internal class SectionDragState(initialFraction: Float) {
    // Animated display position used while not dragging.
    private val display = Animatable(initialFraction)

    // Section the finger currently points at.
    private var currentSection = 0

    // Animated section offset from the anchor while dragging.
    private val snapOffset = Animatable(0f)
    private var snapTarget = Float.NaN
    private var fingerOffset by mutableFloatStateOf(0f)
    private var sectionOffset by mutableFloatStateOf(0f)
    private var anchorSection = 0
    private var anchorFraction by mutableFloatStateOf(0f)
    private var lastFinger = 0f

    // Last confirmed movement direction: -1, 1, or 0 when unknown.
    private var direction = 0

    // Running animation of snapOffset towards the section under the finger.
    private var snapJob: Job? = null

    // True while a drag is in progress.
    var isDragging by mutableStateOf(false)
        private set

    // Animated value when idle; while dragging, a blend of the snapped section offset and the raw finger offset.
    fun displayFraction(): Float =
        if (!isDragging) {
            display.value
        } else {
            // Once the snap animation ends, sectionOffset holds its final value.
            val snapped = if (snapOffset.isRunning) snapOffset.value else sectionOffset
            (anchorFraction + SectionSnapShare * snapped +
                (1f - SectionSnapShare) * fingerOffset)
                .coerceIn(0f, 1f)
        }

    // Finger down: anchors the drag at the section nearest to the finger and returns that section.
    fun startDrag(finger: Float, sectionCount: Int): Int {
        snapJob?.cancel()
        // NaN equals nothing, so the next section change always launches a fresh snap animation.
        snapTarget = Float.NaN

        // The anchor is the section boundary nearest the finger. For example, finger 0.37 with 4
        // sections gives 1.48, which rounds to 1, so the anchor is at 0.25.
        anchorSection = (finger * sectionCount).roundToInt().coerceIn(0, sectionCount)
        anchorFraction = anchorSection.toFloat() / sectionCount
        currentSection = anchorSection
        fingerOffset = finger - anchorFraction
        sectionOffset = 0f
        lastFinger = finger
        direction = if (finger < anchorFraction) -1 else 1
        isDragging = true
        return anchorSection
    }

    // Drag: returns the new section when the finger enters another one, otherwise null.
    fun drag(finger: Float, sectionCount: Int, trackLength: Float, scope: CoroutineScope): Int? {
        if (!isDragging || trackLength <= 0f) return null
        val tick = 1f / sectionCount
        // The pixel threshold is converted to a track fraction; smaller finger moves leave the
        // direction unchanged.
        val axisDirection = SectionDirectionThreshold / trackLength
        val moved = when {
            finger > lastFinger + axisDirection -> 1
            finger < lastFinger - axisDirection -> -1
            else -> 0
        }
        if (moved != 0 && direction == 0) {
            direction = moved
        } else if (moved != 0 && moved == -direction) {
            // Direction reversed: re-anchor at the current section.
            direction = moved
            if (anchorSection != currentSection) {
                anchorSection = currentSection
                anchorFraction = currentSection.toFloat() / sectionCount
                scope.launch {
                    // The anchor now sits at the current section, so the section offset restarts
                    // from zero.
                    snapOffset.snapTo(0f)
                }
            }
            snapJob?.cancel()
        }
        lastFinger = finger
        val anchorOffset = finger - anchorFraction
        val bias = SectionTruncateBias / trackLength
        // toInt truncates towards zero, so the bias is added away from zero on either side. With
        // tick 0.25 and bias 0.06, an offset of 0.2 already counts as one section.
        val sectionsToFinger = ((
            if (anchorOffset >= 0f) anchorOffset + bias else anchorOffset - bias
        ) / tick).toInt()
        fingerOffset = anchorOffset
        sectionOffset = sectionsToFinger * tick
        val section = (anchorSection + sectionsToFinger).coerceIn(0, sectionCount)
        if (section == currentSection) return null // still within the same section
        currentSection = section

        // Animate the snap offset towards the new section instead of jumping to it.
        val targetTransform = sectionsToFinger * tick
        // When the animation is already heading to this target, it keeps running instead of
        // restarting.
        if (snapTarget == targetTransform && snapJob?.isActive == true) return section
        snapTarget = targetTransform
        snapJob?.cancel()
        snapJob = scope.launch {
            snapOffset.animateTo(targetTransform, SectionDragSnapAnimationSpec)
        }
        return section
    }

    // Release: settles the display on the target section and returns it.
    fun release(sectionCount: Int, scope: CoroutineScope): Int {
        val start = displayFraction()
        // While the snap animation is still running, the target is the section nearest the last
        // finger position instead of currentSection.
        val target = if (snapOffset.isRunning) {
            (lastFinger * sectionCount).roundToInt().coerceIn(0, sectionCount)
        } else {
            currentSection
        }
        snapJob?.cancel()
        // UNDISPATCHED starts snapping display to the blended position before isDragging turns
        // false, so displayFraction does not jump on release.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            display.snapTo(start)
            snapOffset.snapTo(0f)
            display.animateTo(target.toFloat() / sectionCount, SectionReleaseAnimationSpec)
        }
        isDragging = false
        return target
    }

    // Animates the display to the fraction unless it is already the target.
    suspend fun transitionTo(fraction: Float, animationSpec: AnimationSpec<Float>) {
        if (display.targetValue == fraction) return
        display.animateTo(fraction, animationSpec)
    }
}
