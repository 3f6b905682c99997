package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.utils.hasFocusReassignBug

/**
 * Defaults to an empty composable, so a missing provider renders nothing extra.
 */
private val LocalSearchBarInnerAction: ProvidableCompositionLocal<@Composable () -> Unit> =
    compositionLocalOf<@Composable () -> Unit> { {} }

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

    // A caller-supplied source is used as is, so the caller sees the same focus and press
    // interactions that drive focused below.
    val internalInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Created once per composition. The corner values passed here are theme constants, so no key
    // is needed.
    val capsuleShape: Shape = if (isSquircleEnabled()) {
        remember { SquircleShape(COUIRoundCorner.full, COUIRoundCorner.capsuleWeight) }
    } else {
        CircleShape
    }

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
    DefaultLeadingIcon(iconExpand = iconExpand, enabled = enabled, colors = colors)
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
    // Order matters: the base style and font size come first, then the caller's textStyle
    // overrides them, and the color is set last. A color in textStyle never reaches the input
    // text.
    val inputTextStyle = COUITheme.textStyles.bodyXL
        .copy(fontSize = SearchBarDefaults.inputFieldFontSize)
        .merge(textStyle)
        .copy(color = textColor)
    val cursorBrush = SolidColor(COUITheme.colorScheme.primary)

    val dividerColor = COUITheme.colorScheme.divider

    // A collapsePercent of 1 or more means fully expanded and builds no geometry. Below 1, the
    // geometry is rebuilt only when the percent or either color changes.
    val collapse: SearchBarCollapseGeometry? =
        if (collapsePercent >= 1f) null else remember(collapsePercent, colors.backgroundColor, dividerColor) {
            searchBarCollapseGeometry(
                collapsePercent,
                backgroundColor = colors.backgroundColor,
                dividerColor = dividerColor,
            )
        }
    // 折叠过程中关闭材质效果
    val capsuleMaterial = material && collapse == null
    // 在组合提交后同步胶囊的材质状态与回退底色，并通知图标切换淡化状态
    val fallbackColor = colors.backgroundColor
    // Runs after every committed composition. capsuleInfo is null when no provider exists, and
    // then only the icon fade is reported.
    SideEffect {
        capsuleInfo?.material = capsuleMaterial
        capsuleInfo?.fallbackColor = fallbackColor
        iconExpand?.onFadeChange?.invoke(!capsuleMaterial)
    }
    // 仅在材质态下传递图标展开信息
    val iconExpandForCapsule = if (capsuleMaterial) iconExpand else null

    // query 为空时显示 label
    val labelText = if (query.isEmpty()) label else ""
    val hintColor = if (enabled) colors.labelColor else colors.disabledLabelColor

    // 存在焦点重分配问题且未展开时，输入框被禁用，改由点击手势触发展开
    val hasBug = hasFocusReassignBug
    // With the focus-reassign issue and collapsed, the field stays disabled and cannot take focus.
    // A tap sets expanded to true, which enables the field, and the effect below then requests
    // focus.
    val shouldExpand = !hasBug || expanded
    val shouldTransitionToExpanded = !shouldExpand && enabled
    val expandOnTapModifier = if (shouldTransitionToExpanded) {
        // The Unit key means the gesture handler never restarts, so it reads the updated-state
        // holder to reach the latest callback.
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
                    // Returning true reports the accessibility click as handled.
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
            InputFieldDecoration(
                collapse = collapse,
                capsuleInfo = capsuleInfo,
                collapsePercent = collapsePercent,
                capsuleMaterial = capsuleMaterial,
                quickDeleteDown = quickDeleteDown,
                iconExpandForCapsule = iconExpandForCapsule,
                iconExpandFullWidth = iconExpandFullWidth,
                internalInteractionSource = internalInteractionSource,
                enabled = enabled,
                iconExpand = iconExpand,
                colors = colors,
                capsuleShape = capsuleShape,
                innerButtonPressed = innerButtonPressed,
                actualLeadingIcon = actualLeadingIcon,
                editFrameOverflow = editFrameOverflow,
                actualTrailingIcons = actualTrailingIcons,
                textStyle = textStyle,
                hints = hints,
                labelText = labelText,
                hintColor = hintColor,
                query = query,
                hintRepeatCount = hintRepeatCount,
                onHintChange = onHintChange,
                innerTextField = innerTextField,
            )
        },
    )

    // 展开时请求焦点；收起时若此前处于展开状态且 query 非空则清空 query，并清除已有焦点
    val wasExpanded = remember { booleanArrayOf(expanded) }
    // Keyed only on expanded, so query and focused are the values from the composition that
    // changed it. Collapsing clears the query only when the previous run saw it expanded; a field
    // first composed collapsed keeps its initial query.
    LaunchedEffect(expanded) {
        if (expanded) {
            focusRequester.requestFocus()
        } else {
            if (wasExpanded[0] && query.isNotEmpty()) currentOnQueryChange.value("")
            if (focused) {
                focusManager.clearFocus()
            }
        }
        // Recorded after the branch, so the next run compares against the state this run handled.
        wasExpanded[0] = expanded
    }
}
