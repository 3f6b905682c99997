package io.github.dortalor.coui.kmp.utils

/**
 * Only two margin variants exist.
 */
internal enum class GridMarginType {
    Small,
    Large
}
