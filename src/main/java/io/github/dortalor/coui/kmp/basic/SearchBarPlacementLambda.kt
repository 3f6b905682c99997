/*
 * Wraps scope.placeSearchBarButton as a function object on Placeable.PlacementScope. It passes the
 * placeable, its x, y and width, and the search bar values captured at construction. Every
 * argument is fixed once the object is built, so new positions or progress need a new instance.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.layout.Placeable

private class SearchBarPlacementLambda(
    private val placeable: Placeable,
    private val x: Int,
    private val y: Int,
    private val width: Int,
    private val expand: SearchBarIconExpand,
    private val animatable: Animatable<Float, *>,
    private val info: SearchBarCapsuleInfo,
    private val progress: Float,
    private val geometry: SearchBarGeometry,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        scope.placeSearchBarButton(
            placeable, x, y, width, expand, animatable, info,
            progress, geometry,
        )
    }
}
