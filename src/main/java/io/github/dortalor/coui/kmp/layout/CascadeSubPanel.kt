/*
 * Receives relayed pointer events for a submenu panel and feeds two consumers. The spot light gets
 * coordinates local to the appearance node, and the touch motion gets coordinates local to the
 * motion node plus a velocity from a VelocityTracker. A gesture starts only when down can map the
 * point to the motion node. Until then, move and up are ignored for motion, and up or cancel ends
 * the gesture through release.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import io.github.dortalor.coui.kmp.basic.PopupRelayTarget
import io.github.dortalor.coui.kmp.basic.PopupSpotLight
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import kotlinx.coroutines.CoroutineScope

/**
 * 子菜单的公共指针 target：把指针事件（按下/移动形变 + 速度追踪 + 抬起 release + 取消）转给 [touchMotion]，
 * [lightEnabled] 为 true 时同时交给 [spotLight] 绘制高光。
 *
 * [geometryHolder] 提供子面板的窗口坐标→自身局部坐标换算。
 */
internal class CascadeSubPanel(
    private val geometryHolder: CascadeGeometryHolder,
    private val spotLight: PopupSpotLight,
    private val touchMotion: TouchMotionState,
    private val scope: CoroutineScope,
    private val density: Density,
    private val lightEnabled: () -> Boolean,
) : PopupRelayTarget {
    /**
     * 把窗口坐标换成子面板**外观节点**（[CascadeGeometryHolder.subPanelCoordinates]）的局部坐标；未挂载时为 null。
     */
    private fun lightPoint(window: Offset): Offset? =
        geometryHolder.subPanelCoordinates?.takeIf { it.isAttached }?.windowToLocal(window)

    /**
     * 把窗口坐标换成子面板**motion 节点**（[CascadeGeometryHolder.subMotionCoordinates]）的局部坐标；未挂载时为 null。
     */
    private fun motionPoint(window: Offset): Offset? =
        geometryHolder.subMotionCoordinates?.takeIf { it.isAttached }?.windowToLocal(window)

    /**
     * True between a down that mapped successfully and the following release; it keeps move and up
     * from acting without a matching down.
     */
    private var tracking = false
    private val tracker = VelocityTracker()

    override fun down(windowPosition: Offset, uptimeMillis: Long) {
        if (lightEnabled()) lightPoint(windowPosition)?.let { spotLight.onDown(it) }  // 高光用外观节点的局部坐标
        // 形变中心用 motion 节点的局部坐标
        motionPoint(windowPosition)?.let {
            tracking = true
            // Clears samples left from the previous gesture so the release velocity reflects only
            // this one.
            tracker.resetTracking()
            tracker.addPosition(uptimeMillis, it)
            touchMotion.touching = true
            touchMotion.down(density, it, scope)
        }
    }

    override fun move(windowPosition: Offset, uptimeMillis: Long) {
        if (lightEnabled()) lightPoint(windowPosition)?.let { spotLight.onMove(it) }
        if (!tracking) return
        motionPoint(windowPosition)?.let {
            tracker.addPosition(uptimeMillis, it)
            touchMotion.move(density, it, scope)
        }
    }

    override fun up(windowPosition: Offset, uptimeMillis: Long) {
        if (lightEnabled()) lightPoint(windowPosition)?.let { spotLight.onUp(it) }
        if (!tracking) return
        // If the motion node is detached at up, the final sample is skipped and the velocity comes
        // from earlier points.
        motionPoint(windowPosition)?.let { tracker.addPosition(uptimeMillis, it) }
        val v = tracker.calculateVelocity()
        release(v.x, v.y)
    }

    override fun cancel() {
        // Runs whether or not lightEnabled is true.
        spotLight.extinguish()
        // 取消时兜底释放，避免停留在按压态
        if (tracking) release(0f, 0f)
    }

    private fun release(vx: Float, vy: Float) {
        // Cleared before touchMotion.release so that stray move or up events afterwards are
        // ignored.
        tracking = false
        touchMotion.touching = false
        touchMotion.release(density, vx, vy, scope)
    }
}
