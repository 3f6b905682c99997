package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

/**
 * Signals that the press mask reached its minimum visible progress.
 */
internal class PressMaskThresholdReached : CancellationException(
    "Press mask reached the minimum visible progress",
)
