/*
 * Holds an index bar's touch and bubble state. Selected row, external key and bubble text, icon
 * flag and position are Compose snapshot state, so composition that reads them updates when they
 * change. A touch runs beginTouch, which clears the external key so highlightedRow falls back to
 * selectedRow, and then endTouch. Bubble alpha and scale are driven by two jobs: showBubble
 * animates both to 1, and hideBubbleLater fades them to 0 and 0.8 after a wait. Each cancels the
 * other's pending hide or appear, and resetForTouch cancels both.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * IndexBar 的手指交互与气泡状态（选中行、外部联动 key、气泡文字/位置及其 alpha/scale 动画）。
 */
internal class IndexBarState(initialExternalKey: String?) {
    /**
     * -1 means no row, so highlightedRow yields -1 when nothing is selected and no external key
     * resolves.
     */
    private val selectedRowState = mutableIntStateOf(-1)
    private val externalKeyState = mutableStateOf(initialExternalKey)
    private val bubbleTextState = mutableStateOf("")
    private val bubbleIsCollectState = mutableStateOf(false)
    private val bubbleCenterYState = mutableFloatStateOf(0f)
    /**
     * inTouch and displayKey are plain fields, not snapshot state, so writing them does not by
     * itself trigger recomposition.
     */
    var inTouch = false
    var displayKey = ""
    /**
     * The start values 0 and 0.8 are the same hidden values that hideBubbleLater and resetForTouch
     * return to.
     */
    val bubbleAlpha = Animatable(0f)
    val bubbleScale = Animatable(0.8f)
    private var appearJob: Job? = null
    private var hideJob: Job? = null

    /** 当前选中的条目 index（没选中时为 -1） */
    var selectedRow: Int
        get() = selectedRowState.intValue
        set(value) { selectedRowState.intValue = value }

    /** 外部联动用的"当前条目 key"，可为 null */
    var externalKey: String?
        get() = externalKeyState.value
        set(value) { externalKeyState.value = value }

    /**
     * 高亮行：取 [externalKey] 所对应的行；拿不到 externalKey 或反查不到时回落到 [selectedRow]。
     */
    fun highlightedRow(rows: IndexRows, allKeys: List<String>, hasValue: BooleanArray): Int =
        externalKey
            ?.let { key -> rows.displayY(key, allKeys) }
            ?.let() { y -> rows.select(y, hasValue)?.rowIndex }
            ?: selectedRow

    /** 当前气泡展示的文字 */
    var bubbleText: String
        get() = bubbleTextState.value
        set(value) { bubbleTextState.value = value }

    /** 当前气泡是否正在展示收藏图标 */
    var bubbleIsCollect: Boolean
        get() = bubbleIsCollectState.value
        set(value) { bubbleIsCollectState.value = value }

    /** 气泡在 IndexBar 本地坐标系下的 y */
    var bubbleCenterY: Float
        get() = bubbleCenterYState.floatValue
        set(value) { bubbleCenterYState.floatValue = value }

    /** 手指按下：之后的高亮跟随手指（[selectedRow]），新的一次触摸重新上报当前 key。 */
    fun beginTouch() {
        inTouch = true
        externalKey = null
        displayKey = ""
    }

    /** 手指抬起或取消。 */
    fun endTouch() {
        inTouch = false
    }

    /** 显示（[showBubble]）或延迟隐藏（[hideBubbleLater]）气泡，直到所启动的动画结束才返回。 */
    suspend fun animateBubble(visible: Boolean, isTouchMove: Boolean) = coroutineScope {
        if (visible) showBubble(this, isTouchMove) else hideBubbleLater(this)
    }

    /**
     * Cancels both jobs and snaps the bubble to hidden, so the next showBubble starts its 350 ms
     * animation from 0 and 0.8.
     */
    fun resetForTouch(scope: CoroutineScope) {
        hideJob?.cancel()
        appearJob?.cancel()
        scope.launch {
            bubbleAlpha.snapTo(0f)
            bubbleScale.snapTo(0.8f)
        }
    }

    /**
     * 打开气泡：先取消挂起的 hideJob；snapAlpha 为 true 时 alpha 直接 snap 到 1；
     * 若出现动画尚未在跑，则同时把 alpha/scale 动画到 1。
     */
    fun showBubble(scope: CoroutineScope, snapAlpha: Boolean) {
        // Stops a pending or running fade so it cannot pull alpha and scale back down while the
        // bubble is being shown.
        hideJob?.cancel()
        if (snapAlpha) {
            scope.launch { bubbleAlpha.snapTo(1f) }
        }
        // While an appear animation is still running, repeated calls only do the optional alpha
        // snap and do not restart it.
        if (appearJob?.takeIf { it.isActive } != null) return
        appearJob = scope.launch {
            launch {
                bubbleAlpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(durationMillis = 350, easing = MoveEase),
                )
            }
            launch {
                bubbleScale.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(durationMillis = 350, easing = MoveEase),
                )
            }
        }
    }

    /** 延迟 1000ms 后取消出现动画，并把气泡淡出、缩回 0.8 */
    fun hideBubbleLater(scope: CoroutineScope) {
        // Cancelling the earlier hide restarts the 1000 ms wait, so calls keep pushing the fade
        // back.
        hideJob?.cancel()
        hideJob = scope.launch {
            delay(1000)
            // Cancelling here also leaves appearJob inactive, so a later showBubble can launch a
            // new appear animation.
            appearJob?.cancel()
            launch {
                bubbleAlpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(durationMillis = 300, easing = MoveEase),
                )
            }
            launch {
                bubbleScale.animateTo(
                    targetValue = 0.8f,
                    animationSpec = tween(durationMillis = 300, easing = MoveEase),
                )
            }
        }
    }
}
