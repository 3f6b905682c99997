package io.github.dortalor.coui.kmp.basic

private class SelectionHolder(
    var day: Int?
) {
    /**
     * Starts null, separate from the day given at construction.
     */
    var fadingDay: Int? = null
}
