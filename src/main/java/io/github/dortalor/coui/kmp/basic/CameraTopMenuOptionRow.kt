/*
 * Immutable row of string options under a key, with a selected index and an optional title.
 */
package io.github.dortalor.coui.kmp.basic

data class CameraTopMenuOptionRow(
    val key: String,
    val options: List<String>,
    val selectedIndex: Int,
    val title: String? = null,
)
