/*
 * Holds mutable switch feedback state: the last checked value and an armed flag.
 */
package io.github.dortalor.coui.kmp.preference

internal class SwitchLoadingPreferenceFeedback(
    var lastChecked: Boolean,
) {
    var armed: Boolean = false
}
