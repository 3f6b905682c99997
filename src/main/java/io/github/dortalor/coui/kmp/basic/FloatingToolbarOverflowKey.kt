package io.github.dortalor.coui.kmp.basic

/**
 * A member-less singleton whose only value is its identity.
 */
internal object FloatingToolbarOverflowKey
