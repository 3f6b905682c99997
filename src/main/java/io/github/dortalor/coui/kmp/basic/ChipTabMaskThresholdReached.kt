/*
 * Private CancellationException subtype carrying a fixed message about the press mask.
 */
package io.github.dortalor.coui.kmp.basic

import java.util.concurrent.CancellationException

private class ChipTabMaskThresholdReached :
    CancellationException("Press mask reached the minimum visible progress")
