/*
 * Builds the search bar's input field, cancel button and rotating hint placeholder, plus the
 * layout and graphics-layer math that moves the action button, the outer element and the neck
 * between them. InputField reads the capsule info and icon-expand state from composition locals.
 * After each commit it writes its material flag and fallback colour back into
 * SearchBarCapsuleInfo, which the neck drawing and placement functions later read. The placement
 * functions read an Animatable progress inside graphics-layer lambdas, so motion updates the
 * layers without recomposing. searchBarActionFrame is the single source of scale, offset, alpha
 * and blur for the action button. Both the button layer and the neck drawing call it, so the
 * metaball neck stays aligned with the button it joins.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.TouchMotion
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.search
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIFontScale
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.hasFocusReassignBug
import kotlin.math.max
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Search-hint placeholder animation timing. */
private const val HINT_ANIMATION_MILLIS = 250

private const val HINT_INTERVAL_MILLIS = 3000L

private const val HINT_IN_DELAY_MILLIS = 150L

/** Inset from the bar edge to the search icon's center. */
private val SearchIconCenterInset: Dp = 20.dp

/**
 * Extra distance added to the container height when a hint slides, so the text fully clears the
 * clipped box; with a 40px box the travel is 40px plus this inset in pixels.
 */
private val HintTranslateExtra: Dp = 5.dp

/** Easing for the hint translate. */
private val HintTranslateEasing = CubicBezierEasing(0.3f, 0f, 0.2f, 1f)

/** Easing for the hint fade. */
private val HintFadeEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** CompositionLocal providing the alpha of a search-bar action's text. */
internal val LocalSearchBarActionTextAlpha: ProvidableCompositionLocal<() -> Float> =
    staticCompositionLocalOf { { 1f } }

/**
 * CompositionLocal so defaults ([SearchBarDefaults]) can detect whether a search-bar action
 * button is inside the capsule, without threading it through every public signature.
 */
internal val LocalSearchBarActionInCapsule = staticCompositionLocalOf { false }

/**
 * The results enter and exit springs share bounce and threshold and differ only in response,
 * 0.35 here against 0.1 for exit.
 */
internal val ResultsEnterSpring =
    TouchMotion.spring(response = 0.35f, bounce = 0f, visibilityThreshold = 0.001f)

internal val ResultsExitSpring =
    TouchMotion.spring(response = 0.1f, bounce = 0f, visibilityThreshold = 0.001f)

/**
 * State-change spring of the capsule.
 */
internal val StateChangeSpring =
    TouchMotion.spring(response = 0.5f, bounce = 0.25f, visibilityThreshold = 0.001f)

/**
 * OutsideSearchBar open springs: toward edit and toward normal.
 */
internal val OuterToEditSpring = TouchMotion.spring(response = 0.5f, bounce = 0.25f, visibilityThreshold = 0.001f)

/**
 * Shorter response and higher bounce than the to-edit spring (0.4/0.3 against 0.5/0.25), so the
 * two directions do not animate alike.
 */
internal val OuterToNormalSpring = TouchMotion.spring(response = 0.4f, bounce = 0.3f, visibilityThreshold = 0.001f)

/**
 * Used as the scale when outerToEdit is true: scale = target + (1 - target) * (1 - p), so p = 0
 * gives 1.0, p = 0.5 gives 1.05 and p = 1 gives 1.1.
 */
private val OuterToEditEndScale: Float = 1.1f

/**
 * Scale target when outerToEdit is false; the same interpolation as the edit case applies, so both
 * directions share one formula.
 */
private val OuterToNormalInitScale: Float = 1.1f

/**
 * Action scale at progress 0; searchBarActionFrame interpolates linearly from it to 1 at progress
 * 1.
 */
private val ActionInitScale = COUISearchBarDefaults.OffExpandBoxInitScale

/**
 * Action progress at which the blurred alpha reaches 1, passed as the limit to remapAlphaProgress;
 * it is the ratio of the two remaining ranges after the defaults' start and load progress.
 */
private val ActionAlphaRemapProgress = (1f - COUISearchBarDefaults.OffExpandBoxAlphaStartProgress) /
    (1f - COUISearchBarDefaults.AlphaLoadProgress)

/**
 * Horizontal action offset at progress 0; it shrinks linearly to 0 at progress 1, and callers
 * multiply it by a direction sign for RTL.
 */
private val ActionOffsetPx = COUISearchBarDefaults.OffExpandBoxOffsetPx

private val ActionStartGap = 12.dp

/**
 * Blur radius in pixels at the far end of each motion: action progress 0, or outer open progress
 * 1.
 */
private val ActionBlurPx = COUISearchBarDefaults.OffExpandBoxBlurPx

// Only a resizing capsule exposes its state progress.
private fun updateCapsuleStateProgress(
    capsuleInfo: SearchBarCapsuleInfo,
    capsuleResizes: Boolean,
    stateProgressReader: () -> Float,
) {
    // Stores the reader lambda itself rather than a value, so consumers get the current progress
    // each time they call it; non-resizing capsules publish null.
    capsuleInfo.stateProgress = if (capsuleResizes) stateProgressReader else null
}

