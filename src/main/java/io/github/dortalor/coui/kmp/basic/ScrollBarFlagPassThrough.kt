package io.github.dortalor.coui.kmp.basic

/**
 * Returns the given flag unchanged.
 */
private suspend fun scrollBarFlagPassThrough(value: Boolean): Boolean = value
