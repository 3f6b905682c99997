/*
 * Renders an expandable floating action button whose action items appear above a main button, plus
 * a modifier that draws a shadow-and-edge stroke behind label content. The caller owns `expanded`,
 * and the component only asks for changes through `onExpandedChange`. Internal state follows the
 * open/close animation so items stay composed until a collapse has settled and clicks are ignored
 * mid-animation. The items and then the main button go to one `Layout` measured by
 * `ExpandableFabMeasurePolicy`. The stroke modifier sizes two shaders the same way each time the
 * size changes and layers their brushes under the content.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.ShadowEdgeShader
import io.github.dortalor.coui.kmp.effect.frameworkEdgeBlendMode
import io.github.dortalor.coui.kmp.effect.splitFrameworkStroke
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * COUI 风格的可扩展浮动动作按钮。
 *
 * - [expanded] 为 true 时显示 [items] 中的动作项，收起后动作项保留到收起动画落定；
 * - 开合动画进行中忽略动作项点击；[collapseOnItemClick] 为 true 时点击动作项后请求收起；
 * - 主按钮内容展开时旋转到 [rotation]。
 *
 * 参数 [visible] 供外部控制显隐：置 false 时若仍展开，组件以更快的过渡收起，
 * 并通过 [onExpandedChange] 请求收起。
 */
@Composable
fun ExpandableFloatingActionButton(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<FloatingActionButtonItem>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    visible: Boolean = true,
    material: Boolean = LocalCOUIMaterialEffectEnabled.current,
    hapticFeedbackEnabled: Boolean = true,
    collapseOnItemClick: Boolean = true,
    containerColor: Color = COUITheme.colorScheme.primary,
    disabledContainerColor: Color = FloatingActionButtonDefaults.disabledContainerColor(),
    contentColor: Color = COUITheme.colorScheme.onPrimary,
    rotation: Float = FloatingActionButtonDefaults.expandedRotation,
    content: @Composable () -> Unit,
) {
    // Wrapped in updated state so the remembered click lambda and the effects read the latest
    // callback and flags without being recreated or restarted.
    val currentOnExpandedChange by androidx.compose.runtime.rememberUpdatedState(onExpandedChange)
    val currentExpanded by androidx.compose.runtime.rememberUpdatedState(expanded)
    val currentCollapseOnItemClick by androidx.compose.runtime.rememberUpdatedState(collapseOnItemClick)

    // 收起过渡标记（驱动更快的滑动过渡参数）。
    var slideOut by remember { mutableStateOf(false) }
    // Keyed only on `visible`, and `currentExpanded` is read through updated state, so a change of
    // `expanded` alone never reruns this; hiding while expanded switches item and rotation
    // transitions to their shorter timing.
    LaunchedEffect(visible) {
        if (!visible && currentExpanded) {
            slideOut = true
            currentOnExpandedChange(false)
        }
    }

    // 收起后项保留渲染直到动画落定。
    var itemsComposed by remember { mutableStateOf(expanded) }
    // 开合动画进行中标记。
    var menuAnimating by remember { mutableStateOf(false) }
    // 上一次动画落定后的展开状态。
    var settledExpanded by remember { mutableStateOf(expanded) }
    // Any change of `expanded` or item count cancels the pending delay and starts over. Example:
    // open and settled, then collapse gives changed = true, so clicks are blocked during the
    // delay, then `settledExpanded` becomes false and the items are removed.
    LaunchedEffect(expanded, items.size) {
        if (expanded) {
            itemsComposed = true // 展开立刻恢复（含收起中途反转）
            slideOut = false
        }
        // Compared with the last settled state, so reopening during an unfinished collapse counts
        // as unchanged and skips the delay.
        val changed = expanded != settledExpanded
        // A collapsed run always waits, even when unchanged, so the items leave composition only
        // after the exit timing.
        if (changed || !expanded) {
            menuAnimating = changed
            // The fast timing is used only while collapsing after the button was hidden.
            delay(fabMenuDurationMillis(items.size, slideOut && !expanded))
            settledExpanded = expanded
        }
        // This runs only when the delay finishes or is skipped; a cancelled run leaves the flag to
        // the restarted run.
        menuAnimating = false
        if (!expanded) {
            itemsComposed = false
        }
    }

    // 主按钮内容旋转：展开时转到 rotation，收起过渡时使用更短的时长。
    val contentRotation by animateFloatAsState(
        targetValue = if (expanded) rotation else 0f,
        animationSpec = tween(if (slideOut && !expanded) 150 else 300, easing = FabExpandEasing),
        label = "fabRotation",
    )

    // 主按钮按下观察（仅展开且有动作项时）。
    val mainInteractionSource = remember { MutableInteractionSource() }
    // Passes the same interaction source that the main button uses below.
    HoldDownObserver(expanded && items.isNotEmpty(), mainInteractionSource)

    // 开合动画进行中忽略动作项点击。
    val onItemClick: (FloatingActionButtonItem) -> Unit = remember {
        { item ->
            if (currentExpanded && !menuAnimating) {
                // The item's own action runs before any collapse request.
                item.onClick()
                if (currentCollapseOnItemClick) {
                    currentOnExpandedChange(false)
                }
            }
        }
    }

    // The items come first in `content` and the main button's `Box` comes last, which is the child
    // order the measure policy receives.
    Layout(
        content = {
            if (expanded || itemsComposed) {
                // Each item gets its index, the total count and the fast-collapse flag for its own
                // transition.
                items.forEachIndexed { index, item ->
                    ExpandableFabItem(
                        item,
                        index,
                        items.size,
                        expanded,
                        slideOut && !expanded,
                        material,
                        onItemClick,
                    )
                }
            }
            Box(Modifier) {
                // 隐藏时若仍展开，缩短主按钮显隐过渡时长。
                val showHideMillis = if (!visible && expanded) 150 else 350
                // The duration reaches the inner button only through the composition local: 150 ms
                // when it hides while still expanded, otherwise 350 ms.
                CompositionLocalProvider(LocalFabShowHideMillis provides showHideMillis) {
                    FloatingActionButton(
                        onClick = {
                            if (!menuAnimating) {
                                // Toggles from the latest `expanded`, and does nothing while the
                                // open/close delay is running.
                                currentOnExpandedChange(!currentExpanded)
                            }
                        },
                        enabled = enabled,
                        visible = visible,
                        material = material,
                        hapticFeedbackEnabled = hapticFeedbackEnabled,
                        containerColor = containerColor,
                        disabledContainerColor = disabledContainerColor,
                        contentColor = contentColor,
                        interactionSource = mainInteractionSource,
                    ) {
                        // Only the content rotates; the container stays unrotated.
                        Box(modifier = Modifier.rotate(contentRotation)) {
                            content()
                        }
                    }
                }
            }
        },
        modifier = modifier,
        measurePolicy = ExpandableFabMeasurePolicy,
    )
}

