package io.github.solvebex.bandspoof

/** A framework bound to the app, as the chooser lists it; only [usable] ones can be selected. */
data class FrameworkChoice(
    val id: Int,
    val label: String,
    val selected: Boolean,
    val usable: Boolean,
)
