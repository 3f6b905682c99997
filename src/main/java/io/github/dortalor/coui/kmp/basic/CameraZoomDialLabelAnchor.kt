package io.github.dortalor.coui.kmp.basic

/** A stop label drawn in the last frame: its zoom [value] and its point ([x], [y]) on the dial. */
internal class CameraZoomDialLabelAnchor(val value: Float, val x: Float, val y: Float)
