package io.github.dortalor.coui.kmp.utils

/**
 * Curated OPlus / Android haptic effects used by COUI components.
 *
 * Android implementation maps these effects to private OPlus haptic feedback constants when
 * available and falls back to documented framework haptic feedback constants when they are not.
 */
enum class CouiHapticEffect {
    /**
     * Adding a constant requires a matching branch in the Android hapticChain, whose when has no
     * else.
     */
    Switch,
    Strength,
    ScrollEdge,
    LongVibrate,
    KeyboardTouch,
    ShortTripleVibrate,
    SteppingShort,
    EdgeShort,
    EdgeSqueeze,
    Press,
    Small,
}

/**
 * Name under which some callers pass a [CouiHapticEffect].
 */
typealias CouiHapticFeedbackType = CouiHapticEffect