// Draws the neck between the input capsule and the action button behind the content.
private fun ContentDrawScope.drawSearchBarNeckLayer(
    geometry: SearchBarGeometry,
    progress: Animatable<Float, AnimationVector1D>,
    iconExpand: SearchBarIconExpand?,
    capsuleInfo: SearchBarCapsuleInfo,
    insideMargin: DpSize,
    shaders: List<RuntimeShader>,
    supportsBlend: Boolean,
    isDark: Boolean,
) {
    // progress.value is read here during drawing, so the neck redraws as the animation runs
    // without recomposition; filters are built only when blending is supported, and otherwise null
    // is passed.
    drawSearchBarNeck(
        geometry = geometry,
        progress = progress.value,
        iconExpand = iconExpand,
        capsuleInfo = capsuleInfo,
        capsuleInsetPx = insideMargin.height.toPx(),
        shaders = shaders,
        filters = if (supportsBlend) materialFilters(isDark) else null,
    )
    // The neck is painted first and the content after it, so the capsule and button cover the
    // neck's ends.
    drawContent()
}

private fun Placeable.PlacementScope.placeSearchBarOuter(
    actionShown: Boolean,
    geometry: SearchBarGeometry,
    placeable: Placeable,
    width: Int,
    size: Int,
    overflow: Int,
    progress: Animatable<Float, AnimationVector1D>,
    capsuleInfo: SearchBarCapsuleInfo,
    outerToEdit: MutableState<Boolean>,
) {
    // The action slot width only counts while the action is shown, which shifts the outer element
    // right by that slot.
    val actionSize = if (actionShown) {
        geometry.actionSlotWidth
    } else {
        0
    }

    // Right-aligns the element at the row end plus the action slot, with overflow pulled out on
    // both axes; for example width 300, slot 60, size 48 and overflow 8 give x = 304 and y = -8,
    // and placeRelative mirrors this in RTL.
    placeable.placeRelativeWithLayer(
        x = width + actionSize - size - overflow,
        y = -overflow,
    ) {
        val openProgress = progress.value
        val targetScale = if (outerToEdit.value) {
            OuterToEditEndScale
        } else {
            OuterToNormalInitScale
        }
        // At openProgress 0 the scale is exactly 1, and it moves toward the chosen target as the
        // element opens.
        val scale = targetScale + (1f - targetScale) * (1f - openProgress)
        scaleX = scale
        scaleY = scale
        // The element fades out as it opens; the clamp keeps spring overshoot outside [0, 1] from
        // producing an invalid alpha.
        alpha = (1f - openProgress).coerceIn(0f, 1f)
        // Blur only applies in material mode; max against 0 keeps a negative overshoot from giving
        // a negative radius.
        val blurPx = if (capsuleInfo.material) {
            ActionBlurPx * max(openProgress, 0f)
        } else {
            0f
        }
        // A zero radius sets no render effect instead of an empty blur.
        renderEffect = if (blurPx > 0f) {
            BlurEffect(
                radiusX = blurPx,
                radiusY = blurPx,
                edgeTreatment = TileMode.Decal,
            )
        } else {
            null
        }
    }
}

internal fun Placeable.PlacementScope.placeSearchBarButton(
    placeable: Placeable,
    width: Int,
    buttonWidth: Int,
    overflow: Int,
    iconExpand: SearchBarIconExpand?,
    progress: Animatable<Float, *>,
    capsuleInfo: SearchBarCapsuleInfo,
    direction: Float,
    geometry: SearchBarGeometry,
) {
    // Places the button flush with the row end, offset by the overflow margin; all motion is
    // applied in the layer block, so the progress is read at layer time.
    placeable.placeRelativeWithLayer(
        x = width - buttonWidth - overflow,
        y = -overflow,
    ) {
        applySearchBarGraphicsLayer(iconExpand, progress, capsuleInfo, direction, geometry, this)
    }
}

