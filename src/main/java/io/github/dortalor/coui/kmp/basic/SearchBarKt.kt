package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.toSize
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import androidx.navigationevent.NavigationEventInfo
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalMaterialOffscreenBase
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflowInner
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * With no provider the action text is fully opaque.
 */
internal val LocalSearchBarActionTextAlpha = compositionLocalOf<() -> Float> { { 1f } }

public val LocalSearchBarInnerAction: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    compositionLocalOf { null }

/**
 * With no provider the bar reports that it is not animating.
 */
public val LocalSearchBarStateAnimating: ProvidableCompositionLocal<() -> Boolean> =
    compositionLocalOf { { false } }

private val ResultsEnterSpring: SpringSpec<Float> = spring()

private val ResultsExitSpring: SpringSpec<Float> = spring()

private val ActionStartGap = 8.dp

@Composable
public fun SearchBar(
    inputField: @Composable () -> Unit,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    insideMargin: DpSize = SearchBarDefaults.insideMargin,
    expanded: Boolean = false,
    type: SearchBarType = SearchBarType.Instant,
    navigationButton: (@Composable () -> Unit)? = null,
    outerPrimaryButton: (@Composable () -> Unit)? = null,
    outerSecondaryButton: (@Composable () -> Unit)? = null,
    outsideEndAction: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The back handler always calls the latest callback without being set up again.
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    val navigationEventState = rememberNavigationEventState(currentInfo = NavigationEventInfo.None)
    val iconExpand = LocalSearchBarIconExpand.current
    val capsuleInfo = remember { SearchBarCapsuleInfo() }

    val geometry = remember { SearchBarGeometry() }
    val barLayoutDirection = LocalLayoutDirection.current
    val windowHeightDp = LocalWindowInfo.current.containerDpSize.height
    val isNonInstantType = type == SearchBarType.NonInstant

    // A material capsule animates the field itself. Otherwise the whole row fades with the icon
    // expand progress.
    val effectiveIconExpand = if (capsuleInfo.material) iconExpand else null
    val standardIconExpand = if (iconExpand != null && !capsuleInfo.material) iconExpand else null

    // Start at the target so the first composition does not animate.
    val progress = remember { Animatable(if (expanded || iconExpand != null) 1f else 0f) }
    val outerProgress = remember { Animatable(if (expanded || iconExpand != null) 1f else 0f) }
    val stateAnimatingReader = remember {
        { progress.isRunning || outerProgress.isRunning }
    }

    var outerToEdit by remember { mutableStateOf(expanded) }

    // The key uses whether iconExpand is present, not its identity, so a new icon expand object
    // does not restart the effect. A restart cancels any running animation.
    LaunchedEffect(expanded, iconExpand != null, isNonInstantType) {
        val target = if (expanded || iconExpand != null) 1f else 0f
        if (iconExpand != null || isNonInstantType) {
            progress.snapTo(target)
            outerProgress.snapTo(target)
        } else {
            outerToEdit = expanded
            // The outer progress snaps in a child coroutine while the state progress animates with
            // the spring.
            launch { outerProgress.snapTo(target) }
            progress.animateTo(target, stateChangeSpring)
        }
    }

    // When runtime shaders are unsupported this is null, which turns off mergedEnclosing.
    val metaballShaders = remember {
        if (isRuntimeShaderSupported()) {
            List(2) { RuntimeShader(SearchBarMetaballShader.source) }
        } else {
            null
        }
    }
    val isDarkTheme = COUITheme.colorScheme.isDark()
    val supportsColorModeFilter = remember {
        BlendMode.ColorDodge.isSupported() && BlendMode.Luminosity.isSupported()
    }
    val outsideAction = if (isNonInstantType) null else outsideEndAction
    // A non-instant bar moves the end action inside the field, and only while expanded.
    val innerAction = if (isNonInstantType && expanded) outsideEndAction else null
    val mergedEnclosing = outsideAction != null && metaballShaders != null

    // This recomposes only when the progress crosses zero, not on every frame.
    val actionInMotion by remember { derivedStateOf { progress.value != 0f } }
    // While collapsing, the action stays composed until the progress reaches exactly zero.
    val actionShown = outsideAction != null && (expanded || actionInMotion)

    val stateProgressReader = remember { { progress.value } }
    // Only an instant bar with an outside action and no icon expand resizes its capsule with the state progress.
    val capsuleResizes = outsideAction != null && iconExpand == null
    // This is written after a successful composition, so capsuleInfo never sees a value from a
    // discarded composition.
    SideEffect {
        capsuleInfo.resizeProgress = if (capsuleResizes) stateProgressReader else null
    }

    val offscreenBaseColor = COUITheme.colorScheme.backgroundWithCard
    // The capsule needs an offscreen base only while its blur is above zero.
    val capsuleOffscreenBase: () -> Color = {
        val p = effectiveIconExpand?.progress?.invoke()
        if (p != null && capsuleInfo.material && iconExpandCapsuleBlurPx(p) > 0f) {
            offscreenBaseColor
        } else Color.Unspecified
    }
    // The action needs an offscreen base whenever it is blurred or not fully opaque.
    val actionOffscreenBase: () -> Color = {
        val offscreen = if (effectiveIconExpand == null) {
            val frame = searchBarActionFrame(progress.value, capsuleInfo.material)
            frame.blurPx > 0f || frame.alpha < 1f
        } else {
            val p = effectiveIconExpand.progress()
            (capsuleInfo.material && iconExpandActionBlurPx(p) > 0f) ||
                iconExpandActionAlpha(p) < 1f
        }
        if (offscreen) offscreenBaseColor else Color.Unspecified
    }
    val outerOffscreenBase: () -> Color = {
        if (outerProgress.value > 0f) offscreenBaseColor else Color.Unspecified
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .searchBarHorizontalPadding(insideMargin.width, windowHeightDp, capsuleInfo)
                .onGloballyPositioned { geometry.rowRootX = it.positionInRoot().x }
                .then(
                    if (standardIconExpand != null) {
                        Modifier.graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
                            // The progress is clamped because a spring can overshoot, and alpha
                            // must stay between 0 and 1.
                            alpha = standardIconExpand?.progress?.invoke()?.coerceIn(0f, 1f) ?: 1f
                        }
                    } else Modifier,
                )
                .then(
                    if (mergedEnclosing) {
                        Modifier.drawWithContent {
                            drawContent()
                        }
                    } else Modifier,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isNonInstantType && navigationButton != null) {
                Box(
                    modifier = Modifier.size(SearchBarDefaults.OuterButtonSize),
                    contentAlignment = Alignment.Center,
                ) {
                    navigationButton()
                }
                Spacer(Modifier.width(SearchBarDefaults.NavigationButtonEndGap))
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .onPlaced { geometry.inputRect = Rect(it.positionInParent(), it.size.toSize()) }
                    .then(
                        if (outsideAction != null && iconExpand == null) {
                            // Widen the field by the action's overshoot so it reaches under the sliding action.
                            Modifier.layout { measurable, constraints ->
                                val reach = if (constraints.hasBoundedWidth) {
                                    (capsuleInfo.actionReachPx * -progress.value).roundToInt().coerceAtLeast(0)
                                } else 0
                                // The field grows only while the state progress is below zero, as
                                // a spring undershoot can leave it. With actionReachPx 100 and
                                // progress -0.05 the reach is 5, so the field is measured 5px
                                // wider than the maximum. An unbounded width gives a reach of 0.
                                val placeable = if (reach > 0) {
                                    val grownWidth = constraints.maxWidth + reach
                                    measurable.measure(
                                        constraints.copy(minWidth = grownWidth, maxWidth = grownWidth),
                                    )
                                } else {
                                    measurable.measure(constraints)
                                }
                                // The reported width drops the extra reach again, so the row still
                                // lays out as if the field had its normal width and the overhang
                                // draws past its end.
                                val xCompensation = placeable.width - reach
                                layout(xCompensation, placeable.height) {
                                    placeable.placeRelative(0, 0)
                                }
                            }
                        } else Modifier,
                    )
                    .then(
                        if (effectiveIconExpand != null) {
                            Modifier.graphicsLayerWithOverflow(
                                overflow = if (capsuleInfo.material) {
                                    COUIMaterialEffect.shadowOverflow
                                } else 0.dp,
                            ) {
                                val p = effectiveIconExpand.progress()
                                val startX = iconExpandCapsuleStartX(geometry, effectiveIconExpand, barLayoutDirection)
                                // A NaN start position means the capsule's start point is not
                                // known yet, so the capsule is hidden for that frame.
                                if (startX.isNaN()) {
                                    alpha = 0f
                                } else {
                                    alpha = 1f
                                    // This moves the capsule from startX at p = 0 to its own place
                                    // at p = 1.
                                    translationX = (1f - p) * startX
                                }
                                val blur = if (capsuleInfo.material) {
                                    iconExpandCapsuleBlurPx(p)
                                } else 0f
                                renderEffect = if (blur > 0f) {
                                    // Decal tiling lets the blurred edges fade out instead of
                                    // repeating the edge pixels.
                                    BlurEffect(blur, blur, TileMode.Decal)
                                } else null
                            }
                        } else Modifier,
                    )
                    .padding(vertical = insideMargin.height),
            ) {
                CompositionLocalProvider(
                    LocalSearchBarCapsuleInfo provides capsuleInfo,
                    LocalSearchBarInnerAction provides innerAction,
                    LocalMaterialOffscreenBase provides capsuleOffscreenBase,
                ) {
                    inputField()
                }
            }

            if (isNonInstantType) {
                listOfNotNull(outerPrimaryButton, outerSecondaryButton).forEach { button ->
                    Spacer(Modifier.width(SearchBarDefaults.OuterButtonGap))
                    Box(
                        modifier = Modifier.size(SearchBarDefaults.OuterButtonSize),
                        contentAlignment = Alignment.Center,
                    ) {
                        button()
                    }
                }
            }

            // An instant bar shows a single outer button only when exactly one is given.
            val instantOuterButton = if (!isNonInstantType) {
                // When both outer buttons are given, an instant bar shows neither.
                when {
                    outerSecondaryButton != null && outerPrimaryButton != null -> null
                    outerSecondaryButton != null -> outerSecondaryButton
                    else -> outerPrimaryButton
                }
            } else null

            // Only the outer button's layout sets outerReachPx, so it has to be reset here when no
            // instant outer button is shown.
            SideEffect {
                if (instantOuterButton == null) {
                    capsuleInfo.outerReachPx = 0
                }
            }

            if (instantOuterButton != null) {
                // This recomposes only when the outer progress crosses exactly 1, which removes
                // the outer button, not on every frame.
                val outerShown by remember { derivedStateOf { outerProgress.value != 1f } }
                if (outerShown) {
                    val outerOverflow = COUIMaterialEffect.shadowOverflow
                    Box(
                        modifier = Modifier
                            .layout { measurable, constraints ->
                                val overflow = outerOverflow.roundToPx()
                                val size = SearchBarDefaults.OuterButtonSize.roundToPx()
                                // The button is measured with the shadow overflow on both sides
                                // and placed at minus the overflow. With an overflow of 8 and a
                                // size of 40 the placeable is 56 square.
                                val placeable = measurable.measure(
                                    Constraints.fixed(overflow * 2 + size, overflow * 2 + size),
                                )
                                val fraction = 1f - progress.value
                                val reach = SearchBarDefaults.OuterButtonGap.roundToPx() + size
                                capsuleInfo.outerReachPx = reach
                                // The slot narrows as the state progress rises. With a gap plus
                                // size of 48 and progress 0.5 the width is 24. Progress above 1
                                // would go negative, so it is clamped to 0.
                                val width = (reach * fraction).roundToInt().coerceAtLeast(0)
                                layout(width, size) {
                                    placeable.placeRelativeWithLayer(-overflow, -overflow) {
                                        alpha = 1f - outerProgress.value
                                    }
                                }
                            }
                            .layerOverflowInner(outerOverflow),
                        contentAlignment = Alignment.Center,
                    ) {
                        CompositionLocalProvider(
                            LocalMaterialOffscreenBase provides outerOffscreenBase,
                        ) {
                            instantOuterButton()
                        }
                    }
                }
            }

            if (outsideAction != null) {
                if (actionShown) {
                    val actionOverflow = COUIMaterialEffect.shadowOverflow
                    // The lambda reads the progress each time it is called. Only a change of icon
                    // expand builds a new one.
                    val actionTextAlpha: () -> Float = remember(effectiveIconExpand) {
                        if (effectiveIconExpand == null) {
                            { searchBarActionFrame(progress.value, capsuleInfo.material).textAlpha }
                        } else {
                            { 1f }
                        }
                    }
                    Box(
                        modifier = Modifier
                            .onPlaced { geometry.actionSlotOrigin = it.positionInParent() }
                            .layout { measurable, constraints ->
                                val overflow = actionOverflow.roundToPx()
                                // A minimum width of 0 lets the action measure at its own width.
                                // The offset gives the content room for the shadow on every side.
                                val placeable = measurable.measure(
                                    constraints.copy(minWidth = 0).offset(
                                        horizontal = overflow * 2,
                                        vertical = overflow * 2,
                                    ),
                                )
                                val buttonWidth = placeable.width - overflow * 2
                                val buttonHeight = placeable.height - overflow * 2
                                // Negative progress is clamped so the slot width never goes below
                                // zero. Progress above 1 makes the slot wider than the reach.
                                val fraction = max(progress.value, 0f)
                                val reach = buttonWidth + ActionStartGap.roundToPx()
                                // The field's widening layout reads this value, so it follows the
                                // action's last measured width plus the start gap.
                                capsuleInfo.actionReachPx = reach
                                val slotWidth = (reach * fraction).roundToInt()
                                val rtl = layoutDirection == LayoutDirection.Rtl
                                // In left-to-right layout the button's right edge sits on the
                                // slot's end, so a button 60 wide in a 30 wide slot gives a left
                                // of -30. In right-to-left layout the left is 0.
                                val buttonLeft = if (!rtl) slotWidth - buttonWidth else 0
                                geometry.actionLocalRect = Rect(
                                    buttonLeft.toFloat(),
                                    0f,
                                    (buttonLeft + buttonWidth).toFloat(),
                                    buttonHeight.toFloat(),
                                )
                                geometry.actionSlotWidth = slotWidth
                                // The height leaves out the shadow overflow, so the shadow never
                                // adds to the row's height.
                                layout(slotWidth, buttonHeight) {
                                    placeable.placeRelativeWithLayer(-overflow, -overflow) {
                                        if (effectiveIconExpand == null) {
                                            val frame = searchBarActionFrame(progress.value, capsuleInfo.material)
                                            alpha = frame.alpha
                                            renderEffect = if (frame.blurPx > 0f) {
                                                BlurEffect(frame.blurPx, frame.blurPx, TileMode.Decal)
                                            } else null
                                        } else {
                                            val p = effectiveIconExpand.progress()
                                            alpha = iconExpandActionAlpha(p)
                                            val blur = if (capsuleInfo.material) iconExpandActionBlurPx(p) else 0f
                                            renderEffect = if (blur > 0f) {
                                                BlurEffect(blur, blur, TileMode.Decal)
                                            } else null
                                        }
                                    }
                                }
                            }
                            .layerOverflowInner(actionOverflow),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        CompositionLocalProvider(
                            LocalSearchBarActionTextAlpha provides actionTextAlpha,
                            LocalSearchBarStateAnimating provides stateAnimatingReader,
                            LocalMaterialOffscreenBase provides actionOffscreenBase,
                        ) {
                            outsideAction()
                        }
                    }
                }
            }
        }

        // The results stay composed during the fade out and leave the composition once it ends.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(ResultsEnterSpring),
            exit = fadeOut(ResultsExitSpring),
        ) {
            content()
        }
    }

    // Back is handled only while expanded. It asks the caller to collapse, and the caller owns the
    // expanded state.
    NavigationBackHandler(
        state = navigationEventState,
        isBackEnabled = expanded,
        onBackCompleted = { currentOnExpandedChange(false) },
    )
}
