/*
 * Internal enum naming a circle icon, either Arrow or Pause.
 */
package io.github.dortalor.coui.kmp.basic

internal enum class CircleIcon { Arrow, Pause }
