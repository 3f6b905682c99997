package io.github.dortalor.coui.kmp.basic

/** Backdrop styles for a camera hint; [None] draws no backdrop. */
enum class CameraHintBackground { Dark, Light, None }
