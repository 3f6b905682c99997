/*
 * Runs a two-phase transition between the previous and the new ordered list of toolbar keys, and
 * exposes the state a UI needs to draw it. update either snaps straight to the target or calls
 * start, which merges the old and new keys, tags each key with a role and records changed first
 * and last keys. runTransition then launches a job that grows gapScale to 0.75 and, in phase 2,
 * shrinks the gap while the progress spring runs, before finishAt commits the endpoint. A running
 * transition reverses when the target returns to fromKeys and resumes forward when it returns to
 * toKeys; any other target snaps to the current endpoint and starts again. entries and
 * rememberItems keep leaving keys drawable by caching their last items.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.mutableIntStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 工具栏条目集合动画状态机。它只决定展示顺序与动画阶段，测量（含收纳分区）由 UI 层完成。
 *
 * [settled] 在回到稳态时递增，供 UI 观察。
 */
internal class FloatingToolbarItemsAnimator(private val scope: CoroutineScope) {
    /**
     * Key list at rest; only snapTo and finishAt replace it.
     */
    var committed: List<Any> = emptyList()
        private set

    var committedInset = 0
        private set

    /**
     * Merged list that includes leaving keys; it is non-empty only while phase is not 0.
     */
    var animating: List<Any> = emptyList()
        private set

    // 0 = 稳态，1 = gap 放大，2 = 移位
    var phase = 0
        private set

    // 1 = 新出现，0 = 保留，-1 = 退场
    var roles: Map<Any, Int> = emptyMap()
        private set

    /**
     * These four are set in start, and are null when the first (or last) key is the same before
     * and after.
     */
    var appearingFirst: Any? = null
        private set

    var appearingLast: Any? = null
        private set

    var disappearingFirst: Any? = null
        private set

    var disappearingLast: Any? = null
        private set

    var idleCount = 0
        private set

    /**
     * Set to the negation of the growing flag passed to start.
     */
    var gapEnlarging = false
        private set

    var insetFrom = 0
        private set

    var insetTo = 0
        private set

    /**
     * start replaces this and progress with fresh instances, so each transition begins from 0.
     */
    var gapScale: Animatable<Float, AnimationVector1D> = Animatable(0f)
        private set

    var progress: Animatable<Float, AnimationVector1D> = Animatable(0f)
        private set

    // 单调的"已结算"计数（回到稳态时 +1），供 UI 观察。
    private val settleCount = mutableIntStateOf(0)
    val settled: Int
        get() = settleCount.intValue

    // 读 settleCount 使读取方订阅结算计数；其值恒 ≥ 0，故总是返回 phase。
    val phaseNow: Int get() = if (settleCount.intValue >= 0) phase else 0

    // 意图目标（不被 phase 影响）；null 表示尚未收到过目标。
    private var target: List<Any>? = null

    /**
     * Returns false until update has received a target.
     */
    fun isTargetShown(key: Any): Boolean = target?.contains(key) == true

    // 当前屏上的 key 集合：稳态 = committed；动画 = animating（含正在退场的 key）。
    private fun rendered(): Collection<Any> = if (phase == 0) committed else animating

    // 按 liveKeys 顺序映射 items，再追加屏上正在退场、且在 [lastItems] 中有记录的 key（收纳键除外），标为已移除。
    fun entries(items: List<FloatingToolbarItem>, liveKeys: List<Any>): List<FloatingToolbarItemEntry> {
        val live = liveKeys.toHashSet()
        val result = ArrayList<FloatingToolbarItemEntry>(items.size + 1)
        // liveKeys must hold at least items.size entries, because item i is paired with
        // liveKeys[i].
        items.forEachIndexed { index, item -> result.add(FloatingToolbarItemEntry(liveKeys[index], item, removed = false)) }
        for (key in rendered()) {
            if (key in live || key == FloatingToolbarOverflowKey) continue
            // A leaving key with no cached item is skipped and not drawn.
            val real = lastItems[key] ?: continue
            result.add(FloatingToolbarItemEntry(key, real, removed = true))
        }
        return result
    }

    // 上一次渲染的 key → item，供退场条目查找。
    private var lastItems: Map<Any, FloatingToolbarItem> = emptyMap()

    fun rememberItems(entries: List<FloatingToolbarItemEntry>) {
        // If keys repeat, associate keeps the last entry for that key.
        lastItems = entries.associate { it.key to it.item }
    }

    // 上一轮宽度；宽度变化时直接落到新状态，不做过渡。
    private var lastToolbarWidth = Int.MIN_VALUE
    private var job: Job? = null
    /**
     * True while the running job heads back toward fromKeys.
     */
    private var rollingBack = false

    // 进行中过渡的起止 key 列表，用于中途改向：目标回到 [fromKeys] 则反向，回到 [toKeys] 则正向。
    private var fromKeys: List<Any> = emptyList()
    private var toKeys: List<Any> = emptyList()

