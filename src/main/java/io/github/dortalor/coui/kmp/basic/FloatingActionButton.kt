package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams

/** 尺寸系数 */
private const val FAB_ITEM_COLLAPSED_SCALE = 0.6f

/** 滚动隐藏时的 Scale */
private const val FAB_HIDDEN_SCALE = 0.6f

private const val FAB_SCROLL_THRESHOLD_PX = 10f

/** 动画持续时间 */
private const val FAB_SHOW_HIDE_MILLIS = 350

private const val FAB_MENU_DURATION_MILLIS = 300L

private const val FAB_ITEM_STAGGER_MILLIS = 50L

private const val FAB_SLIDE_OUT_MAIN_MILLIS = 150

private const val FAB_SLIDE_OUT_ITEM_MILLIS = 250

/** Durations of the label text fade-in and fade-out. */
private const val FAB_LABEL_FADE_IN_MILLIS = 350

private const val FAB_LABEL_FADE_OUT_MILLIS = 200

private const val FAB_LABEL_DISABLED_ALPHA = 0.3f

private val FabCornerWeight = 2f

/** FAB 自身的悬浮边框 StrokeEffect */
private val FabStroke = StrokeEffectParams(0.25f, 2.5f, 0f, 0.3f, 1f, 1f)

// Disabled stroke for light theme
private val FabStrokeDisabledLight = StrokeEffectParams(0.075f, 2.5f, 0f, 0.09f, 0.3f, 2f)

// Disabled stroke for dark theme
private val FabStrokeDisabledDark = StrokeEffectParams(0.12f, 2.5f, 0f, 0.09f, 0.3f, 2f)

/**
 * A CompositionLocal, so a provider can override the show/hide duration for a subtree. Without
 * one, it falls back to 350 ms.
 */
private val LocalFabShowHideMillis = compositionLocalOf { FAB_SHOW_HIDE_MILLIS }

/** Label Disabled 时的灰色 */
private val FabLabelDisabledTextColorLight = Color(0x26000000) // ~15% black
private val FabLabelDisabledTextColorDark = Color(0x26FFFFFF)  // ~15% white

/** Label 的布局和文本常数 */
private val FabLabelSpacing = 12.dp
private val FabLabelInsideMargin = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
private val FabLabelTextSize = 12.sp
private val FabLabelMaxWidth = 220.dp

/** Spring 系数 */
private val FabItemSpring = spring<Float>(dampingRatio = 0.8f, stiffness = 500f)
/**
 * Both curves end on a flat tangent at y = 1, so motion slows to a stop. This one starts with
 * slope 0.4 (0.1 / 0.25).
 */
private val FabExpandEasing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f)
/**
 * The start control point has y = 0, so collapse begins from zero slope.
 */
private val FabCollapseEasing = CubicBezierEasing(0.30f, 0.0f, 0.10f, 1f)

/** 第一个 item 向上的偏移 */
private val FabFirstItemTravel = 88.dp
/**
 * 88 dp is 16 dp more than this, the same gap as between the two bottom margins.
 */
private val FabItemTravel = 72.dp
private val FabFirstItemBottomMargin = 32.dp
private val FabItemBottomMargin = 16.dp

/** 浮层 item 图层向外渲染的溢出余量 */
private val FabItemLayerOverflow = 32.dp