// The action button's layer: the state frame without icon expand, else the icon expand motion.
internal fun applySearchBarGraphicsLayer(
    iconExpand: SearchBarIconExpand?,
    progress: Animatable<Float, *>,
    capsuleInfo: SearchBarCapsuleInfo,
    direction: Float,
    geometry: SearchBarGeometry,
    scope: GraphicsLayerScope,
) {
    with(scope) {
        if (iconExpand == null) {
            // This is the same frame drawSearchBarNeck computes, so the button layer and the
            // neck's button rect move together.
            val actionFrame = searchBarActionFrame(
                progress = progress.value,
                blurred = capsuleInfo.material,
            )
            scaleX = actionFrame.scale
            scaleY = actionFrame.scale
            // direction flips the horizontal offset; the neck drawing uses -1 for RTL and 1
            // otherwise.
            translationX = actionFrame.translationPx * direction
            alpha = actionFrame.alpha
            val actionBlurPx = actionFrame.blurPx
            renderEffect = if (actionBlurPx > 0f) {
                BlurEffect(
                    radiusX = actionBlurPx,
                    radiusY = actionBlurPx,
                    edgeTreatment = TileMode.Decal,
                )
            } else {
                null
            }
        } else {
            // In the icon-expand branch, the button starts at the source icon's position and
            // settles into its slot as expandProgress goes to 1.
            val expandProgress = iconExpand.progress()
            val scale = iconExpandActionScale(expandProgress)
            scaleX = scale
            scaleY = scale
            val startX = iconExpandActionStartX(geometry, iconExpand)
            // A NaN start means the positions are not known yet, so no offset is applied;
            // otherwise the offset decays linearly, e.g. startX -120 at progress 0.25 gives -90.
            translationX = if (startX.isNaN()) {
                0f
            } else {
                (1f - expandProgress) * startX
            }
            alpha = iconExpandActionAlpha(expandProgress)
            // Blur is used only in material mode, mirroring the state-frame branch.
            val blurRadius = if (capsuleInfo.material) {
                iconExpandActionBlurPx(expandProgress)
            } else {
                0f
            }
            renderEffect = if (blurRadius > 0f) {
                BlurEffect(
                    radiusX = blurRadius,
                    radiusY = blurRadius,
                    edgeTreatment = TileMode.Decal,
                )
            } else {
                null
            }
        }
    }
}

/**
 * Returns the horizontal distance in root pixels from the expand source's centre to the capsule's
 * search-icon centre, or NaN while either position or the input rect is unknown.
 */
internal fun iconExpandCapsuleStartX(
    density: Density,
    geometry: SearchBarGeometry,
    iconExpand: SearchBarIconExpand,
    layoutDirection: LayoutDirection,
): Float {
    val sourceX = iconExpand.sourceCenterX()
    val rowX = geometry.rowRootX
    if (sourceX.isNaN() || rowX.isNaN() || geometry.inputRect.isEmpty) {
        return Float.NaN
    }
    // Example in LTR: rowX 16, input.left 0 and a 20dp inset at density 2 put the icon centre at
    // 56; a source at 300 then gives 244.
    val iconCenterInsetPx = with(density) { SearchIconCenterInset.toPx() }
    val capsuleIconCenterX =
        if (layoutDirection == LayoutDirection.Rtl) {
            rowX + geometry.inputRect.right - iconCenterInsetPx
        } else {
            rowX + geometry.inputRect.left + iconCenterInsetPx
        }
    return sourceX - capsuleIconCenterX
}

/**
 * Same measurement as iconExpandCapsuleStartX, but to the centre of the action rect; it is NaN
 * when inputs are unknown or the rect is empty.
 */
private fun iconExpandActionStartX(
    geometry: SearchBarGeometry,
    iconExpand: SearchBarIconExpand,
): Float {
    val sourceX = iconExpand.sourceCenterX()
    val rowX = geometry.rowRootX
    if (sourceX.isNaN() || rowX.isNaN() || geometry.actionRect.isEmpty) {
        return Float.NaN
    }
    // For example a source at 300, rowX 16 and an action centre of 340 give -56, so the button
    // starts 56px left of its slot.
    return sourceX - (rowX + geometry.actionRect.center.x)
}

