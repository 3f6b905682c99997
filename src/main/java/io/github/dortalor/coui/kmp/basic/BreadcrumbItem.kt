/*
 * Holds one breadcrumb entry: a path plus optional display text.
 */
package io.github.dortalor.coui.kmp.basic

data class BreadcrumbItem(
    val path: String,
    val text: String? = null
)
