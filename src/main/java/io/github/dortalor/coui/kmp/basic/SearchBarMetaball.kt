/*
 * Pure helpers for the search bar's icon-expand and edit-frame animations, plus two composition
 * locals that default to null when no ancestor provides them. Each helper maps a progress value,
 * normally in 0..1, to a width, scale, alpha or blur radius in px. Callers can therefore drive all
 * of them from a single animated value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** 向子树透出的图标扩展信息，默认 null。 */
public val LocalSearchBarIconExpand: ProvidableCompositionLocal<SearchBarIconExpand?> = staticCompositionLocalOf { null }

/** 向子树透出的胶囊信息，默认 null。 */
public val LocalSearchBarCapsuleInfo: ProvidableCompositionLocal<SearchBarCapsuleInfo?> = staticCompositionLocalOf { null }

/** 编辑态外框测量宽度的吸附阈值（px）。 */
private const val EditFrameSnapThresholdPx: Int = 30

/** 图标扩展动作按钮出现时的初始缩放比例，见 [iconExpandActionScale]。 */
private const val IconExpandActionInitScale: Float = 0.6f

/**
 * 图标扩展动作按钮的显隐阈值：进度不超过它时，[iconExpandActionScale] 与 [iconExpandActionAlpha] 均为 0。
 */
private const val IconExpandActionHiddenProgress: Float = 0.05f

/** 图标扩展胶囊与动作按钮模糊半径的最大值（px）。 */
private const val IconExpandBlurPx: Float = 30f

/**
 * 编辑态外框的测量宽度：[shrinkPx] ≤ 0 时原样返回 [currentWidth]；
 * 否则先算 `currentWidth + round(shrinkPx·progress)`，若减去 [shrinkPx] 后为正且与 [currentWidth]
 * 相差小于 [EditFrameSnapThresholdPx]，则吸附到减去后的宽度。
 */
internal fun searchBarEditFrameMeasureWidth(currentWidth: Int, shrinkPx: Int, progress: Float): Int {
    if (shrinkPx <= 0) return currentWidth
    val grown = currentWidth + (shrinkPx * progress).roundToInt()
    val target = grown - shrinkPx
    // Example: currentWidth 200 and shrinkPx 40 at progress 0.5 give grown 220 and target 180. The
    // gap of 20 is under 30, so 180 is returned.
    return if (target > 0 && abs(currentWidth - target) < EditFrameSnapThresholdPx) target else grown
}

/**
 * 图标扩展动作按钮的缩放比例：[progress] 不超过显隐阈值 [IconExpandActionHiddenProgress] 时为 0，
 * 其后为 `0.6 + 0.4·progress`。
 */
internal fun iconExpandActionScale(progress: Float): Float = if (progress <= IconExpandActionHiddenProgress) 0f else {
    val t = progress
    IconExpandActionInitScale + (1f - IconExpandActionInitScale) * t
}

/**
 * 图标扩展动作按钮的 alpha：进度不超过显隐阈值 [IconExpandActionHiddenProgress] 时为 0，
 * 其后为限制在 [0, 1] 内的进度。
 */
internal fun iconExpandActionAlpha(progress: Float): Float = if (progress <= IconExpandActionHiddenProgress) 0f else progress.coerceIn(0f, 1f)

/**
 * 图标扩展胶囊的宽度：在 [height]（正圆）与 [fullWidth] 之间按 [progress] 插值，且不小于 [height]。
 */
internal fun iconExpandCapsuleWidth(height: Float, fullWidth: Float, progress: Float): Float =
    max(height, (fullWidth - height) * progress + height)

/**
 * 图标扩展胶囊的模糊半径（px）：进度为 0.5 时最大，两端为 0。
 */
internal fun iconExpandCapsuleBlurPx(progress: Float): Float =
    max(1f - abs(1f - progress - 0.5f) * 2f, 0f) * IconExpandBlurPx

/**
 * 图标扩展动作按钮的模糊半径（px）：随进度从最大值线性减到 0。
 */
internal fun iconExpandActionBlurPx(progress: Float): Float =
    max(1f - progress, 0f) * IconExpandBlurPx