private fun DrawScope.drawSearchBarNeck(
    geometry: SearchBarGeometry,
    progress: Float,
    iconExpand: SearchBarIconExpand?,
    capsuleInfo: SearchBarCapsuleInfo,
    capsuleInsetPx: Float,
    shaders: List<RuntimeShader>,
    filters: List<Pair<Color, BlendMode>>?,
) {
    // The neck exists only in material mode; the plain capsule draws nothing here.
    if (!capsuleInfo.material) {
        return
    }
    val input = geometry.inputRect
    val action = geometry.actionRect
    // Empty rects mean the row has not reported its geometry yet.
    if (input.isEmpty || action.isEmpty) {
        return
    }
    // The capsule is drawn inset vertically from the input rect by the inside margin passed in
    // from drawSearchBarNeckLayer.
    val capsuleTop = input.top + capsuleInsetPx
    val capsuleBottom = input.bottom - capsuleInsetPx
    val capsule: Rect
    val button: Rect
    val alpha: Float

    if (iconExpand == null) {
        // The neck is drawn only strictly between the endpoints; at 0 or 1 the shapes are apart or
        // fully joined, so nothing is drawn.
        if (progress <= 0f || progress >= 1f) {
            return
        }
        capsule = Rect(
            left = input.left,
            top = capsuleTop,
            right = input.right,
            bottom = capsuleBottom,
        )
        val actionFrame = searchBarActionFrame(
            progress = progress,
            blurred = true,
        )
        val direction = if (layoutDirection == LayoutDirection.Rtl) -1f else 1f
        // The scale and offset match applySearchBarGraphicsLayer, so the rect handed to the shader
        // lines up with the drawn button.
        button = action.scaledAround(actionFrame.scale)
            .translate(actionFrame.translationPx * direction, 0f)
        alpha = actionFrame.alpha
    } else {
        val expandProgress = iconExpand.progress()
        // The icon-expand branch also skips the endpoints of its own progress.
        if (expandProgress <= 0f || expandProgress >= 1f) {
            return
        }
        val capsuleStartX =
            iconExpandCapsuleStartX(
                density = this,
                geometry = geometry,
                iconExpand = iconExpand,
                layoutDirection = layoutDirection,
            )
        val actionStartX = iconExpandActionStartX(geometry, iconExpand)
        // Without both start offsets the shapes cannot be placed, so nothing is drawn.
        if (capsuleStartX.isNaN() || actionStartX.isNaN()) {
            return
        }
        // The collapsed capsule is as wide as it is tall, so the expand grows it from a square
        // footprint to the full input width.
        val collapsedWidth = capsuleBottom - capsuleTop
        val expandedWidth = input.width
        val width = iconExpandCapsuleWidth(
            collapsedWidth,
            expandedWidth,
            expandProgress,
        )
        // The shift decays to 0 as the expand completes; capsuleStartX 244 at progress 0.5 shifts
        // by 122.
        val startShift = capsuleStartX * (1f - expandProgress)
        // RTL anchors the capsule's right edge and grows it leftward; LTR anchors the left edge.
        capsule =
            if (layoutDirection == LayoutDirection.Rtl) {
                Rect(
                    left = input.right - width + startShift,
                    top = capsuleTop,
                    right = input.right + startShift,
                    bottom = capsuleBottom,
                )
            } else {
                Rect(
                    left = input.left + startShift,
                    top = capsuleTop,
                    right = input.left + width + startShift,
                    bottom = capsuleBottom,
                )
            }
        // Uses the same scale, offset and alpha helpers as the icon-expand layer branch.
        button = action.scaledAround(iconExpandActionScale(expandProgress))
            .translate(actionStartX * (1f - expandProgress), 0f)
        alpha = iconExpandActionAlpha(expandProgress)
    }

    // Hands both rects, the alpha, the optional blend filters and the fallback colour to the
    // metaball shader, which draws the joining neck.
    with(SearchBarMetaballShader) {
        drawNeck(
            shaders,
            capsule,
            button,
            alpha,
            filters,
            capsuleInfo.fallbackColor,
        )
    }
}

/**
 * Scales about the centre; e.g. a 100x40 rect at (0,0) scaled by 0.5 becomes (25,10)-(75,30).
 */
private fun Rect.scaledAround(scale: Float): Rect {
    val center = center
    val scaledHalfWidth = width / 2f * scale
    val scaledHalfHeight = height / 2f * scale
    return Rect(
        left = center.x - scaledHalfWidth,
        top = center.y - scaledHalfHeight,
        right = center.x + scaledHalfWidth,
        bottom = center.y + scaledHalfHeight,
    )
}

/**
 * Two tint layers, each paired with a blend mode, chosen by whether the theme is dark.
 */
private fun materialFilters(isDark: Boolean): List<Pair<Color, BlendMode>> =
    if (isDark) {
        listOf(
            Color(0xCC262626) to BlendMode.SrcOver,
            Color(0xB37F7F7F) to BlendMode.Overlay,
        )
    } else {
        listOf(
            Color(0x66333333) to BlendMode.ColorDodge,
            Color(0x99F5F5F5) to BlendMode.Luminosity,
        )
    }

// An unspecified padding falls back to the responsive default for the available width.
internal fun Modifier.searchBarHorizontalPadding(
    padding: Dp,
    windowHeight: Dp,
    capsuleInfo: SearchBarCapsuleInfo,
): Modifier = layout { measurable, constraints ->
    val paddingPx = if (padding.isSpecified) {
        // An explicit padding is used as given, rounded to whole pixels.
        padding.roundToPx()
    } else {
        // An unbounded width passes 0.dp to the responsive default.
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth.toDp() else 0.dp
        SearchBarDefaults.responsiveHorizontalPadding(
            maxWidth,
            windowHeight,
        ).roundToPx()
    }
    // Published during measure so other code can read the padding actually used.
    capsuleInfo.horizontalPaddingPx = paddingPx
    // The child gets the constraints minus both sides, and the layout adds them back; a max of 400
    // with 16px padding gives the child 368 and the layout child width plus 32.
    val placeable = measurable.measure(
        constraints.offset(horizontal = -paddingPx * 2)
    )
    layout(placeable.width + paddingPx * 2, placeable.height) {
        // placeRelative mirrors the start inset in RTL.
        placeable.placeRelative(paddingPx, 0)
    }
}

/**
 * Text field whose decoration draws the capsule, and whose focus and tap handling turn interaction
 * into onExpandedChange(true). A LaunchedEffect keyed on expanded then requests or clears focus
 * and empties the query after a collapse. Callbacks go through rememberUpdatedState so gestures
 * and effects call the latest lambdas.
 */
