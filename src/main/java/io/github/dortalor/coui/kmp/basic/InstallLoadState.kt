/*
 * Names the four phases an install/load progress control can be in.
 */
package io.github.dortalor.coui.kmp.basic

enum class InstallLoadState {
    Idle,
    Loading,
    Paused,
    Failed,
}