    fun update(newTarget: List<Any>, inset: Int, growing: Boolean, toolbarWidth: Int, animate: Boolean) {
        val previousTarget = target
        target = newTarget
        val toolbarWidthChanged = toolbarWidth != lastToolbarWidth
        lastToolbarWidth = toolbarWidth
        // The first call always snaps, because previousTarget is null.
        if (previousTarget == null || !animate || toolbarWidthChanged) {
            // 无旧目标、不做动画或宽度变化时直接落到新状态。
            if (phase != 0 || committed != newTarget || committedInset != inset) snapTo(newTarget, inset)
            return
        }
        // An unchanged target does nothing, even in the middle of a transition.
        if (newTarget == previousTarget) return
        when {
            phase == 0 -> start(newTarget, inset, growing)
            // Reversing reuses the same Animatables, so motion continues from their current
            // values.
            newTarget == fromKeys -> if (!rollingBack) runTransition(false)
            newTarget == toKeys -> if (rollingBack) runTransition(true)
            else -> {
                // 目标既非起点也非终点：先收敛到当前方向的端点，再按新目标重新开始。
                val base = if (rollingBack) fromKeys else toKeys
                val baseInset = if (rollingBack) insetFrom else insetTo
                snapTo(base, baseInset)
                start(newTarget, inset, growing)
            }
        }
    }

    private fun snapTo(keys: List<Any>, inset: Int) {
        job?.cancel()
        job = null
        // Computed before phase is reset, because rendered() reads phase.
        val dropsRendered = rendered().any { it !in keys }
        phase = 0
        rollingBack = false
        committed = keys
        committedInset = inset
        animating = emptyList()
        // 屏上有 key 被移除时才（异步）递增结算计数。
        if (dropsRendered) scope.launch { settleCount.intValue = settleCount.intValue + 1 }
    }

    private fun start(nextKeys: List<Any>, nextInset: Int, growing: Boolean) {
        val hiddenKeys = committed
        // 合并顺序：新 key 全量在前；退场 key 插到其前一个保留 key 之后（无则置首）。
        val merged = ArrayList<Any>(nextKeys.size + hiddenKeys.size)
        merged.addAll(nextKeys)
        // Every new key starts with role 1; surviving keys are later set to 0.
        val nextSet = HashMap<Any, Int>(nextKeys.size + hiddenKeys.size).apply { nextKeys.forEach { put(it, 1) } }
        val disappearing = ArrayList<Pair<Any, Any?>>()
        var lastSurvivor: Any? = null
        for (key in hiddenKeys) {
            if (nextSet.containsKey(key)) {
                nextSet[key] = 0
                lastSurvivor = key
            } else {
                // Each leaving key is paired with the nearest surviving key that comes before it
                // in the old list.
                disappearing += key to lastSurvivor
            }
        }
        // Inserting in reverse keeps the old order. Old [A,B,C], new [A,D]: C goes to index 1
        // giving [A,C,D], then B goes to index 1 giving [A,B,C,D].
        for ((key, after) in disappearing.asReversed()) {
            merged.add(if (after != null) merged.indexOf(after) + 1 else 0, key)
            nextSet[key] = -1
        }

        // 收纳键始终排在最后。
        if (merged.remove(FloatingToolbarOverflowKey)) merged.add(FloatingToolbarOverflowKey)

        val disappearingFirst = hiddenKeys.firstOrNull()
        val disappearingLast = hiddenKeys.lastOrNull()
        val appearingFirst = nextKeys.firstOrNull()
        val appearingLast = nextKeys.lastOrNull()

        // 首/尾在前后相同时不算出现或消失。
        val clearFirst = appearingFirst == disappearingFirst
        val clearLast = appearingLast == disappearingLast
        this.appearingFirst = if (clearFirst) null else appearingFirst
        this.appearingLast = if (clearLast) null else appearingLast
        this.disappearingFirst = if (clearFirst) null else disappearingFirst
        this.disappearingLast = if (clearLast) null else disappearingLast

        animating = merged
        roles = nextSet
        idleCount = nextKeys.size
        fromKeys = hiddenKeys
        toKeys = nextKeys
        insetFrom = committedInset
        insetTo = nextInset
        gapEnlarging = !growing
        phase = 1
        gapScale = Animatable(0f)
        progress = Animatable(0f)
        runTransition(true)
    }

    private fun runTransition(forward: Boolean) {
        job?.cancel()
        rollingBack = !forward
        // Captured locals keep this job on these instances even if start later replaces the
        // fields.
        val gap = gapScale
        val prog = progress
        job = scope.launch {
            if (phase == 1) {
                // Reversing during phase 1 skips the shift: the gap shrinks and the keys return to
                // fromKeys.
                if (!forward) {
                    // 反向中途：gap 直接回缩后回到起点。
                    gap.animateTo(0f, FloatingToolbarGapSpec)
                    finishAt(fromKeys, insetFrom)
                    return@launch
                }
                gap.animateTo(0.75f, FloatingToolbarGapSpec)
                phase = 2
            }
            // 移位阶段：gap 收回与 progress 弹簧并行。
            coroutineScope {
                launch { gap.animateTo(0f, FloatingToolbarGapSpec) }
                prog.animateTo(if (forward) 1f else 0f, FloatingToolbarItemSpring)
            }
            if (forward) finishAt(toKeys, insetTo) else finishAt(fromKeys, insetFrom)
        }
    }

    private fun finishAt(keys: List<Any>, inset: Int) {
        phase = 0
        rollingBack = false
        committed = keys
        committedInset = inset
        animating = emptyList()
        job = null
        // The increment here is synchronous, while snapTo launches its increment and only does so
        // when a drawn key is dropped.
        settleCount.intValue = settleCount.intValue + 1
    }
}
