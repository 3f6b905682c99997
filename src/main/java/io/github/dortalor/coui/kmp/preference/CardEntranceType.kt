package io.github.dortalor.coui.kmp.preference

/**
 * Style of the [CardEntrancePreference].
 */
enum class CardEntranceType {
    /**
     * Small card style.
     */
    Small,

    /**
     * Large card style.
     */
    Large,
}
