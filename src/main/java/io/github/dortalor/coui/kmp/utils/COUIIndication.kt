/*
 * Draws press, hover and focus feedback as translucent overlays on top of a component's content,
 * and supplies helpers that emit the custom touch and selection interactions the overlay reacts
 * to. COUIIndication resolves the three overlay colours and creates a node. The node collects
 * interactions from the shared InteractionSource and keeps boolean flags for them. Each flag
 * change starts a coroutine that animates one of three StateLayerAnimator layers, which draw()
 * paints after the content. couiTouchFeedback turns raw pointer downs and ups into
 * COUITouchInteraction Enter/Exit, and SelectedInteractionEffect turns a selected boolean into
 * COUISelectInteraction Select/Unselect on the same source.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangedIgnoreConsumed
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import io.github.dortalor.coui.kmp.interfaces.HoldDownInteraction
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A [IndicationNodeFactory] implementation that draws state layers for press, hover and focus.
 *
 * The [create] function returns [COUIIndicationInstance], which animates a separate state layer
 * for each active state and draws it over the content.
 *
 * @param color the base color; its luminance decides whether the light or dark defaults are used
 * @param pressColor the color of the press state layer, if not specified, a default based on [color] is used
 * @param hoverColor the color of the hover state layer, if not specified, a default based on [color] is used
 * @param focusColor the color of the focus state layer, if not specified, a default based on [color] is used
 */
