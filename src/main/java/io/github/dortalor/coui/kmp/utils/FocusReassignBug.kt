package io.github.dortalor.coui.kmp.utils

/**
 * Whether the platform's text field loses focus right after it is given focus while its owner is
 * being recomposed into another state. Where it does, the search bar keeps its input field disabled
 * until a tap expands it. Android's text field keeps the focus it is given.
 */
internal val hasFocusReassignBug: Boolean = false