@Composable
fun InputField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",

    enabled: Boolean = true,
    // ── 材质效果 ──────────────────────────────────────────────────────────────
    // 默认跟随 LocalCOUIMaterialEffectEnabled
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    textStyle: TextStyle? = null,
    colors: SearchBarColors = SearchBarDefaults.searchBarColors(),
    collapsePercent: Float = 1f,

    leadingIcon: (@Composable () -> Unit)? = null,

    innerPrimaryButton: @Composable (() -> Unit)? = null,
    innerSecondaryButton: @Composable (() -> Unit)? = null,

    interactionSource: MutableInteractionSource? = null,

    hints: List<String> = emptyList(),
    hintRepeatCount: Int = Int.MAX_VALUE,
    onHintChange: ((Int) -> Unit)? = null,
) {
    // 用 rememberUpdatedState 包装回调，使手势与副作用中总能调用最新的回调
    val currentOnQueryChange  = androidx.compose.runtime.rememberUpdatedState(onQueryChange)
    val currentOnSearch       = androidx.compose.runtime.rememberUpdatedState(onSearch)
    val currentOnExpandedChange = androidx.compose.runtime.rememberUpdatedState(onExpandedChange)

    // The fallback source is remembered, so focus state survives recomposition when the caller
    // passes none.
    val internalInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val capsuleShape: Shape = if (isSquircleEnabled()) {
        remember { SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight) }
    } else {
        CircleShape
    }

    // Both locals may be null outside a search bar, which is why every use below goes through safe
    // calls.
    val iconExpand = LocalSearchBarIconExpand.current
    val capsuleInfo = LocalSearchBarCapsuleInfo.current

    // 内部按钮的按下状态
    val innerButtonPressed = remember { mutableStateOf(false) }
    // 快速删除按钮按下时的 PointerId
    val quickDeleteDown = remember { arrayOfNulls<PointerId>(1) }
    // 图标展开的完整宽度，跨重组保存
    val iconExpandFullWidth = remember { IntArray(1) }
    // 编辑框的水平溢出量，跨重组保存
    val editFrameOverflow = remember { IntArray(1) }
    // 快速清除按钮专用的 InteractionSource，独立于胶囊的 source
    val clearInteractionSource = remember { MutableInteractionSource() }
    val colorScheme = COUITheme.colorScheme
    val clearPressColor = colorScheme.press
    // 圆形按压指示，半径为内部按钮尺寸的一半
    val clearIndication = remember(clearPressColor) {
        CircularPressIndication(
            SearchBarDefaults.innerButtonSize / 2,
            clearPressColor,
        )
    }
    val innerAction = LocalSearchBarInnerAction.current

    // 未提供 leadingIcon 时使用默认图标
    val actualLeadingIcon: @Composable () -> Unit = leadingIcon ?: @Composable {
    InputFieldLeadingIcon(iconExpand = iconExpand, enabled = enabled, colors = colors)
}

    // 尾部按钮：快速清除按钮与内部主/次按钮
    val actualTrailingIcons: @Composable () -> Unit = {
        InputFieldTrailingIcons(
            query,
            colors,
            quickDeleteDown,
            clearInteractionSource,
            clearIndication,
            enabled,
            currentOnQueryChange,
            innerPrimaryButton,
            innerSecondaryButton,
            innerAction,
        )
    }
    val focused = internalInteractionSource.collectIsFocusedAsState().value

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // 输入文字颜色跟随 LocalContentColor
    val textColor = LocalContentColor.current
    // The caller's style is merged over the base style, and the colour is set last, so the text
    // always takes LocalContentColor.
    val inputTextStyle = COUITheme.textStyles.bodyXL
        .copy(fontSize = SearchBarDefaults.inputFieldFontSize)
        .merge(textStyle)
        .copy(color = textColor)
    val cursorBrush = SolidColor(COUITheme.colorScheme.primary)

    val dividerColor = COUITheme.colorScheme.divider

    // At collapsePercent 1 or above there is no collapse geometry; below it the geometry is
    // rebuilt only when the percent or either colour changes.
    val collapse: SearchBarCollapseGeometry? =
        if (collapsePercent >= 1f) null else remember(collapsePercent, colors.backgroundColor, dividerColor) {
            searchBarCollapseGeometry(
                collapsePercent,
                normalColor = colors.backgroundColor,
                dividerColor = dividerColor,
            )
        }
    // 折叠过程中关闭材质效果
    val capsuleMaterial = material && collapse == null
    // 在组合提交后同步胶囊的材质状态与回退底色，并通知图标切换淡化状态
    val fallbackColor = colors.backgroundColor
    SideEffect {
        capsuleInfo?.material = capsuleMaterial
        capsuleInfo?.fallbackColor = fallbackColor
        iconExpand?.onFadeChange?.invoke(!capsuleMaterial)
    }
    // 仅在材质态下传递图标展开信息
    val iconExpandForCapsule = if (capsuleMaterial) iconExpand else null

    // query 为空时显示 label
    val labelText = if (query.isEmpty()) label else ""
    // The label is shown only for an empty query.
    val hintColor = if (enabled) colors.labelColor else colors.disabledLabelColor

    // 存在焦点重分配问题且未展开时，输入框被禁用，改由点击手势触发展开
    val hasBug = hasFocusReassignBug
    // Without the focus bug the field is always editable; with it, the field is editable only
    // while expanded.
    val shouldExpand = !hasBug || expanded
    val shouldTransitionToExpanded = !shouldExpand && enabled
    // The tap handler exists only while the field is disabled for the bug and enabled overall, so
    // a disabled field cannot expand by tap.
    val expandOnTapModifier = if (shouldTransitionToExpanded) {
        // Keyed on Unit so the detector is not restarted; it reads the callback state at tap time
        // instead.
        Modifier.pointerInput(Unit) {
            detectTapGestures { currentOnExpandedChange.value(true) }
        }
    } else Modifier

    BasicTextField(
        value = query,
        onValueChange = currentOnQueryChange.value,
        modifier = modifier
            .then(expandOnTapModifier)
            .focusRequester(focusRequester)
            .onFocusChanged { if (it.isFocused) currentOnExpandedChange.value(true) }
            .semantics(mergeDescendants = false) {
                onClick {
                    // 无障碍点击时请求焦点
                    focusRequester.requestFocus()
                    true
                }
            },
        enabled = enabled && shouldExpand,
        singleLine = true,
        textStyle = inputTextStyle,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { performInputFieldSearch(query, currentOnSearch, this) }),
        cursorBrush = cursorBrush,
        interactionSource = internalInteractionSource,
        decorationBox = { innerTextField ->
            InputFieldImpl(
                collapse = collapse,
                capsuleInfo = capsuleInfo,
                collapsePercent = collapsePercent,
                capsuleMaterial = capsuleMaterial,
                quickDeleteDown = quickDeleteDown,
                expandMotion = iconExpandForCapsule,
                iconExpandFullWidth = iconExpandFullWidth,
                interactionSource = internalInteractionSource,
                enabled = enabled,
                iconExpand = iconExpand,
                colors = colors,
                capsuleShape = capsuleShape,
                innerButtonPressed = innerButtonPressed,
                leadingIcon = actualLeadingIcon,
                editFrameOverflow = editFrameOverflow,
                trailingIcons = actualTrailingIcons,
                textStyle = textStyle,
                hints = hints,
                labelText = labelText,
                hintColor = hintColor,
                query = query,
                hintGroupRepeats = hintRepeatCount,
                onHintIndexChanged = onHintChange,
                innerTextField = innerTextField,
            )
        },
    )

    // 展开时请求焦点；收起时若此前处于展开状态且 query 非空则清空 query，并清除已有焦点
    val wasExpanded = remember { booleanArrayOf(expanded) }
    // The effect captures query and focused from the composition that launched it; the query is
    // cleared only on a true-to-false change, so a bar first shown collapsed keeps its query.
    LaunchedEffect(expanded) {
        if (expanded) {
            focusRequester.requestFocus()
        } else {
            if (wasExpanded[0] && query.isNotEmpty()) currentOnQueryChange.value("")
            if (focused) {
                focusManager.clearFocus()
            }
        }
        // Records the value for the next change, giving the edge detection above.
        wasExpanded[0] = expanded
    }
}

