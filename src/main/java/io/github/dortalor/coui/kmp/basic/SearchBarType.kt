/*
 * Names two kinds of search bar: Instant and NonInstant.
 */
package io.github.dortalor.coui.kmp.basic

enum class SearchBarType { Instant, NonInstant }
