/*
 * Builds a search bar: a row holding an optional navigation button, the input-field capsule, outer
 * buttons and an end action, above a results column that fades in while expanded. Two Animatables
 * carry the state: progress springs the capsule and action between collapsed and expanded, and
 * outerProgress snaps the outer button in or out. Layout blocks read progress while measuring, so
 * the action slot, outer button and field change width through relayout rather than recomposition.
 * Reach pixels written by those measures go through a shared SearchBarCapsuleInfo, provided to the
 * input field, whose edit frame reads them. A back gesture while expanded calls
 * onExpandedChange(false).
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSupported
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.compose.ui.unit.toSize
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalMaterialOffscreenBase
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.isRuntimeShaderSupported
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.graphicsLayerWithOverflow
import io.github.dortalor.coui.kmp.utils.layerOverflowInner
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Provided by SearchBar to the input field. It is non-null only for a NonInstant bar while
 * expanded, when the end action moves inside the capsule. Otherwise it falls back to null.
 */
public val LocalSearchBarInnerAction: ProvidableCompositionLocal<(@Composable () -> Unit)?> =
    compositionLocalOf { null }

/**
 * The default reader always reports false. SearchBar provides a reader that is true while either
 * of its two Animatables is running, and only to the outside action's content.
 */
public val LocalSearchBarStateAnimating: ProvidableCompositionLocal<() -> Boolean> =
    compositionLocalOf { { false } }

/**
 * Added to the action button's width to form the slot reach, so that the gap grows and shrinks
 * together with the slot.
 */
private val ActionStartGap = 8.dp

