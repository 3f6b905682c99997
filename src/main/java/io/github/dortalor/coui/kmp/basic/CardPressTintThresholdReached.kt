/*
 * As a CancellationException, coroutines treat this as ordinary cancellation, not failure.
 */
package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

internal class CardPressTintThresholdReached : CancellationException(
    "Press tint reached the minimum visible progress",
)
