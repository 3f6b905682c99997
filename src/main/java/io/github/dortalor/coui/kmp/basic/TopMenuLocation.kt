/*
 * Pairs a CameraTopMenuItem with the group and index that locate it.
 */
package io.github.dortalor.coui.kmp.basic

internal class TopMenuLocation(val group: Int, val index: Int, val item: CameraTopMenuItem)
