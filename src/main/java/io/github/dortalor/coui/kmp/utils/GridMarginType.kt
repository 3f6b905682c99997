/*
 * Names two grid margin sizes, Small and Large; no values attach to them here.
 */
package io.github.dortalor.coui.kmp.utils

enum class GridMarginType {
    Small,
    Large
}