// Helpers of the input field: state readers for its callbacks and the inner
// button press flag, and the composable that draws the leading search icon.

// ============================================================================
// Input Field
// ============================================================================

internal fun inputFieldOnQueryChange(
    currentOnQueryChange: State<(String) -> Unit>,
): (String) -> Unit {
    // The delegate reads the State at call time, so this returns the callback current now; later
    // updates need another call.
    val curListener by currentOnQueryChange
    return curListener
}

/**
 * Same as inputFieldOnQueryChange, for the search callback.
 */
internal fun inputFieldOnSearch(currentOnSearch: State<(String) -> Unit>): (String) -> Unit {
    val curListener by currentOnSearch
    return curListener
}

private fun inputFieldOnExpandedChange(
    currentOnExpandedChange: State<(Boolean) -> Unit>,
): (Boolean) -> Unit {
    val curListener by currentOnExpandedChange
    return curListener
}

/**
 * Reads and writes go through the MutableState, so composables reading it recompose on change.
 */
internal fun inputFieldInnerButtonPressed(currentInnerButtonPressed: MutableState<Boolean>) =
    currentInnerButtonPressed.value

internal fun setInputFieldInnerButtonPressed(
    currentInnerButtonPressed: MutableState<Boolean>, value: Boolean
) {
    currentInnerButtonPressed.value = value
}

@Composable
internal fun InputFieldLeadingIcon(
    iconExpand: SearchBarIconExpand?,
    enabled: Boolean,
    colors: SearchBarColors,
) {
    // The start padding switches to the icon-expand value when an expand motion is present, so the
    // icon lines up with the expand source.
    Icon(
        imageVector = COUIIcons.Basic.search,
        contentDescription = null,
        modifier = Modifier
            .padding(
                start = if (iconExpand == null) {
                    SearchBarDefaults.leadingIconStartPadding
                } else {
                    SearchBarDefaults.iconExpandLeadingIconStartPadding
                },
                end = SearchBarDefaults.leadingIconEndPadding
            ),
        tint = if (enabled) colors.iconColor else colors.disabledIconColor,
    )
}

