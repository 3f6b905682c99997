package io.github.dortalor.coui.kmp.basic

/** 进度圆的状态。 */
enum class CircularProgressState { Normal, Paused, Error }
