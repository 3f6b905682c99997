package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

/**
 * Signals that the press mask reached its minimum visible progress.
 */
private class PressMaskThresholdReached : CancellationException(
    "Press mask reached the minimum visible progress",
)
