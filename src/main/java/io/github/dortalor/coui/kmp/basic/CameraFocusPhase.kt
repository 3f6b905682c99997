/*
 * Names six display stages of the camera focus indicator.
 */
package io.github.dortalor.coui.kmp.basic

enum class CameraFocusPhase { Hidden, Appear, Shown, Restore, Dimmed, FadeOut }
