/*
 * Wraps applySearchBarGraphicsLayer as a function object on GraphicsLayerScope, passing the values
 * captured at construction and then the scope. Because progress is a captured Float, a changed
 * progress needs a new instance.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope

private class SearchBarGraphicsLayerLambda(
    private val expand: SearchBarIconExpand,
    private val animatable: Animatable<Float, *>,
    private val info: SearchBarCapsuleInfo,
    private val progress: Float,
    private val geometry: SearchBarGeometry,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        applySearchBarGraphicsLayer(
            expand, animatable, info, progress, geometry, scope,
        )
    }
}