// Draws a shadow pass and an edge pass under the label content, using the capsule stroke preset.
@Composable
internal fun Modifier.fabLabelMaterialStroke(isDark: Boolean): Modifier {
    // Two remembered instances let the card pass and the content pass keep separate uniforms after
    // `splitFrameworkStroke`.
    val cardShader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val contentShader = remember { RuntimeShader(ShadowEdgeShader.source) }
    val params = if (isDark) {
        ShadowEdgePresets.ContentCapsule1Dark
    } else {
        ShadowEdgePresets.ContentCapsule1Light
    }
    // The cache block runs again when the size changes, so the uniforms always match the current
    // bounds.
    return this.drawWithCache {
        val width = size.width
        val height = size.height
        // Half the shorter side gives a capsule: a 120×40 label gets a corner of 20.
        val corner = min(width, height) / 2f
        configureFloatingNavigationBarEdge(cardShader, width, height, corner, params)
        configureFloatingNavigationBarEdge(contentShader, width, height, corner, params)
        // Both shaders receive one shared array built with `FabCornerWeight`.
        val commonArray = ShadowEdgeShader.commonArray(width, height, corner, FabCornerWeight)
        cardShader.setFloatUniform("u_commonArray", commonArray)
        contentShader.setFloatUniform("u_commonArray", commonArray)
        splitFrameworkStroke(cardShader, contentShader)
        val cardBrush = cardShader.asBrush()
        val contentBrush = contentShader.asBrush()
        // The card brush is drawn first, then the content brush with the edge blend mode, and the
        // label content goes on top.
        onDrawWithContent {
            drawRect(brush = cardBrush)
            drawRect(brush = contentBrush, blendMode = frameworkEdgeBlendMode)
            drawContent()
        }
    }
}
