/*
 * A data class of three flags, so instances compare and hash by value.
 */
package io.github.dortalor.coui.kmp.basic

internal data class LevelPhase(val topDown: Boolean, val level: Boolean, val inRange: Boolean)