/**
 * Lays out the bar and its results. Instant and NonInstant types differ in where the end action
 * sits, which outer buttons show and whether the state change is animated. The caller owns
 * expanded and must feed the value from onExpandedChange back in. The composable only requests
 * changes and never flips expanded itself.
 */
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
    // Holding the latest callback lets the back handler registered below call the current lambda
    // without being rebuilt when the caller passes a new one.
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    val navigationEventState = rememberNavigationEventState(currentInfo = NavigationEventInfo.None)
    val iconExpand = LocalSearchBarIconExpand.current
    // Remembered once and mutated from SideEffects and measure blocks. Its material flag decides
    // which icon-expand path applies below.
    val capsuleInfo = remember { SearchBarCapsuleInfo() }

    // Filled in during layout with the row's root x, the input rectangle and the action slot's
    // origin, rectangle and width. iconExpandCapsuleStartX reads these in the capsule's graphics
    // layer.
    val geometry = remember { SearchBarGeometry() }
    val barLayoutDirection = LocalLayoutDirection.current
    val windowHeightDp = LocalWindowInfo.current.containerDpSize.height
    val isNonInstantType = type == SearchBarType.NonInstant

    // When iconExpand is non-null, exactly one of these two is set. With material, the capsule and
    // action are moved and blurred individually. Without it, the whole row only fades.
    val effectiveIconExpand = if (capsuleInfo.material) iconExpand else null
    val standardIconExpand = if (iconExpand != null && !capsuleInfo.material) iconExpand else null

    // Starting at the target value means the first composition shows the final state without a
    // transition. For example, expanded = true gives 1f from the start.
    val progress = remember { Animatable(if (expanded || iconExpand != null) 1f else 0f) }
    val outerProgress = remember { Animatable(if (expanded || iconExpand != null) 1f else 0f) }
    // Remembered so the provided lambda keeps one identity across recompositions. Callers read it
    // when they need the running state.
    val stateAnimatingReader = remember {
        { progress.isRunning || outerProgress.isRunning }
    }

    var outerToEdit by remember { mutableStateOf(expanded) }

    // Restarts whenever expanded, the presence of iconExpand or the type changes. Icon-expand and
    // NonInstant bars snap both values. An Instant bar expanding from 0 snaps outerProgress to 1
    // at once, which removes the outer button, while progress springs from 0 to 1.
    LaunchedEffect(expanded, iconExpand != null, isNonInstantType) {
        val target = if (expanded || iconExpand != null) 1f else 0f
        if (iconExpand != null || isNonInstantType) {
            progress.snapTo(target)
            outerProgress.snapTo(target)
        } else {
            outerToEdit = expanded
            // Run in a child coroutine so the snap happens alongside the spring instead of after
            // it.
            launch { outerProgress.snapTo(target) }
            progress.animateTo(target, StateChangeSpring)
        }
    }

    // Two shader instances are created only where runtime shaders are supported. A null list keeps
    // mergedEnclosing false.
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
    // An Instant bar keeps the end action outside the capsule. A NonInstant bar shows it inside
    // the capsule, and only while expanded.
    val outsideAction = if (isNonInstantType) null else outsideEndAction
    val innerAction = if (isNonInstantType && expanded) outsideEndAction else null
    val mergedEnclosing = outsideAction != null && metaballShaders != null

    // derivedStateOf means recomposition happens only when progress crosses exactly 0, not on
    // every animation frame.
    val actionInMotion by remember { derivedStateOf { progress.value != 0f } }
    // During a collapse, the action stays composed until the spring settles at exactly 0. This
    // lets it slide out instead of vanishing.
    val actionShown = outsideAction != null && (expanded || actionInMotion)

    val stateProgressReader = remember { { progress.value } }
    // Only an instant bar with an outside action and no icon expand resizes its capsule with the state progress.
    val capsuleResizes = outsideAction != null && iconExpand == null
    // The reader is published only after a successful composition. A null reader makes the edit
    // frame measure at the full available width.
    SideEffect {
        capsuleInfo.stateProgress = if (capsuleResizes) stateProgressReader else null
    }

    val offscreenBaseColor = COUITheme.colorScheme.backgroundWithCard
    // Gives the capsule an opaque card-coloured base only while the material icon-expand blur is
    // above 0. Otherwise the value is Unspecified.
    val capsuleOffscreenBase: () -> Color = {
        val p = effectiveIconExpand?.progress?.invoke()
        if (p != null && capsuleInfo.material && iconExpandCapsuleBlurPx(p) > 0f) {
            offscreenBaseColor
        } else Color.Unspecified
    }
    // The action needs the base whenever its layer is blurred or partly transparent. That test
    // uses the state frame without icon expand, and the icon-expand curves with it.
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
    // The outer button gets the base as soon as outerProgress leaves 0, which is when its layer
    // alpha drops below 1.
    val outerOffscreenBase: () -> Color = {
        if (outerProgress.value > 0f) offscreenBaseColor else Color.Unspecified
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Padding depends on capsuleInfo, so it is shared with the input field. The root x
        // recorded here feeds the icon-expand start position.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .searchBarHorizontalPadding(insideMargin.width, windowHeightDp, capsuleInfo)
                .onGloballyPositioned { geometry.rowRootX = it.positionInRoot().x }
                .then(
                    if (standardIconExpand != null) {
                        // Fades the whole row with the icon-expand progress clamped to 0..1. A
                        // missing progress reader leaves it fully opaque.
                        Modifier.graphicsLayerWithOverflow(COUIMaterialEffect.shadowOverflow) {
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
            // Takes the row width left over by the fixed-size siblings and the action slot. The
            // recorded rectangle is relative to the row.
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
                                // reach is above 0 only when progress springs below 0, because the
                                // slot itself never shrinks below zero width. For example, with
                                // actionReachPx 120 and progress -0.05, reach is 6: the field is
                                // measured 6 px wider than its slot.
                                val placeable = if (reach > 0) {
                                    val grownWidth = constraints.maxWidth + reach
                                    measurable.measure(
                                        constraints.copy(minWidth = grownWidth, maxWidth = grownWidth),
                                    )
                                } else {
                                    measurable.measure(constraints)
                                }
                                // Reporting the width minus reach keeps the row's allotment
                                // unchanged. The extra pixels draw past the field's end, under the
                                // action.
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
                                // At p = 1 the capsule sits in place. At p = 0 it is offset by the
                                // full startX. A NaN start position hides the capsule instead of
                                // moving it.
                                val p = effectiveIconExpand.progress()
                                val startX = iconExpandCapsuleStartX(this, geometry, effectiveIconExpand, barLayoutDirection)
                                if (startX.isNaN()) {
                                    alpha = 0f
                                } else {
                                    alpha = 1f
                                    translationX = (1f - p) * startX
                                }
                                // Blur applies only to the material capsule. A zero radius clears
                                // renderEffect rather than applying a zero blur.
                                val blur = if (capsuleInfo.material) {
                                    iconExpandCapsuleBlurPx(p)
                                } else 0f
                                renderEffect = if (blur > 0f) {
                                    BlurEffect(blur, blur, TileMode.Decal)
                                } else null
                            }
                        } else Modifier,
                    )
                    .padding(vertical = insideMargin.height),
            ) {
                // Everything the input field reads from the bar reaches it here. That includes the
                // shared capsule info its edit frame measures against.
                CompositionLocalProvider(
                    LocalSearchBarCapsuleInfo provides capsuleInfo,
                    LocalSearchBarInnerAction provides innerAction,
                    LocalMaterialOffscreenBase provides capsuleOffscreenBase,
                ) {
                    inputField()
                }
            }

            if (isNonInstantType) {
                // For NonInstant bars, the primary button comes before the secondary. Each is
                // preceded by the outer gap and centred in a fixed square.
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
                // With both buttons given, neither shows. With only the secondary, it shows.
                // Otherwise the primary shows, or nothing when both are null.
                when {
                    outerSecondaryButton != null && outerPrimaryButton != null -> null
                    outerSecondaryButton != null -> outerSecondaryButton
                    else -> outerPrimaryButton
                }
            } else null

            // With no outer button, its measure never runs, so this zeroes the reach. The edit
            // frame then subtracts nothing for it.
            SideEffect {
                if (instantOuterButton == null) {
                    capsuleInfo.outerReachPx = 0
                }
            }

            if (instantOuterButton != null) {
                // The button is removed once outerProgress reaches exactly 1. On an Instant expand
                // that happens at once, through the snap above.
                val outerShown by remember { derivedStateOf { outerProgress.value != 1f } }
                if (outerShown) {
                    val outerOverflow = COUIMaterialEffect.shadowOverflow
                    Box(
                        modifier = Modifier
                            .layout { measurable, constraints ->
                                val overflow = outerOverflow.roundToPx()
                                // The child is measured as a square enlarged by the shadow
                                // overflow on every side. It is placed back by -overflow so that
                                // the shadow spills outside the slot.
                                val size = SearchBarDefaults.OuterButtonSize.roundToPx()
                                val placeable = measurable.measure(
                                    Constraints.fixed(overflow * 2 + size, overflow * 2 + size),
                                )
                                // The slot width shrinks with progress. For example, with a reach
                                // of 48 px and progress 0.25, the width is 36 px. At progress 1
                                // the width is 0.
                                val fraction = 1f - progress.value
                                val reach = SearchBarDefaults.OuterButtonGap.roundToPx() + size
                                capsuleInfo.outerReachPx = reach
                                val width = (reach * fraction).roundToInt().coerceAtLeast(0)
                                layout(width, size) {
                                    placeable.placeRelativeWithLayer(-overflow, -overflow) {
                                        // Alpha is read inside the layer block, so changes to
                                        // outerProgress only redraw the layer and do not remeasure
                                        // it.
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
                    // Keyed on effectiveIconExpand so the reader swaps when the mode changes. In
                    // icon-expand mode the text stays fully opaque.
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
                                // minWidth is dropped so the button keeps its natural width. The
                                // bounds grow by twice the overflow so the shadow fits, and
                                // buttonWidth and buttonHeight then remove it again.
                                val placeable = measurable.measure(
                                    constraints.copy(minWidth = 0).offset(
                                        horizontal = overflow * 2,
                                        vertical = overflow * 2,
                                    ),
                                )
                                val buttonWidth = placeable.width - overflow * 2
                                val buttonHeight = placeable.height - overflow * 2
                                // Negative spring overshoot clamps the slot to zero width; the
                                // field's layout absorbs that overshoot instead. For example, with
                                // buttonWidth 80 and a gap of 8 px, reach is 88. At progress 0.5
                                // the slot is 44 px, and in left-to-right layout buttonLeft is
                                // -36.
                                val fraction = max(progress.value, 0f)
                                val reach = buttonWidth + ActionStartGap.roundToPx()
                                // Written during measure, so the field's overshoot widening and
                                // the edit frame read the latest button width.
                                capsuleInfo.actionReachPx = reach
                                val slotWidth = (reach * fraction).roundToInt()
                                val rtl = layoutDirection == LayoutDirection.Rtl
                                val buttonLeft = if (!rtl) slotWidth - buttonWidth else 0
                                geometry.actionLocalRect = Rect(
                                    buttonLeft.toFloat(),
                                    0f,
                                    (buttonLeft + buttonWidth).toFloat(),
                                    buttonHeight.toFloat(),
                                )
                                geometry.actionSlotWidth = slotWidth
                                // The slot reports only its animated width, and the row hands the
                                // rest to the field. The button is still placed at full size from
                                // the slot start.
                                layout(slotWidth, buttonHeight) {
                                    placeable.placeRelativeWithLayer(-overflow, -overflow) {
                                        // Without icon expand, alpha and blur come from the state
                                        // frame for the current progress. With it, they follow the
                                        // icon-expand curves, and blur applies only in material
                                        // mode.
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

        // Results fade in and out with separate springs and are composed only while expanded, or
        // while the exit fade runs.
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn(ResultsEnterSpring),
            exit = fadeOut(ResultsExitSpring),
        ) {
            content()
        }
    }

    // Enabled only while expanded. Completing a back gesture asks the caller to collapse, and the
    // bar changes only once the caller passes expanded = false.
    NavigationBackHandler(
        state = navigationEventState,
        isBackEnabled = expanded,
        onBackCompleted = { currentOnExpandedChange(false) },
    )
}

// Trailing content of the input field: the clear button or the inner buttons, then the action area.
@Composable
internal fun InputFieldTrailingIcons(
    query: String,
    colors: SearchBarColors,
    quickDeleteDown: Array<PointerId?>,
    clearInteractionSource: MutableInteractionSource,
    clearIndication: CircularPressIndication,
    enabled: Boolean,
    currentOnQueryChange: State<(String) -> Unit>,
    innerPrimaryButton: (@Composable () -> Unit)?,
    innerSecondaryButton: (@Composable () -> Unit)?,
    innerAction: (@Composable () -> Unit)?
) {
    // A non-empty query replaces the inner buttons with the clear button. The trailing gap below
    // still counts it as a button.
    val showClear = query.isNotEmpty()
    if (showClear) {
        val clearContainerColor = colors.clearIconColor
        // The pointer id stored in quickDeleteDown is shared with InputFieldImpl. There, the
        // material handler uses it to tell that a press belongs only to the clear button.
        Box(
            modifier = Modifier
                .size(SearchBarDefaults.innerButtonSize)
                .clip(CircleShape)
                .pointerInput(Unit) {
                    // Tracks the pointer currently pressing the clear button
                    awaitEachGesture {
                        // requireUnconsumed = false still records the press even when another
                        // handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        quickDeleteDown[0] = down.id
                        waitForUpOrCancellation()
                        // Cleared on both release and cancel, so a stale id does not stay in the
                        // array after the gesture.
                        quickDeleteDown[0] = null
                    }
                }
                .clickable(
                    interactionSource = clearInteractionSource,
                    indication = clearIndication,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = { inputFieldOnQueryChange(currentOnQueryChange)("") }
                )
                .semantics { contentDescription = "Clear text" },
            contentAlignment = Alignment.Center
        ) {
            // Draws a filled circle and two white strokes from (-d, -d) to (d, d) and from (-d, d)
            // to (d, -d) around the centre, forming a cross.
            Canvas(modifier = Modifier.size(SearchBarDefaults.clearButtonVisualSize)) {
                drawCircle(color = clearContainerColor)
                val d = 4.1.dp.toPx()
                val stroke = 1.6.dp.toPx()
                drawLine(
                    color = Color.White,
                    start = Offset(center.x - d, center.y - d),
                    end = Offset(center.x + d, center.y + d),
                    strokeWidth = stroke
                )
                drawLine(
                    color = Color.White,
                    start = Offset(center.x - d, center.y + d),
                    end = Offset(center.x + d, center.y - d),
                    strokeWidth = stroke
                )
            }
        }
    } else {
        // Primary navigation button (leads the button list)
        if (innerPrimaryButton != null) {
            SearchBarInnerButtonSlot(button = innerPrimaryButton)
        }
        // Secondary button (follows the primary button)
        if (innerSecondaryButton != null) {
            SearchBarInnerButtonSlot(button = innerSecondaryButton)
        }
    }

    // Gap after the button group; omitted when there are neither buttons nor an action.
    val hasButtons = showClear || innerPrimaryButton != null || innerSecondaryButton != null
    if (hasButtons || innerAction != null) {
        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))
    }

    // Divider, then gap, then the action, then gap. The action is told through
    // LocalSearchBarActionInCapsule that it sits inside the capsule.
    if (innerAction != null) {
        Box(
            modifier = Modifier
                .size(
                    width = SearchBarDefaults.functionalDividerWidth,
                    height = SearchBarDefaults.functionalDividerHeight
                )
                .background(COUITheme.colorScheme.divider)
        )
        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))

        CompositionLocalProvider(LocalSearchBarActionInCapsule provides true) {
            innerAction()
        }

        Spacer(Modifier.width(SearchBarDefaults.innerButtonGap))
    }
}

/**
 * The keyboard action scope is accepted but not used. The current query goes straight to the
 * latest onSearch callback.
 */
@Suppress("UNUSED_PARAMETER")
internal fun performInputFieldSearch(
    query: String,
    currentOnSearch: State<(String) -> Unit>,
    keyboardActions: KeyboardActionScope
) = inputFieldOnSearch(currentOnSearch)(query)

/**
 * 搜索栏输入框的装饰内容：胶囊背景与折叠/展开布局、提示文字或 hints 轮播，以及输入字段本身。
 */
@Composable
internal fun InputFieldImpl(
    collapse: SearchBarCollapseGeometry?,
    capsuleInfo: SearchBarCapsuleInfo?,
    collapsePercent: Float,
    capsuleMaterial: Boolean,
    quickDeleteDown: Array<PointerId?>,
    expandMotion: SearchBarIconExpand?,
    iconExpandFullWidth: IntArray,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    iconExpand: SearchBarIconExpand?,
    colors: SearchBarColors,
    capsuleShape: Shape,
    innerButtonPressed: MutableState<Boolean>,
    leadingIcon: @Composable () -> Unit,
    editFrameOverflow: IntArray,
    trailingIcons: @Composable () -> Unit,
    textStyle: TextStyle?,
    hints: List<String>,
    labelText: String,
    hintColor: Color,
    query: String,
    hintGroupRepeats: Int,
    onHintIndexChanged: ((Int) -> Unit)?,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .then(
                if (collapse != null) {
                    // The capsule is fixed at the collapse height and widened by extraPx on each
                    // side, while reporting its original width. For example, refH 16 with a
                    // widening of 0.5 gives extraPx 8: the child is measured 16 px wider and
                    // placed at -8.
                    Modifier
                        .height(collapse.capsuleHeight)
                        .layout { measurable, constraints ->
                            val refH = capsuleInfo?.horizontalPaddingPx ?: -1
                            // A negative padding, including a missing capsuleInfo, switches to the
                            // collapse geometry's own extra width.
                            val extraPx = if (refH >= 0) {
                                (refH * searchBarCollapseWidening(collapsePercent)).roundToInt()
                            } else {
                                collapse.extraHorizontalWidth.roundToPx()
                            }
                            val placeable = measurable.measure(
                                constraints.offset(horizontal = extraPx * 2)
                            )
                            val width = placeable.width - extraPx * 2
                            layout(width, placeable.height) {
                                placeable.place(-extraPx, 0)
                            }
                        }
                } else {
                    Modifier
                }
            )
            .then(
                if (capsuleMaterial) Modifier.pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Main)
                            if (event.changes.all { it.id in quickDeleteDown }) {
                                innerButtonPressed.value = false
                            }
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (expandMotion != null) {
                    // Stores the full available width, then measures the capsule at the pinned
                    // icon-expand width while reporting the full width. This keeps the row's slot
                    // the same while the capsule narrows from the start. This block must stay
                    // ahead of the inner full-width layout, which reads the stored width during
                    // the same measure pass.
                    Modifier.layout { measurable, constraints ->
                        val full = constraints.maxWidth
                        iconExpandFullWidth[0] = full
                        // With unbounded width, the capsule simply takes maxWidth, and no pinning
                        // happens.
                        val w = if (constraints.hasBoundedWidth) {
                            val pinned = iconExpandCapsuleWidth(
                                height = SearchBarDefaults.inputFieldMinHeight.toPx(),
                                fullWidth = full.toFloat(),
                                progress = expandMotion.progress(),
                            )
                            pinned.roundToInt().coerceAtLeast(0)
                        } else {
                            full
                        }
                        val placeable = measurable.measure(constraints.copy(minWidth = w, maxWidth = w))
                        layout(full, placeable.height) {
                            placeable.placeRelative(0, 0)
                        }
                    }
                } else {
                    Modifier
                }
            )
            .then(
                if (capsuleMaterial) {
                    // The spotlight runs only when enabled, no inner button is pressed, and icon
                    // expand is absent or complete. Touch motion uses the same rule, except that
                    // it ignores enabled.
                    with(COUIMaterialEffect) {
                        Modifier.materialPanel(
                            interactionSource = interactionSource,
                            cornerRadius = COUIRoundCorner.full,
                            motionEnabled = enabled,
                            spotLightSuppressed = {
                                !(enabled && !innerButtonPressed.value &&
                                    (iconExpand == null || iconExpand.progress() >= 1f))
                            },
                            touchMotionSuppressed = {
                                !(!innerButtonPressed.value &&
                                    (iconExpand == null || iconExpand.progress() >= 1f))
                            },
                        )
                    }
                } else {
                    // Without material, the capsule is a plain shape fill. The collapse colour
                    // takes precedence when collapse geometry is present.
                    Modifier.background(
                        collapse?.capsuleColor ?: colors.backgroundColor,
                        capsuleShape,
                    )
                }
            )
            .then(
                if (expandMotion != null) {
                    // 内层：折叠动画期间用真实满宽展示，避免内容跟随胶囊瘦身
                    Modifier
                        .clipToBounds()
                        .layout { measurable, constraints ->
                            val fullPx = iconExpandFullWidth[0]
                            val placeable = if (constraints.hasBoundedWidth && fullPx > 0) {
                                measurable.measure(constraints.copy(minWidth = fullPx, maxWidth = fullPx))
                            } else {
                                measurable.measure(constraints)
                            }
                            layout(constraints.maxWidth, placeable.height) {
                                placeable.placeRelative(0, 0)
                            }
                        }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (collapse != null) {
                        // The whole content row fades with the collapse, while the capsule
                        // background stays opaque.
                        Modifier.graphicsLayer { alpha = collapse.contentAlpha }
                    } else {
                        Modifier
                    }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            leadingIcon()

            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = SearchBarDefaults.editTextEndGap)
                    .then(
                        if (capsuleInfo == null) {
                            Modifier
                        } else {
                            // With capsule info, the text area's measured width follows the bar's
                            // state progress instead of snapping to the final width.
                            Modifier.searchBarEditFrame(capsuleInfo, editFrameOverflow)
                        }
                    )
                    .heightIn(min = SearchBarDefaults.inputFieldMinHeight)
                    .then(
                        if (expandMotion != null) {
                            // In icon-expand mode, the text area fades in with the progress,
                            // clamped to 0..1.
                            Modifier.graphicsLayer {
                                alpha = expandMotion.progress().coerceIn(0f, 1f)
                            }
                        } else {
                            Modifier
                        }
                    ),
                contentAlignment = Alignment.CenterStart
            ) {
                // 默认字号兜底，其余样式由 textStyle 覆盖
                val mergedTextStyle = remember(textStyle) {
                    // Merging with a null textStyle leaves just the default font size.
                    val defaultStyle = TextStyle(fontSize = SearchBarDefaults.inputFieldFontSize)
                    defaultStyle.merge(textStyle)
                }

                // 无 hints 时显示单行标签，否则显示 hints 轮播
                if (hints.isEmpty()) {
                    // The label is kept to one line and ellipsised, so it never grows the
                    // capsule's height.
                    Text(
                        text = labelText,
                        color = hintColor,
                        style = mergedTextStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    // The placeholder shows only while the query is empty. Rotation pauses while the
                    // bar is collapsing (collapsePercent < 1).
                    SearchBarHintCarousel(
                        hints = hints,
                        active = query.isEmpty(),
                        paused = collapsePercent < 1f,
                        repeatCount = hintGroupRepeats,
                        style = mergedTextStyle,
                        color = hintColor,
                        onHintChange = onHintIndexChanged,
                        modifier = Modifier.matchParentSize(),
                    )
                }
                // 输入字段绘制在提示文字之上
                innerTextField()
            }

            // Placed after the weighted text box, so the trailing icons keep their natural width
            // at the end of the row.
            trailingIcons()
        }
    }
}

