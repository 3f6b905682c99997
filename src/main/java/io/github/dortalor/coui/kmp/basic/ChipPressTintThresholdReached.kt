/*
 * A CancellationException subclass with a fixed message about the press tint threshold.
 */
package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

internal class ChipPressTintThresholdReached : CancellationException(
    "Press tint reached the minimum visible progress",
)
