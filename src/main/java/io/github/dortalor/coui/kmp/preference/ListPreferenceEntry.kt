/*
 * One list choice with text, an optional summary, and an enabled flag that defaults to true.
 */
package io.github.dortalor.coui.kmp.preference

data class ListPreferenceEntry(
    val text: String,
    val summary: String? = null,
    val enabled: Boolean = true,
)