// 向左偏移 extraWidth 放置输入框内容。
private fun Placeable.placeShiftedLeft(
    extraWidth: Int,
    scope: Placeable.PlacementScope,
) {
    with(scope) {
        this@placeShiftedLeft.place(
            x = -extraWidth,
            y = 0,
        )
    }
}

/**
 * 输入框锁定语义。
 *
 * - `enabled` 为 false 时锁定；
 * - 内部按钮按下期间锁定；
 * - 否则仅当 `interactive` 返回 false 时锁定。
 */
private fun inputFieldLocked(
    enabled: Boolean,
    iconExpand: SearchBarIconExpand?,
    innerButtonPressed: MutableState<Boolean>,
): Boolean {
    if (!enabled) return true
    if (inputFieldInnerButtonPressed(innerButtonPressed)) return true

    return iconExpand?.interactive?.invoke() == false
}

/**
 * 输入框触点锁定语义。
 *
 * 内部按钮按下期间，或 `touchMotionEnabled` 返回 false 时锁定。
 */
private fun inputFieldTouchLocked(
    iconExpand: SearchBarIconExpand?,
    innerButtonPressed: MutableState<Boolean>,
): Boolean {
    if (inputFieldInnerButtonPressed(innerButtonPressed)) return true

    return iconExpand?.touchMotionEnabled?.invoke() == false
}

