/*
 * Shared mutable geometry for one cascading menu session. Layout code writes the rectangles,
 * coordinates, direction and clip band, and pointer and animation code reads them back. Only
 * submenu and enterPivot are snapshot state, so only changes to them trigger recomposition; the
 * other fields are plain vars read when used. The band methods move a title-bar clip toward the
 * full panel as progress goes from 0 to 1, and the hit tests decide which panel owns a point.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.basic.PopupGravityPath

/**
 * 菜单一次展开会话内**跨子节点共享的可变状态**：几何坐标（[LayoutCoordinates]）、展开方向、子面板几何、
 * 标题栏裁切带（[setBand]/[bandTop]/[bandHeight]）、入场 pivot。
 */
@Stable
internal class CascadeGeometryHolder {
    var mainRectLocal: Rect? = null
    var mainCoordinates: LayoutCoordinates? = null
    var submenu: SubmenuGeometry? by mutableStateOf(null)
    var subRectLocal: Rect? = null

    /** 真实展开方向 */
    var gravityPath: PopupGravityPath = PopupGravityPath.None

    /** 子菜单入场所用的 pivot */
    var enterPivot: TransformOrigin by mutableStateOf(TransformOrigin.Center)

    /** 子面板外观节点与 motion 节点的布局坐标，供窗口坐标→局部坐标换算 */
    var subPanelCoordinates: LayoutCoordinates? = null
    var subMotionCoordinates: LayoutCoordinates? = null

    /** 标题栏在父面板坐标系中的裁切带 */
    private var bandCompact = false
    private var bandClipTop = 0f
    private var bandClipHeight = 0f

    /** 父菜单展开前的顶部偏移（父坐标系） */
    var availableTopOffset: Float = Float.NEGATIVE_INFINITY

    /** 设置裁切带（compact=false 时 [bandTop]/[bandHeight] 不做裁切） */
    fun setBand(compact: Boolean, clipTop: Float, clipHeight: Float) {
        bandCompact = compact
        bandClipTop = clipTop
        bandClipHeight = clipHeight
    }

    /** 当前裁切顶/高（progress=1→顶归 0、高=height；progress=0→裁切带的顶/高） */
    fun bandTop(progress: Float): Float =
        if (!bandCompact) 0f else lerp(bandClipTop, 0f, progress.coerceIn(0f, 1f))

    fun bandHeight(progress: Float, height: Float): Float {
        if (!bandCompact) return height
        val top = bandTop(progress)
        // The height is clamped so that top plus height never exceeds height. For example, clipTop
        // 40, clipHeight 100, height 300 and progress 0.5 give top 20 and a lerp of 200, which
        // lies within 0..280.
        return lerp(bandClipHeight, height, progress.coerceIn(0f, 1f)).coerceIn(0f, (height - top).coerceAtLeast(0f))
    }

    fun isInMain(x: Float, y: Float): Boolean {
        val main = mainRectLocal ?: return false
        // The bounds are inclusive, so a point on the border counts as inside.
        return x >= main.left && x <= main.right && y >= main.top && y <= main.bottom
    }

    private fun isInSub(x: Float, y: Float): Boolean {
        val sub = subRectLocal ?: return false
        return x >= sub.left && x <= sub.right && y >= sub.top && y <= sub.bottom
    }

    /** 点落在主面板但**不在**子面板内。
     *  子面板叠在主面板之上，两 rect 重叠区判给子 → `&& !isInSub`。 */
    fun isInMainOnly(x: Float, y: Float): Boolean = isInMain(x, y) && !isInSub(x, y)
}
