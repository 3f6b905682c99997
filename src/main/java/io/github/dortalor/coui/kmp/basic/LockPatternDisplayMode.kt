/*
 * Five display modes for the lock pattern, including two fingerprint outcomes.
 */
package io.github.dortalor.coui.kmp.basic

enum class LockPatternDisplayMode {
    Correct,
    Animate,
    Wrong,
    FingerprintMatch,
    FingerprintNoMatch,
}
