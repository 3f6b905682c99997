package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.TouchMotion

/** Search-hint placeholder animation timing. */
private const val HINT_ANIMATION_MILLIS = 250
/**
 * Long, unlike the Int animation duration above it.
 */
private const val HINT_INTERVAL_MILLIS = 3000L
/**
 * At 150 ms this delay is shorter than the 250 ms hint animation.
 */
private const val HINT_IN_DELAY_MILLIS = 150L

/** Inset from the bar edge to the search icon's center. */
private val SearchIconCenterInset: Dp = 20.dp

private val HintTranslateExtra: Dp = 5.dp

/** Easing for the hint translate. */
private val HintTranslateEasing = CubicBezierEasing(0.3f, 0f, 0.2f, 1f)

/** Easing for the hint fade. */
private val HintFadeEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** CompositionLocal providing the alpha of a search-bar action's text. */
internal val LocalSearchBarActionTextAlpha: ProvidableCompositionLocal<() -> Float> =
    staticCompositionLocalOf { { 1f } }

/** CompositionLocal providing the action content shown inside the search bar. */
internal val LocalSearchBarInnerAction: ProvidableCompositionLocal<@Composable () -> Unit> =
    staticCompositionLocalOf { {} }

/**
 * CompositionLocal so defaults ([SearchBarDefaults]) can detect whether a search-bar action
 * button is inside the capsule, without threading it through every public signature.
 */
internal val LocalSearchBarActionInCapsule = staticCompositionLocalOf { false }

/**
 * CompositionLocal providing whether the capsule's state change is mid-animation.
 */
internal val LocalSearchBarStateAnimating = staticCompositionLocalOf { { false } }

/**
 * The results enter and exit springs share stiffness and threshold and differ only in damping
 * ratio, 0.35 here against 0.1 for exit.
 */
private val ResultsEnterSpring =
    TouchMotion.spring(dampingRatio = 0.35f, stiffness = 0f, visibilityThreshold = 0.001f)

private val ResultsExitSpring =
    TouchMotion.spring(dampingRatio = 0.1f, stiffness = 0f, visibilityThreshold = 0.001f)

/**
 * State-change spring of the capsule.
 */
private val StateChangeSpring =
    TouchMotion.spring(dampingRatio = 0.5f, stiffness = 0.25f, visibilityThreshold = 0.001f)

/**
 * OutsideSearchBar open springs: toward edit and toward normal.
 */
internal val OuterToEditSpring = TouchMotion.spring(dampingRatio = 0.5f, stiffness = 0.25f, visibilityThreshold = 0.001f)
/**
 * Lower damping and higher stiffness than the to-edit spring (0.4/0.3 against 0.5/0.25), so the
 * two directions do not animate alike.
 */
internal val OuterToNormalSpring = TouchMotion.spring(dampingRatio = 0.4f, stiffness = 0.3f, visibilityThreshold = 0.001f)

/**
 * Scale the outer bar ends at when moving to edit, 80% of full size.
 */
private const val OuterToEditEndScale = 0.8f

/**
 * Scale the outer bar starts from when returning to normal, half size.
 */
private const val OuterToNormalInitScale = 0.5f

/**
 * Scale the action starts from, half size.
 */
private const val ActionInitScale = 0.5f

/** Opacity remap progress for the default action (alpha no longer ramps linearly 0→1). */
private const val ActionAlphaRemapProgress = 0.2f

/** Default horizontal action slide distance and start gap. */
private const val ActionOffsetPx = 20f
private val ActionStartGap = 12.dp

/**
 * Action blur radius (px) used during the edit↔normal transition.
 */
private const val ActionBlurPx = 30f
