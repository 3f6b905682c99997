/*
 * Passes expand progress, source x and flags as lazily read lambdas, plus a fade callback.
 */
package io.github.dortalor.coui.kmp.basic

class SearchBarIconExpand(
    val progress: () -> Float,
    val sourceCenterX: () -> Float,
    val interactive: () -> Boolean,
    val touchMotionEnabled: () -> Boolean,
    val onFadeChange: (Boolean) -> Unit,
)