/**
 * Length of each slide; both the outgoing and incoming tweens use it.
 */
private val HintCarouselDuration = 450.milliseconds

/**
 * Dwell time in milliseconds before the first switch and after each switch.
 */
private const val HintCarouselInterval = 3000

/** 提示语轮播：当前项向上滑出，下一项自下而上滑入，累计切换 repeatCount 次后停住。 */
@Composable
internal fun SearchBarHintCarousel(
    hints: List<String>,
    active: Boolean,
    paused: Boolean,
    repeatCount: Int,
    style: TextStyle,
    color: Color,
    onHintChange: ((Int) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Keyed on hints, so a new list resets the index, the outgoing slot and the played count.
    var current by remember(hints) { mutableIntStateOf(0) }
    var outgoing by remember(hints) { mutableIntStateOf(-1) }
    val playedRef = remember(hints) { intArrayOf(0) }
    // Both offsets start at 1, the settled state: outgoing already gone and incoming in place.
    val outOffset = remember { Animatable(1f) }
    val inOffset = remember { Animatable(1f) }
    var containerHeight by remember { mutableIntStateOf(0) }
    val currentOnHintChange by rememberUpdatedState(onHintChange)
    val density = LocalDensity.current
    // Converted once per composition for use in the layer lambdas below.
    val extraPx = with(density) { HintTranslateExtra.toPx() }

    // 轮播是否已停住：失活时置 true，暂停结束且处于激活状态时清零。
    var carouselStoppedForExpand by remember(hints) { mutableStateOf(false) }
    // 失活时标记轮播已停住
    LaunchedEffect(hints, active) { if (!active) carouselStoppedForExpand = true }
    // 暂停由 true 落回 false 且处于激活状态时，恢复轮播
    val prevPaused = remember { booleanArrayOf(paused) }
    // prevPaused gives edge detection: the stop flag clears only on a change from paused to not
    // paused while active.
    LaunchedEffect(paused) {
        if (prevPaused[0] && !paused && active) carouselStoppedForExpand = false
        prevPaused[0] = paused
    }

    // Any key change cancels a running loop and starts again; every stop case resets the outgoing
    // slot and snaps the incoming text into place.
    LaunchedEffect(hints, active, carouselStoppedForExpand, paused, repeatCount) {
        if (!active || carouselStoppedForExpand || paused || hints.size < 2) {
            outgoing = -1
            inOffset.snapTo(1f)
            return@LaunchedEffect
        }
        // The first switch waits a full interval after the effect (re)starts.
        val intervalMs = HintCarouselInterval.toLong()
        delay(intervalMs)
        // 每次停留后切换到下一项，累计播放 repeatCount 次后不再切换
        while (playedRef[0] < repeatCount) {
            // The count lives outside the effect and is keyed only on hints, so repeatCount limits
            // the total switches per list across restarts; with 3 hints and repeatCount 2 the
            // index goes 0, 1, 2 and stays.
            playedRef[0]++
            outgoing = current
            // Wraps around the list, e.g. index 2 of 3 goes back to 0.
            current = (current + 1) % hints.size
            currentOnHintChange?.invoke(current)
            // Both offsets are snapped to 0 before animating so each slide starts from its
            // beginning.
            outOffset.snapTo(0f)
            inOffset.snapTo(0f)
            // coroutineScope waits for both slides to finish before the outgoing text is dropped.
            coroutineScope {
                launch { outOffset.animateTo(1f, tween(HintCarouselDuration.inWholeMilliseconds.toInt())) }
                launch { inOffset.animateTo(1f, tween(HintCarouselDuration.inWholeMilliseconds.toInt())) }
            }
            outgoing = -1
            delay(intervalMs)
        }
    }

    // Clipping hides text once it slides past the box edges; the measured height sets the slide
    // distance.
    Box(
        modifier = modifier
            .clipToBounds()
            .onSizeChanged { containerHeight = it.height },
        contentAlignment = Alignment.CenterStart,
    ) {
        if (active) {
            // -1 is outside the indices, so no outgoing text is drawn between switches.
            if (outgoing in hints.indices) {
                Text(
                    text = hints[outgoing],
                    modifier = Modifier.graphicsLayer {
                        // The outgoing text rises from 0 to -(height + extra); with height 40 and
                        // extra 10 it is at -25 halfway.
                        translationY = -(extraPx + containerHeight) * outOffset.value
                    },
                    color = color,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = style,
                )
            }
            // Clamps the index into the list's range before it is read.
            val show = current.coerceIn(hints.indices)
            Text(
                text = hints[show],
                modifier = Modifier.graphicsLayer {
                    // The incoming text starts one height plus extra below and rises to 0 as the
                    // offset reaches 1.
                    translationY = (containerHeight + extraPx) * (1f - inOffset.value)
                },
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * Applies the search bar lift, driven by [expanded] and [targetTop].
 */
fun Modifier.searchBarLift(expanded: Boolean, targetTop: Dp = 0.dp): Modifier {
    // Wraps both arguments in a modifier element appended to this chain.
    return this then SearchBarLiftElement(expanded, targetTop)
}

// Cancel button of the search bar. It reads the search bar's composition locals and colours,
// picks the capsule or squircle shape, and draws the label inside a clickable box.
@Composable
fun CancelButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String = "Cancel",
    enabled: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    colors: SearchBarColors = SearchBarDefaults.searchBarColors()
) {
    // Keeps the click handler current without rebuilding the clickable modifier.
    val currentOnClick by rememberUpdatedState(onClick)
    val interactionSource = remember { MutableInteractionSource() }
    // Supplies the label alpha read in the draw layer below.
    val contentAlphaProvider = LocalSearchBarActionTextAlpha.current
    val iconExpand = LocalSearchBarIconExpand.current
    val stateAnimatingProvider = LocalSearchBarStateAnimating.current
    val inCapsule = LocalSearchBarActionInCapsule.current
    val contentColor = if (enabled) colors.cancelTextColor else colors.disabledCancelTextColor
    val isSquircle = isSquircleEnabled()
    val shape = if (isSquircle) {
        remember { SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight) }
    } else {
        CircleShape
    }
    // The material panel supplies its own press feedback outside the capsule
    val indication = if (material && !inCapsule) null else LocalIndication.current

    // The order matters: padding comes after clickable, so the touch target includes the padding,
    // and the height is fixed only outside the capsule.
    Box(
        modifier = modifier
            .widthIn(max = SearchBarDefaults.CancelMaxWidth)
            .then(
                if (inCapsule) {
                    Modifier
                } else if (material) {
                    with(COUIMaterialEffect) {
                        Modifier.materialPanel(
                            interactionSource,
                            COUIRoundCorner.full,
                            enabled = enabled,
                            spotLightSuppressed = remember(enabled, iconExpand) {
                                {
                                    // A missing expand state or interactive provider counts as
                                    // interactive, so the spot light is then suppressed only when
                                    // the button is disabled.
                                    val interactive = iconExpand?.interactive?.invoke() != false
                                    !enabled || !interactive
                                }
                            },
                            touchMotionSuppressed = remember(iconExpand, stateAnimatingProvider) {
                                {
                                    // Comparing with false means a missing provider counts as not
                                    // blocked.
                                    val touchBlocked = iconExpand?.touchMotionEnabled?.invoke() == false
                                    // Touch motion is also suppressed while the bar's state change
                                    // is animating.
                                    val animating = stateAnimatingProvider?.invoke() == true
                                    touchBlocked || animating
                                }
                            }
                        )
                    }
                } else {
                    // The non-material fallback fills the same capsule or squircle shape as the
                    // input field.
                    Modifier.background(colors.backgroundColor, shape)
                }
            )
            .then(if (!inCapsule) Modifier.height(SearchBarDefaults.CancelHeight) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = { currentOnClick() }
            )
            .then(
                if (inCapsule) Modifier.padding(SearchBarDefaults.nonInstantCancelPadding)
                else Modifier.padding(horizontal = SearchBarDefaults.CancelPaddingHorizontal)
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label is one line with ellipsis and no wrapping, so it stays inside the width cap.
        Text(
            text = text,
            modifier = Modifier.then(
                if (contentAlphaProvider != null) {
                    // Alpha is read in the draw layer so changes skip recomposition
                    Modifier.graphicsLayer { alpha = contentAlphaProvider() }
                } else Modifier
            ),
            color = contentColor,
            fontSize = COUIFontScale.cappedFontSize(SearchBarDefaults.CancelFontSize, 2),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Scale, offset and blur use the raw progress, so spring overshoot carries into them, while both
 * alphas use the clamped value; at progress 0.5 the scale is halfway from ActionInitScale to 1,
 * the offset is half of ActionOffsetPx and the blur is half of ActionBlurPx.
 */
internal fun searchBarActionFrame(progress: Float, blurred: Boolean): SearchBarActionFrame {
    val actionProgress = progress.coerceIn(0f, 1f)
    return SearchBarActionFrame(
        scale = ActionInitScale + (1f - ActionInitScale) * progress,
        translationPx = ActionOffsetPx * (1f - progress),
        alpha = if (blurred) {
            remapAlphaProgress(
                actionProgress,
                ActionAlphaRemapProgress,
            )
        } else {
            actionProgress
        },
        textAlpha = if (blurred) actionProgress else 1f,
        blurPx = if (blurred) maxOf(1f - progress, 0f) * ActionBlurPx else 0f,
    )
}

// Scales progress below the limit linearly onto [0, 1); at or past the limit the result is 1.
private fun remapAlphaProgress(progress: Float, startProgress: Float): Float =
    if (progress < startProgress && startProgress > 0f) {
        progress / startProgress
    } else {
        1f
    }