/**
 * Measures the text area at an interpolated width while the bar animates, and clips any overhang.
 * overflowWidth carries the overhang from this measure to the draw step.
 */
private fun Modifier.searchBarEditFrame(
    capsuleInfo: SearchBarCapsuleInfo,
    overflowWidth: IntArray,
): Modifier {
    return this
        .drawWithContent {
            // The overhang is written by the layout step below, which runs before drawing. A value
            // of 0 skips the clip.
            if (overflowWidth[0] > 0) {
                clipRect {
                    this@drawWithContent.drawContent()
                }
            } else {
                drawContent()
            }
        }
        .layout { measurable, constraints ->
            val progress = capsuleInfo.stateProgress?.invoke()
            // No progress, the two end states and unbounded width all use the plain incoming
            // width. Only mid-transition does the width come from the action reach minus the outer
            // reach.
            val frameWidth = if (
                progress == null ||
                progress == 0f ||
                progress == 1f ||
                !constraints.hasBoundedWidth
            ) {
                constraints.maxWidth
            } else {
                searchBarEditFrameMeasureWidth(
                    constraints.maxWidth,
                    capsuleInfo.actionReachPx - capsuleInfo.outerReachPx,
                    progress,
                )
            }
            if (constraints.hasBoundedWidth && frameWidth != constraints.maxWidth) {
                val placeable = measurable.measure(
                    constraints.copy(
                        minWidth = frameWidth,
                        maxWidth = frameWidth,
                    ),
                )
                // For example, with maxWidth 200 and frameWidth 230, the overhang is 30 and the
                // reported width stays 200, so the clip hides 30 px. A narrower frame of 180
                // records 0.
                overflowWidth[0] = (placeable.width - constraints.maxWidth)
                    .coerceAtLeast(0)

                layout(
                    width = constraints.maxWidth,
                    height = placeable.height,
                ) {
                    placeable.placeRelative(x = 0, y = 0)
                }
            } else {
                // Resetting to 0 here turns the clip off again once the transition settles.
                overflowWidth[0] = 0
                val placeable = measurable.measure(constraints)
                layout(
                    width = placeable.width,
                    height = placeable.height,
                ) {
                    placeable.placeRelative(x = 0, y = 0)
                }
            }
        }
}

/**
 * 搜索框内部按钮槽。
 *
 * 固定为 `SearchBarDefaults.innerButtonSize`，按钮居中放置。
 */
@Composable
private fun SearchBarInnerButtonSlot(
    button: @Composable () -> Unit,
) {
    // Every inner button gets the same fixed square, so the trailing layout does not depend on the
    // button's own size.
    Box(
        modifier = Modifier.size(SearchBarDefaults.innerButtonSize),
        contentAlignment = Alignment.Center,
    ) {
        button()
    }
}
