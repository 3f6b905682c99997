/*
 * Wraps a ViewConfiguration so that one value is replaced and each other listed property is
 * forwarded to the wrapped instance. The getters read base on every access rather than copying its
 * values.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.DpSize

/**
 * [ViewConfiguration] that delegates to [base] but reports [touchTarget] as the minimum
 * touch target size.
 */
internal class ExpandedTouchTargetConfiguration(
    private val base: ViewConfiguration,
    private val touchTarget: DpSize,
) : ViewConfiguration {
    /**
     * The size is returned as given, with no comparison against base's own minimum. A size smaller
     * than the platform default is therefore reported unchanged.
     */
    override val minimumTouchTargetSize: DpSize
        get() {
            return touchTarget
        }

    override val doubleTapMinTimeMillis: Long
        get() {
            return base.doubleTapMinTimeMillis
        }

    override val doubleTapTimeoutMillis: Long
        get() {
            return base.doubleTapTimeoutMillis
        }

    override val handwritingGestureLineMargin: Float
        get() {
            return base.handwritingGestureLineMargin
        }

    override val handwritingSlop: Float
        get() {
            return base.handwritingSlop
        }

    override val longPressTimeoutMillis: Long
        get() {
            return base.longPressTimeoutMillis
        }
    /**
     * The fling velocity bounds pass through untouched, so only touch-target sizing differs from
     * base.
     */
    override val maximumFlingVelocity: Float
        get() {
            return base.maximumFlingVelocity
        }
    override val minimumFlingVelocity: Float
        get() {
            return base.minimumFlingVelocity
        }
    override val touchSlop: Float
        get() {
            return base.touchSlop
        }
}