class COUIIndication(
    private val color: Color = Color.Black,
    private val pressColor: Color = Color.Unspecified,
    private val hoverColor: Color = Color.Unspecified,
    private val focusColor: Color = Color.Unspecified,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        // A bright base colour chooses the dark-theme defaults, which are white overlays. For
        // example, Color.White has luminance 1, above 0.5, so it picks the dark defaults, while
        // the default Color.Black has luminance 0 and picks the black light defaults.
        val isDarkTheme = color.luminance() > 0.5f

        // takeOrElse keeps any colour the caller specified and falls back to the theme default
        // only when the colour is Color.Unspecified.
        val finalPressColor = pressColor.takeOrElse { if (isDarkTheme) DefaultPressDark else DefaultPressLight }
        val finalHoverColor = hoverColor.takeOrElse { if (isDarkTheme) DefaultHoverDark else DefaultHoverLight }
        val finalFocusColor = focusColor.takeOrElse { if (isDarkTheme) DefaultFocusDark else DefaultFocusLight }

        return COUIIndicationInstance(
            interactionSource,
            finalPressColor,
            finalHoverColor,
            finalFocusColor
        )
    }

    /**
     * Hashes the same four constructor colours that equals compares, so equal factories give equal
     * hashes and Compose can reuse the existing node instead of creating a new one.
     */
    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + pressColor.hashCode()
        result = 31 * result + hoverColor.hashCode()
        result = 31 * result + focusColor.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is COUIIndication) return false
        return color == other.color &&
                pressColor == other.pressColor &&
                hoverColor == other.hoverColor &&
                focusColor == other.focusColor
    }

    /**
     * Node for [COUIIndication]. Draws a separate state layer for hover, focus and press
     * depending on which are currently active.
     */
    private class COUIIndicationInstance(
        private val interactionSource: InteractionSource,
        private val pressColor: Color,
        private val hoverColor: Color,
        private val focusColor: Color,
    ) : Modifier.Node(), DrawModifierNode {
        /**
         * The press layer is driven by four flags (isPressed, isTouched, isHoldDown,
         * isTouchSelected) and the focus layer by two (isFocused, isSelected), so one source
         * ending does not hide a layer another source still holds.
         */
        var isPressed = false
        var isTouched = false
        var isFocused = false
        var isSelected = false
        var isTouchSelected = false
        var isHoldDown = false
        /**
         * Keeps every Enter that has not yet been exited, so the hover layer fades only when the
         * last pointer leaves.
         */
        val hoverEnters = mutableListOf<HoverInteraction.Enter>()
        val pressLayer = StateLayerAnimator()
        val hoverLayer = StateLayerAnimator()
        private val focusLayer = StateLayerAnimator()
        /**
         * Each layer has one job handle, and a new animation cancels the old one so that two
         * coroutines never drive the same animator at once.
         */
        var hoverJob: Job? = null
        private var focusJob: Job? = null
        private var pressJob: Job? = null

        /**
         * Cancels [previous] and animates [layer] to [alpha].
         */
        fun animateLayer(previous: Job?, layer: StateLayerAnimator, alpha: Float): Job {
            // Cancelling first stops the earlier animation from overwriting the new target.
            // UNDISPATCHED runs the coroutine at once, up to its first suspension, so the
            // animation starts in the same call that handled the interaction.
            previous?.cancel()
            return coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                layer.animateTo(alpha)
            }
        }

        fun updateFocus() {
            val active = isFocused || isSelected
            // Selection shares the focus layer, so the layer stays at 1 while either flag is true
            // and animates to 0 only when both are false.
            focusJob = animateLayer(focusJob, focusLayer, if (active) 1f else 0f)
        }

        fun updatePress() {
            // The release path calls fadeOut with PressMinVisibleProgress instead of
            // animateTo(0f).
            val active = isPressed || isTouched || isHoldDown || isTouchSelected
            pressJob?.cancel()
            pressJob = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                if (active) {
                    pressLayer.animateTo(1f)
                } else {
                    pressLayer.fadeOut(PressMinVisibleProgress)
                }
            }
        }

        /**
         * Instant-set press layer value, used for [COUITouchSelectInteraction] where no animation is desired.
         */
        fun snapPress(alpha: Float) {
            // Cancels any running press animation first, so a pending animateTo or fadeOut cannot
            // later move the layer away from the snapped value.
            pressJob?.cancel()
            pressJob = coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                pressLayer.snapTo(alpha)
            }
        }


        override fun onAttach() {
            // Collects in the node's coroutineScope, which Compose cancels when the node detaches.
            // Each branch checks the current flag first, so a duplicate event does not restart an
            // animation.
            coroutineScope.launch {
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> {
                            if (!isPressed) {
                                isPressed = true
                                updatePress()
                            }
                        }
                        is PressInteraction.Release, is PressInteraction.Cancel -> {
                            if (isPressed) {
                                isPressed = false
                                updatePress()
                            }
                        }
                        is COUITouchInteraction.Enter -> {
                            if (!isTouched) {
                                isTouched = true
                                updatePress()
                            }
                        }
                        is COUITouchInteraction.Exit -> {
                            if (isTouched) {
                                isTouched = false
                                updatePress()
                            }
                        }
                        is HoldDownInteraction.HoldDown -> {
                            if (!isHoldDown) {
                                isHoldDown = true
                                updatePress()
                            }
                        }
                        is HoldDownInteraction.Release -> {
                            if (isHoldDown) {
                                isHoldDown = false
                                updatePress()
                            }
                        }
                        is HoverInteraction.Enter -> {
                            // For example, two Enters from different pointers give a list size of
                            // 2. Only the first Enter, at size 1, starts the fade-in, and one Exit
                            // leaves size 1, so the layer stays visible.
                            hoverEnters.add(interaction)
                            if (hoverEnters.size == 1) {
                                hoverJob = animateLayer(hoverJob, hoverLayer, 1f)
                            }
                        }
                        is HoverInteraction.Exit -> {
                            // remove returns false for an Enter that was never recorded, so an
                            // unmatched Exit changes nothing.
                            if (hoverEnters.remove(interaction.enter) && hoverEnters.isEmpty()) {
                                hoverJob = animateLayer(hoverJob, hoverLayer, 0f)
                            }
                        }
                        is FocusInteraction.Focus -> {
                            if (!isFocused) {
                                isFocused = true
                                updateFocus()
                            }
                        }
                        is FocusInteraction.Unfocus -> {
                            if (isFocused) {
                                isFocused = false
                                updateFocus()
                            }
                        }
                        is COUISelectInteraction.Select -> {
                            if (!isSelected) {
                                isSelected = true
                                updateFocus()
                            }
                        }
                        is COUISelectInteraction.Unselect -> {
                            if (isSelected) {
                                isSelected = false
                                updateFocus()
                            }
                        }
                        is COUITouchSelectInteraction.Enter -> {
                            if (!isTouchSelected) {
                                isTouchSelected = true
                                // Touch-select skips the animation and shows the press layer at
                                // full strength immediately.
                                snapPress(1f)
                            }
                        }
                        is COUITouchSelectInteraction.Exit -> {
                            if (isTouchSelected) {
                                isTouchSelected = false
                                // If no other press source is active, the layer snaps back to 0.
                                // Otherwise updatePress still sees an active source and animates
                                // back to 1, so the layer is not cleared under a finger that is
                                // still down.
                                if (!isPressed && !isTouched && !isHoldDown) {
                                    snapPress(0f)
                                } else {
                                    updatePress()
                                }
                            }
                        }
                    }
                }
            }
        }
        /**
         * Draws the content first, then hover, focus and press on top in that order, so press is
         * the topmost overlay. Each layer fills the node's whole size, and its value multiplies
         * the colour's own alpha. For example, DefaultPressLight at a layer value of 1 gives 0.06
         * alpha. Layers at 0 are skipped, and values above 1 are clamped.
         */
        override fun ContentDrawScope.draw() {
            drawContent()
            val hover = hoverLayer.value
            if (hover > 0f) {
                drawRect(color = hoverColor, alpha = hover.coerceAtMost(1f))
            }
            val focus = focusLayer.value
            if (focus > 0f) {
                drawRect(color = focusColor, alpha = focus.coerceAtMost(1f))
            }
            val press = pressLayer.value
            if (press > 0f) {
                drawRect(color = pressColor, alpha = press.coerceAtMost(1f))
            }
        }
    }
}
/**
 * Light-theme defaults are black overlays and dark-theme defaults are white ones, and focus is the
 * strongest of the three.
 */
