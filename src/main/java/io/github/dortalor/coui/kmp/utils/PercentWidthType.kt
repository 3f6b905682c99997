/*
 * Selects the layout variant that the node passes unchanged to PercentWidthDefaults.resolve.
 */
package io.github.dortalor.coui.kmp.utils

enum class PercentWidthType {
    Default,
    List,
    CardList,
}
