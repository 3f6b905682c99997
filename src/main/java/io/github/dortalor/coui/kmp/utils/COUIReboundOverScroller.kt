/*
 * Simulates scroll flings and edge spring-backs frame by frame. A fling first runs the physics
 * ahead of time in calculateFinalPosition to find how far and how long it would go, and scales
 * both by speed. During update it then replays that motion along a spring interpolator curve.
 * springBack or notifyEdgeReached instead aim at the nearest bound and step a damped spring with
 * rk4 until update reports rest. Every path shares position, velocity, endValue, config and the
 * step counter, so fling or springBack must be called before update drives frames.
 */
package io.github.dortalor.coui.kmp.utils

import kotlin.math.abs
import kotlin.math.max

class COUIReboundOverScroller(
    private val springBackTensionMultiple: Float = 0.83f,
    private val isScrollView: Boolean = true
) {

    private var velocity = 0.0
    private var finished = true
    private var count = 1
    /**
     * Seconds advanced per simulation step; fling takes it from the caller's frame interval and
     * update clamps it on each frame.
     */
    private var refreshTime = SOLVER_TIMESTEP_SEC
    /**
     * Fling distance in pixels and duration in milliseconds after speed scaling; curveStep reads
     * both, so they must be set before the spring pass in fling.
     */
    private var simulateSplineDistance = 0
    private var simulateSplineDuration = 0
    /**
     * Smallest per-step movement that keeps a rebound simulation going, picked from the fling
     * speed.
     */
    private var splineMinDelta = 0.0
    private var withSpring = false
    private var position = 0.0
    private var endValue = 0.0
    /**
     * Position that the first rk4 stage uses for its acceleration; notifyEdgeReached seeds it with
     * the edge.
     */
    private var tempPosition = 0.0
    private var tempVelocity = 0.0
    private var interpolator: COUISpringInterpolator? = null
    private var startTime = 0L
    private var tensionAdjusted = false
    private var isSpringBack = false
    private var startValue = 0.0
    private val flingFriction = FLING_FRICTION_NORMAL
    private val flingConfig = Config(
        friction = flingFriction.toDouble(),
        tension = 0.0
    )
    private val springBackConfig = Config(
        friction = SPRING_BACK_FRICTION.toDouble(),
        tension = SPRING_BACK_TENSION.toDouble()
    )
    /**
     * Active spring parameters; with tension 0 only friction slows the motion, and isAtRest then
     * ignores the distance to endValue.
     */
    private var config = flingConfig

    fun getVelocity(): Double = velocity

    fun setVelocity(velocity: Double) {
        this.velocity = velocity
    }

    fun getPosition(): Double = position

    fun getEndValue(): Double = endValue

    /**
     * At rest once speed is at most 20 and the position is either within 0.05 of endValue or
     * tension is zero.
     */
    fun isAtRest(): Boolean =
        abs(velocity) <= REST_SPEED_THRESHOLD_SPRING &&
            (abs(endValue - position) <= DISPLACEMENT_FROM_REST_THRESHOLD ||
                config.tension == 0.0)

    fun setAtRest() {
        endValue = position
        tempPosition = position
        velocity = 0.0
        isSpringBack = false
    }

    private fun setCurrentValue(value: Double, atRest: Boolean) {
        startValue = value
        if (!isScrollView) tempPosition = 0.0
        position = value
        if (atRest) setAtRest()
    }

    private fun setEndValue(value: Double) {
        // Setting the same target again leaves finished untouched.
        if (endValue == value) return
        startValue = position
        endValue = value
        finished = false
    }

    fun springBack(start: Int, min: Int, max: Int): Boolean {
        setCurrentValue(start.toDouble(), false)
        // Inside the bounds there is nothing to spring back, so a frictional config is restored
        // and no animation is reported.
        if (start in min..max) {
            config = Config(flingFriction.toDouble(), 0.0)
            return false
        }
        // Targets the violated bound: start -30 with min 0 and max 100 targets 0, and start 130
        // targets 100.
        setEndValue(if (start > max) max.toDouble() else min.toDouble())
        isSpringBack = true
        springBackConfig.applyFriction(SPRING_BACK_FRICTION.toDouble())
        // With the default multiple of 0.83 the raw tension 13.28 becomes about 133.5 after Config
        // conversion.
        springBackConfig.applyTension((springBackTensionMultiple * SPRING_BACK_TENSION).toDouble())
        config = springBackConfig
        return true
    }

    fun notifyEdgeReached(start: Int, edge: Int, min: Int, max: Int) {
        position = start.toDouble()
        // rk4 takes its first acceleration from tempPosition, so the edge, not start, drives the
        // first stage.
        tempPosition = edge.toDouble()
        tempVelocity = velocity
        springBack(start, min, max)
    }

    fun fling(
        start: Int,
        velocity: Int,
        nowMs: Long,
        frameIntervalSec: Float,
        min: Int = Int.MIN_VALUE,
        max: Int = Int.MAX_VALUE
    ) {
        splineMinDelta = splineMinDelta(abs(velocity).toFloat())
        finished = false
        initFling(start, velocity, nowMs)
        interpolator = COUISpringInterpolator(
            stiffness = DEFAULT_STIFFNESS,
            dampingRatio = DEFAULT_DAMPING_RATIO,
            velocity = velocity.toDouble(),
            responseCoefficient = 1.0f,
            velocityUnit = DEFAULT_VELOCITY_UNIT,
            isReverse = true
        )
        refreshTime = frameIntervalSec
        val durationScale = durationScale(abs(velocity).toFloat())
        val distanceScale = distanceScale(abs(velocity).toFloat())
        // Simulates toward the bound in the fling direction, which with the default bounds is
        // Int.MAX_VALUE or Int.MIN_VALUE.
        val boundaryX = if (velocity >= 0) max.toDouble() else min.toDouble()
        // The first pass steps rk4 to get the natural stop and duration, which are then scaled; at
        // 4000 px/s distance is scaled by 0.9 and duration by 1.05.
        val finalPosition = calculateFinalPosition(boundaryX, false)
        val distance = finalPosition[0] - start
        simulateSplineDistance = (distance * distanceScale).toInt()
        simulateSplineDuration = (finalPosition[1] * durationScale).toInt()
        // The second pass replays the interpolator curve with the scaled values, and its end,
        // clamped into [min, max], becomes the update target.
        val springFinalPosition = calculateFinalPosition(boundaryX, true)
        withSpring = true
        endValue = springFinalPosition[0].coerceIn(min, max).toDouble()
    }

    private fun initFling(startX: Int, velocityX: Int, nowMs: Long) {
        startTime = nowMs
        count = 1
        flingConfig.applyFriction(flingFriction.toDouble())
        flingConfig.applyTension(0.0)
        config = flingConfig
        setCurrentValue(startX.toDouble(), true)
        velocity = velocityX.toDouble()
    }

    // Runs the simulation to its end and restores the state afterwards; returns [final position, duration in ms].
    private fun calculateFinalPosition(
        boundaryX: Double,
        withSpringAnimation: Boolean
    ): IntArray {
        // Snapshot the state the loop changes; position and velocity are truncated to Int when
        // saved.
        var reachedBoundary = false
        val oldPosition = position.toInt()
        val oldVelocity = velocity.toInt()
        val oldCount = count
        val oldFinished = finished
        tempPosition = 0.0
        tempVelocity = 0.0
        count = 1
        // Depends on fling having cleared finished; the loop stops when speed drops under 5 or a
        // step moves less than splineMinDelta.
        while (!finished) {
            val oldX = position
            if (withSpringAnimation) {
                curveStep(count * refreshTime * 1000f / simulateSplineDuration)
            } else {
                reboundStep()
            }
            val newX = position
            if (abs(velocity) < SPLINE_MIN_VELOCITY) finished = true
            if (abs(newX - oldX) < splineMinDelta) finished = true
            // The sign product is zero or negative when a step reaches or crosses the boundary, so
            // position snaps there once and stepping goes on.
            if (
                boundaryX != -1.0 &&
                !reachedBoundary &&
                (oldX - boundaryX) * (newX - boundaryX) <= 0.0
            ) {
                position = boundaryX
                reachedBoundary = true
            }
        }
        val result = intArrayOf(position.toInt(), 0)
        // Seconds simulated: 60 steps at 0.016 s give 0.96 s, returned as 960 ms.
        val duration = count * refreshTime

        position = oldPosition.toDouble()
        velocity = oldVelocity.toDouble()
        count = oldCount
        tempPosition = 0.0
        tempVelocity = 0.0
        finished = oldFinished

        result[1] = (1000 * duration).toInt()
        return result
    }

    private fun curveStep(progress: Float) {
        val interpolator = this.interpolator ?: return
        // progress runs from 0 at the start to 1 at the scaled duration; speed per unit of
        // progress becomes per second by dividing by duration in ms and multiplying by 1000.
        position = simulateSplineDistance * interpolator.getInterpolation(progress) + startValue
        velocity = (simulateSplineDistance * interpolator.getSpeed(progress) / simulateSplineDuration * 1000f).toDouble()
        count++
    }

    private fun reboundStep() {
        // On the first fling step only, speeds up to 10000 get a fixed friction assigned raw,
        // without Config conversion; faster flings keep the converted 1.6.
        if (!isSpringBack && count == 1) {
            val speed = abs(velocity)
            if (speed > MID_VELOCITY_ADJUST_FRICTION && speed < MAX_VELOCITY_ADJUST_FRICTION) {
                config.friction = MID_FLING_BASE_FRICTION
            } else if (speed <= MID_VELOCITY_ADJUST_FRICTION) {
                config.friction = SLOW_FLING_BASE_FRICTION
            }
        }

        rk4(refreshTime)
        count++
    }

    /**
     * Fourth-order Runge-Kutta step of a spring pulling toward endValue, with acceleration (target
     * - x) * tension - friction * v; the last stage is kept in tempPosition and tempVelocity.
     */
    private fun rk4(deltaTime: Float) {
        val x = position
        val v = velocity
        val tension = config.tension
        val friction = config.friction
        val target = endValue
        val dt = deltaTime.toDouble()

        val a1 = (target - tempPosition) * tension
        val v1 = v
        val x2 = x + v1 * dt / 2.0
        val v2 = v + a1 * dt / 2.0
        val a2 = (target - x2) * tension - friction * v2
        val v3 = v + a2 * dt / 2.0
        val x3 = x + v2 * dt / 2.0
        val a3 = (target - x3) * tension - friction * v3
        val v4 = v + a3 * dt
        val x4 = x + v3 * dt
        val a4 = (target - x4) * tension - friction * v4

        // RK4_WEIGHT is close to the classic 1/6 weighting of the four stage slopes.
        val dxdt = RK4_WEIGHT * (v1 + 2.0 * (v2 + v3) + v4)
        val dvdt = RK4_WEIGHT * (a1 + 2.0 * (a2 + a3) + a4)
        val newX = x + dxdt * dt
        val newV = v + dvdt * dt

        position = newX
        velocity = newV
        tempPosition = x4
        tempVelocity = v4
    }

    fun update(nowMs: Long, frameDeltaSec: Float): Boolean {
        // Clamps the step: 0.004 s becomes 0.008, 0.016 stays, and anything above 0.025, such as a
        // 0.05 s stall, falls back to 0.008.
        refreshTime = max(MIN_FRAME_INTERVAL, frameDeltaSec)
        if (refreshTime > ERROR_THRESHOLD) {
            refreshTime = MIN_FRAME_INTERVAL
        }

        if (isSpringBack) {
            if (isAtRest()) return false

            val oldPos = position
            val gap = abs(endValue - position)
            // The first frame within 180 px only raises the flag; later frames within 0.25 px snap
            // to endValue and end the spring-back.
            if (!tensionAdjusted && gap < SPRING_BACK_ADJUST_THRESHOLD) {
                tensionAdjusted = true
            } else if (gap < SPRING_BACK_STOP_THRESHOLD) {
                position = endValue
                tensionAdjusted = false
                isSpringBack = false
                return false
            }

            // Keeps stepping until the frame moves more than 0.5 px or the spring settles, so each
            // frame that returns true shows motion.
            do {
                rk4(refreshTime)
            } while (!(abs(oldPos - position) > MIN_UPDATE_ONE_STEP || !isSpringBack || isAtRest()))

            count++
            return true
        }

        if (isAtRest()) return false

        val oldX = position
        if (!withSpring) {
            reboundStep()
        } else {
            if (simulateSplineDuration <= 0) return false
            val elapsed = max(nowMs - startTime, 0L)
            // Elapsed ms divided by duration ms gives the curve progress.
            curveStep(elapsed.toFloat() / simulateSplineDuration)
        }

        val newX = position
        if (!withSpring && abs(newX - oldX) < splineMinDelta) return false
        if (withSpring && abs(velocity) < SPLINE_MIN_VELOCITY) return false
        // Reaching or crossing endValue ends exactly on it: end 500, old 490 and new 505 give -50,
        // which snaps to 500.
        if ((oldX - endValue) * (newX - endValue) <= 0.0) {
            position = endValue
            return false
        }

        return !velocity.isNaN() && !position.isNaN()
    }

    private fun splineMinDelta(velocity: Float) = when {
        velocity <= 5000f -> 0.2
        velocity <= 8000f -> 0.3
        else -> 0.35
    }

    private fun distanceScale(velocity: Float) = when {
        velocity <= 2000f -> 1f
        // Linear blend between bands: 4000 px/s gives 0.9 and 15000 px/s gives 0.6.
        velocity <= 6000f -> 1f - (velocity - 2000f) / 4000f * (1f - 0.8f)
        velocity <= 10000f -> 0.8f
        velocity <= 20000f -> 0.8f - (velocity - 10000f) / 10000f * 0.4f
        else -> 0.4f
    }

    private fun durationScale(velocity: Float) = when {
        velocity <= 2000f -> 1.3f
        // 4000 px/s gives 1.05 and 15000 px/s gives 0.65.
        velocity <= 6000f -> 1.3f - (velocity - 2000f) / 4000f * (1.3f - 0.8f)
        velocity <= 10000f -> 0.8f
        velocity <= 20000f -> 0.8f - (velocity - 10000f) / 10000f * 0.3f
        else -> 0.5f
    }

    /**
     * Stores spring parameters converted through fixed linear maps, in which zero stays zero.
     */
    private class Config(friction: Double, tension: Double) {

        var friction: Double = frictionFromOrigami(friction)

        var tension: Double = tensionFromOrigami(tension)

        fun applyFriction(value: Double) {
            friction = frictionFromOrigami(value)
        }

        fun applyTension(value: Double) {
            tension = tensionFromOrigami(value)
        }

        /**
         * 12.19 becomes 37.57 and 0.2 becomes 1.6.
         */
        private fun frictionFromOrigami(value: Double) =
            if (value.toFloat() == 0f) {
                0.0
            } else {
                ((value.toFloat() - 8f) * 3f + 25f).toDouble()
            }

        private fun tensionFromOrigami(value: Double) =
            if (value.toFloat() == 0f) {
                0.0
            } else {
                ((value.toFloat() - 30f) * 3.62f + 194f).toDouble()
            }
    }

    private companion object {
        const val DEFAULT_DAMPING_RATIO = 1.15
        const val DEFAULT_STIFFNESS = 40.0
        const val DEFAULT_VELOCITY_UNIT = 15000f
        const val RK4_WEIGHT = 0.16699999570846558

        const val MAX_VELOCITY_ADJUST_FRICTION = 10000.0
        const val MID_VELOCITY_ADJUST_FRICTION = 4000.0
        const val MID_FLING_BASE_FRICTION = 2.5
        const val SLOW_FLING_BASE_FRICTION = 2.5
        const val FLING_FRICTION_NORMAL = 0.2f

        const val SPRING_BACK_TENSION = 16f
        const val SPRING_BACK_FRICTION = 12.19f

        const val SPLINE_MIN_VELOCITY = 5.0
        const val REST_SPEED_THRESHOLD_SPRING = 20.0
        const val DISPLACEMENT_FROM_REST_THRESHOLD = 0.05
        const val MIN_FRAME_INTERVAL = 0.008f
        const val MIN_UPDATE_ONE_STEP = 0.5
        const val SOLVER_TIMESTEP_SEC = 0.016f
        const val ERROR_THRESHOLD = 0.025f
        const val SPRING_BACK_ADJUST_THRESHOLD = 180.0
        const val SPRING_BACK_STOP_THRESHOLD = 0.25
    }
}