private val DefaultPressLight = Color.Black.copy(alpha = 0.06f)  // Light Theme: 应用弱透明黑色
private val DefaultPressDark = Color.White.copy(alpha = 0.08f)
private val DefaultHoverLight = Color.Black.copy(alpha = 0.04f)  // Light Theme: 应用极弱透明黑色
private val DefaultHoverDark = Color.White.copy(alpha = 0.06f)
private val DefaultFocusLight = Color.Black.copy(alpha = 0.12f)  // Light Theme: 应用中等透明黑色
private val DefaultFocusDark = Color.White.copy(alpha = 0.10f)
/**
 * Passed to pressLayer.fadeOut when every press source has ended.
 */
private val PressMinVisibleProgress = 0.15f


/**
 * Exposes the same hover and focus defaults that COUIIndication falls back to, for other
 * components.
 */
fun defaultHoverLayerColor(isDark: Boolean): Color = if (isDark) DefaultHoverDark else DefaultHoverLight

fun defaultFocusLayerColor(isDark: Boolean): Color =
    if (isDark) DefaultFocusDark else DefaultFocusLight

/**
 * A damping ratio of 1 is critical damping, so the spring settles without oscillating.
 */
internal val StateLayerSpring: SpringSpec<Float> = spring(
    dampingRatio = 1f,
    stiffness = 438.65f,
)


/** 将触摸事件桥接到 InteractionSource（Enter/Exit）。 */
fun Modifier.couiTouchFeedback(
    interactionSource: MutableInteractionSource,
    enabled: Boolean = true,
): Modifier {
    // When disabled, the modifier is returned unchanged and no pointer input is installed.
    if (!enabled) return this
    // Keyed on interactionSource, so the gesture block restarts when a different source is passed.
    return this.pointerInput(interactionSource) {
        awaitEachGesture {
            // 只观察不消费：只为“立即触发按压动画”。
            // 重点：不要声明任何 scroll/pan 变化逻辑，避免与外层滚动手势竞争。
            awaitFirstDown(requireUnconsumed = false)

            // 立即 emit（在任何滚动/点击判定之前）
            val press = COUITouchInteraction.Enter()
            // tryEmit is used because the pointer-event scope only allows its own suspending
            // calls, so the suspending emit cannot be called here.
            interactionSource.tryEmit(press)

            // The finally block sends Exit even when the gesture coroutine is cancelled, for
            // example when the source key changes, so the press layer does not stay stuck on.
            try {
                // 持续观察直到抬起；若确认发生滚动，则提前收尾以恢复。
                do {
                    // The Final pass sees events after the other handlers have had their chance to
                    // consume them in earlier passes.
                    val event = awaitPointerEvent(pass = PointerEventPass.Final)

                    // 仅在“事件确实被别人消费”时退出，避免父容器 pan 预占。
                    val consumedByOther = event.changes.any { change ->
                        change.pressed &&
                                // 位移会带来 consumed=true，用 ignoreConsumed 看剩余位移判断
                                change.positionChangedIgnoreConsumed() &&
                                change.isConsumed
                    }
                    if (consumedByOther) {
                        break
                    }
                } while (event.changes.any { it.pressed })
            } finally {
                // 只释放 press，不触发 click。
                interactionSource.tryEmit(COUITouchInteraction.Exit(press))
            }
        }
    }
}

/**
 * Holds the Select currently emitted, so the matching Unselect can refer to it.
 */
private class SelectInteractionHolder {
    /**
     * Null means no Select is outstanding on the source.
     */
    var select: COUISelectInteraction.Select? = null
}

/**
 * 选中状态反馈的复用逻辑。
 */
@Composable
fun SelectedInteractionEffect(
    selected: Boolean,
    interactionSource: MutableInteractionSource,
) {
    // Keyed on the source, so a new source starts with an empty holder.
    val holder = remember(interactionSource) { SelectInteractionHolder() }

    // Emits only on a change of state. For example, true with no stored Select emits a new Select
    // and stores it. Later, false emits Unselect for that same Select and clears it. A repeated
    // value emits nothing.
    LaunchedEffect(selected, interactionSource) {
        val current = holder.select
        if (selected && current == null) {
            // 手动实例化选中层
            val nextInteraction = COUISelectInteraction.Select()
            holder.select = nextInteraction
            interactionSource.emit(nextInteraction)
        } else if (!selected && current != null) {
            holder.select = null
            interactionSource.emit(COUISelectInteraction.Unselect(current))
        }
    }

    // onDispose cannot suspend, so it uses tryEmit. Its closure captures the holder and source
    // from the composition that created it, so the Unselect goes to the source that received the
    // Select.
    DisposableEffect(interactionSource) {
        onDispose {
            // 离开组合时清理选中层
            val current = holder.select
            if (current != null) {
                holder.select = null
                interactionSource.tryEmit(COUISelectInteraction.Unselect(current))
            }
        }
    }
}
