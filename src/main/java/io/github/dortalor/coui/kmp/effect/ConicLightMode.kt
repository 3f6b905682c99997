/*
 * Names the conic light effect's states: off, playing or dragging.
 */
package io.github.dortalor.coui.kmp.effect

enum class ConicLightMode {
    Off,
    Playing,
    Dragging,
}
