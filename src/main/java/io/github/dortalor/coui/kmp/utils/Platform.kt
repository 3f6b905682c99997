package io.github.dortalor.coui.kmp.utils

/**
 * Adding an entry breaks every exhaustive when expression written over this enum.
 */
enum class Platform {
    Android,
    IOS,
    Desktop,
    WasmJs,
    MacOS,
    Js,
}

/** The platform this build runs on. */
fun platform(): Platform = Platform.Android
