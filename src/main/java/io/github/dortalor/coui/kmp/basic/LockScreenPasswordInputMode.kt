/*
 * Picks the Setting or Desktop variant of the lock-screen password input.
 */
package io.github.dortalor.coui.kmp.basic

enum class LockScreenPasswordInputMode {
    Setting,
    Desktop,
}
