/*
 * Shows a dialog and runs its enter and exit animations. A LaunchedEffect keyed on show animates
 * animationProgress and a separate dimProgress. It keeps the popup composed through
 * internalVisible until the exit finishes, and only then calls onDismissFinished. While the dialog
 * is visible, popupHost renders a dim layer and DialogContent, and a back handler feeds gesture
 * progress into backProgress and dimAlpha. DialogContent lays out the card centered or anchored to
 * the bottom, handles insets and tap-outside dismissal, and stacks the title, summary, custom and
 * content slots. dialogHeightPx is written when the card is positioned and read by both
 * graphicsLayers to size their slide offsets.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.captionBarPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.NavigationEventState
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import kotlinx.coroutines.launch

// 动画曲线与时长
private val DialogEnterEasing =
    CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)

/**
 * Unlike the enter curve, whose second control point (0.1, 1.0) makes it settle gently, this curve
 * ends at (1.0, 1.0), so the motion speeds up toward the end instead of easing out.
 */
private val DialogExitEasing =
    CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)

private const val EnterDurationMillis = 250
private const val BottomExitDurationMillis = 250
/**
 * Centered dialogs leave in 150 ms and bottom dialogs in 250 ms. The show effect picks between
 * them from isCentered.
 */
private const val CenterExitDurationMillis = 150

/**
 * A custom weight of 550, between Medium (500) and SemiBold (600).
 */
private val TitleFontWeight = FontWeight(550)
private val TitleMarginBottom = 6.dp
private val MessagePaddingTop = 0.dp
private val MessagePaddingBottom = 16.dp
/**
 * Replaces MessagePaddingBottom when customContent is present, which tightens the gap between the
 * summary and the slot from 16 dp to 4 dp.
 */
private val MessagePaddingBottomWithCustomContent = 4.dp

/**
 * Keeps the dialog composed from show = true until its exit animation ends, then calls
 * onDismissFinished; onDismissRequest only asks the caller to set show to false.
 */
@Composable
fun DialogContentLayout(
    show: Boolean,
    titleColor: Color,
    summaryColor: Color,
    backgroundColor: Color,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    popupHost: @Composable ((Boolean, @Composable () -> Unit) -> Unit),
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    title: String? = null,
    summary: String? = null,
    enableWindowDim: Boolean = true,
    onDismissRequest: (() -> Unit)? = null,
    onDismissFinished: (() -> Unit)? = null,
    defaultWindowInsetsPadding: Boolean = true,
    forceCentered: Boolean = false,
    maxWidth: Dp = DialogDefaults.maxWidth,
    largeScreen: Boolean? = null,
    cornerRadius: Dp? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
    customContent: (@Composable () -> Unit)? = null,
    customContentPaddingBottom: Dp = DialogDefaults.customContentPaddingBottom,
    summaryMaxHeight: Dp = Dp.Unspecified,
    dismissOnClickOutside: Boolean = true,
    content: @Composable () -> Unit
) {
    // 入场 progress (0 -> 1)，离场反向 (1 -> 0)
    val animationProgress = remember { Animatable(0f, 0.0001f) }
    // 遮罩独立的 progress
    val dimProgress = remember { Animatable(0f) }
    // The exit coroutine may have started with an older lambda; reading it through updated state
    // makes it call the latest one after the animation.
    val currentOnDismissFinished by androidx.compose.runtime.rememberUpdatedState(onDismissFinished)
    // Stays true after show turns false and until the exit animation completes, which keeps the
    // popup composed while the dialog animates out.
    val internalVisible = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Read during composition so the effect below can check the keyboard height without calling
    // composable getters.
    val imeInsets = WindowInsets.ime
    val keyboardController = LocalSoftwareKeyboardController.current
    val forceCenteredValue = forceCentered
    val largeScreenValue = largeScreen
    // forceCentered wins first, then an explicit largeScreen, then DialogDefaults.isLargeScreen().
    // For example, forceCentered = false and largeScreen = null fall through to the default check.
    val isCentered = if (forceCenteredValue) true else largeScreenValue ?: DialogDefaults.isLargeScreen()
    // A change of show cancels the running branch, so an interrupted animation resumes from the
    // Animatable's current value rather than jumping to 0 or 1.
    LaunchedEffect(show) {
        if (show) {
            // 入场：直接动画 progress 到 1
            internalVisible.value = true
            // Launched as a child coroutine so the dim fades in parallel with the card, using the
            // same duration and easing.
            if (enableWindowDim) {
                launch { dimEnterAnimation(dimProgress) }
            }
            // Starts from the current value, for example 0.4 if a hide was interrupted, so the
            // card never jumps.
            animationProgress.animateTo(
                1f,
                animationSpec = tween(EnterDurationMillis, easing = DialogEnterEasing)
            )
        } else {
            // On a first composition with show = false nothing was shown, so this skips the exit
            // animation and onDismissFinished.
            if (!internalVisible.value) return@LaunchedEffect
            // A bottom IME inset above zero means the keyboard is up; it is hidden before the card
            // starts to leave.
            if (imeInsets.getBottom(density) > 0) {
                keyboardController?.hide()
            }
            val duration = if (isCentered) CenterExitDurationMillis else BottomExitDurationMillis
            if (enableWindowDim) {
                launch { dimExitAnimation(dimProgress, duration) }
            }
            // Suspends until the animation finishes. If show flips back to true meanwhile, the
            // effect is cancelled here, so internalVisible stays true and onDismissFinished is not
            // called.
            animationProgress.animateTo(
                0f,
                animationSpec = tween(duration, easing = DialogExitEasing)
            )
            // snapTo stops any dim animation still running and pins the dim at 0, so the next show
            // fades in from fully clear.
            dimProgress.snapTo(0f)
            // Makes the visibility check below false on the next composition, which removes the
            // popup content.
            internalVisible.value = false
            // Called only after a completed exit animation, never on the cancelled path.
            currentOnDismissFinished?.invoke()
        }
    }
    // True while shown and while the exit animation plays.
    if (show || internalVisible.value) {
        val scope = rememberCoroutineScope()
        // Multiplier on the dim alpha. It stays at 1 normally and is lowered as a back gesture
        // progresses.
        val dimAlpha = remember { mutableFloatStateOf(1f) }
        val container = LocalWindowInfo.current
        // Holds 0 until the card has been positioned; both graphicsLayers treat 0 as unmeasured
        // and use a fallback offset.
        val dialogHeightPx = remember { mutableIntStateOf(0) }
        // Back-gesture progress from 0 to 1, written by trackBackProgress and reset by
        // resetGesture.
        val backProgress = remember { Animatable(0f) }
        val currentOnDismissRequest by androidx.compose.runtime.rememberUpdatedState(onDismissRequest)
        // A remembered lambda that always invokes the latest onDismissRequest, so handlers holding
        // it need no re-keying.
        val onDismiss = remember<() -> Unit> {
            {
                currentOnDismissRequest?.invoke()
            }
        }
        // Runs after a cancelled back gesture. The card returns to rest in 150 ms, then the dim
        // returns to full in another 150 ms, one after the other.
        val resetGesture = remember {
            suspend {
                backProgress.animateTo(0f, tween(150))
                val startAlpha = dimAlpha.floatValue
                animate(startAlpha, 1f, animationSpec = tween(150)) { value, _ ->
                    dimAlpha.floatValue = value
                }
            }
        }
        // The host receives internalVisible and the dialog tree built in this lambda.
        popupHost(internalVisible.value) {
            val navigationEventState = rememberNavigationEventState(
                currentInfo = NavigationEventInfo.None
            )
            // Back handling is enabled only while show is true, so it is off during the exit
            // animation. A completed gesture requests dismissal; a cancelled one restores the card
            // and dim.
            NavigationBackHandler(
                state = navigationEventState,
                isBackEnabled = show,
                onBackCompleted = onDismiss,
                onBackCancelled = {
                    scope.launch { resetGesture() }
                }
            )
            // Keyed on Unit, so the collector lives as long as the popup content and stops when
            // that content leaves composition.
            LaunchedEffect(Unit) {
                trackBackProgress(navigationEventState, backProgress, dimAlpha)
            }
            // ── 窗口遮罩 ────────────────────────────────────────────────
            // 读 dimProgress 独立于 animationProgress
            if (enableWindowDim) {
                // The mask colour is read in composition. drawBehind reads dimAlpha and
                // dimProgress while drawing, so their changes only trigger a redraw.
                val maskBaseArgb = COUITheme.colorScheme.mask
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .drawBehind {
                            // The final alpha is mask alpha × dimAlpha × dimProgress. For example,
                            // a mask alpha of 0.3 with a back gesture at 0.5 and dimProgress 1
                            // gives 0.15.
                            val fullAlpha = maskBaseArgb.alpha * dimAlpha.floatValue
                            drawRect(
                                color = maskBaseArgb.copy(alpha = fullAlpha * dimProgress.value)
                            )
                        }
                )
            }
            // ── 内容动画 Modifier ──
            val bottomInsetsPaddingPx = if (isCentered) 0.dp else dialogBottomGap(
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
                outsideMargin.height,
            ) + WindowInsets.captionBar.asPaddingValues().calculateBottomPadding()
            // Animation values are read inside graphicsLayer, so each frame updates layer
            // properties without recomposing. bottomInsetsPaddingPx is 0 for centered dialogs;
            // otherwise it is the bottom gap plus the caption bar inset.
            val containerModifier = modifier
                .graphicsLayer {
                    val progress = animationProgress.value
                    if (isCentered) {
                        // Entering centered dialogs scale from 0.8 to 1 and fade in; for example,
                        // progress 0.5 gives scale 0.9 and alpha 0.5. When show is false the scale
                        // stays 1 and only the alpha fades out.
                        val scaleValue = if (show) 0.8f + progress * 0.2f else 1f
                        scaleX = scaleValue
                        scaleY = scaleValue
                        alpha = progress
                    } else {
                        val currentDialogHeight = dialogHeightPx.intValue
                        // While entering, the card starts just below its resting place. For
                        // example, a height of 600 px plus a 24 dp gap at density 2 gives 648 px,
                        // and progress 0.25 places it at 486 px. Before the card is measured, or
                        // while exiting, the full window height is used instead.
                        val offsetY = if (show && currentDialogHeight > 0) {
                            currentDialogHeight + bottomInsetsPaddingPx.toPx()
                        } else {
                            container.containerDpSize.height.toPx()
                        }
                        translationY = (1f - progress) * offsetY
                        // Bottom dialogs slide without fading.
                        alpha = 1f
                    }
                }
            // Wraps the custom slot so that it, like content, sees the dismiss and material
            // locals.
            val dialogCustomContent: (@Composable () -> Unit)? = customContent?.let { slot ->
                {
                    DialogSlotLocals(requestDismiss = onDismiss, materialStroke = materialStroke) {
                        slot()
                    }
                }
            }
            // Passes the caller's options through, plus the shared backProgress and
            // dialogHeightPx, and the animated containerModifier.
            DialogContent(
                title = title,
                titleColor = titleColor,
                summary = summary,
                summaryColor = summaryColor,
                backgroundColor = backgroundColor,
                outsideMargin = outsideMargin,
                insideMargin = insideMargin,
                defaultWindowInsetsPadding = defaultWindowInsetsPadding,
                backProgress = backProgress,
                dialogHeightPx = dialogHeightPx,
                onDismissRequest = onDismiss,
                modifier = containerModifier,
                backgroundModifier = backgroundModifier,
                forceCentered = forceCentered,
                maxWidth = maxWidth,
                largeScreen = largeScreen,
                cornerRadius = cornerRadius,
                topInset = topInset,
                materialStroke = materialStroke,
                customContent = dialogCustomContent,
                customContentPaddingBottom = customContentPaddingBottom,
                summaryMaxHeight = summaryMaxHeight,
                dismissOnClickOutside = dismissOnClickOutside,
                content = {
                    DialogSlotLocals(requestDismiss = onDismiss, materialStroke = materialStroke) {
                        content()
                    }
                }
            )
        }
    }
}

/**
 * 对话框内容容物（Dialog Content Surface）。
 *
 * 包含对话框卡片本体的 UI、滚动区域、圆角背景与标题/内容槽位。
 *
 * @param title 对话框标题。可为 `null` 以不显示标题区域。
 * @param summary 对话框描述文本。可为 `null` 以不显示描述；存在 [customContent] 时描述与槽位之间的间距更紧凑。
 * @param onDismissRequest 请求关闭时触发（例如点击对话框外部区域）。
 * @param maxWidth 对话框的最大宽度限制。
 * @param largeScreen 手动覆盖宽屏判定。当设置了 [forceCentered] 时优先使用 [forceCentered]。
 * @param cornerRadius 对话框圆角半径；为 `null` 时使用默认值。
 * @param topInset 顶部避让高度（通常用于刘海/状态栏）；为 `null` 时自动计算。
 * @param materialStroke 是否显示描边效果。
 * @param customContent 可选的自定义内容区域，将渲染在描述下方、[content]（如按钮栏）上方。
 *   请确保自定义内容自身可滚动或占用有限空间。
 * @param customContentPaddingBottom [customContent] 槽位与 [content]（如按钮栏）之间的垂直间距。
 *
 * 提示：
 * - 当同时存在 [title] 与 [summary] 且未设置 [summaryMaxHeight] 时，标题与描述会一起放入同一个垂直滚动容器中。
 * - 对于选择器等需限制高度的内容：请提供非 Unspecified 的 [summaryMaxHeight]，描述会被框定在该高度内并可滚动。
 */
@Composable
fun DialogContent(
    title: String?,
    titleColor: Color,
    summary: String?,
    summaryColor: Color,
    backgroundColor: Color,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    backProgress: Animatable<Float, *>,
    dialogHeightPx: MutableIntState,
    onDismissRequest: (() -> Unit)?,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    forceCentered: Boolean = false,
    maxWidth: Dp = DialogDefaults.maxWidth,
    largeScreen: Boolean? = null,
    cornerRadius: Dp? = null,
    topInset: Dp? = null,
    materialStroke: Boolean = false,
    customContent: (@Composable () -> Unit)? = null,
    customContentPaddingBottom: Dp = DialogDefaults.customContentPaddingBottom,
    summaryMaxHeight: Dp = Dp.Unspecified,
    dismissOnClickOutside: Boolean = true,
    content: @Composable () -> Unit
) {
    // A null cornerRadius falls back to DialogDefaults.cornerRadius.
    val currentCornerRadius = cornerRadius ?: DialogDefaults.cornerRadius
    val density = LocalDensity.current
    val forceCenteredValue = forceCentered
    val largeScreenValue = largeScreen
    // Resolved the same way as in DialogContentLayout, so for the same arguments the alignment
    // here matches the animation mode there.
    val isCentered = if (forceCenteredValue) {
        true
    } else {
        largeScreenValue ?: DialogDefaults.isLargeScreen()
    }
    // Large screens center the card; otherwise it is anchored to the bottom.
    val centerAlignment = remember(isCentered) {
        when (isCentered) {
            true -> Alignment.Center
            false -> Alignment.BottomCenter
        }
    }
    // Lets the tap and semantics handlers call the latest onDismissRequest without restarting.
    val currentOnDismissRequest by androidx.compose.runtime.rememberUpdatedState(onDismissRequest)
    // 自动计算 topInset(未传入时): 取状态栏、标题栏与刘海顶部 inset 中的最大值
    val currentTopInset = topInset ?: run {
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val captionTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
        val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
        // The largest of the three insets wins; for example, status 24 dp, caption 0 dp and cutout
        // 32 dp give 32 dp.
        maxOf(statusTop, captionTop, cutoutTop)
    }
    val navigationBarPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Centered dialogs keep the navigation bar plus the outside margin below them. Bottom dialogs
    // use dialogBottomGap.
    val bottomInsetAbove = if (isCentered) {
        navigationBarPadding + outsideMargin.height
    } else {
        dialogBottomGap(navigationBarPadding, outsideMargin.height)
    }
    // The navigation bar is subtracted because dialogPadding already pads for it. For example, a
    // 48 dp bar and a 16 dp margin leave 16 dp when centered. The result is coerced so it never
    // goes negative.
    val windowBottomPadding = (bottomInsetAbove - navigationBarPadding).coerceAtLeast(0.dp)
    val captionBarPadding = WindowInsets.captionBar.asPaddingValues().calculateBottomPadding()
    // Pixel slide distance below the card, used for back-gesture translation. It is 0 when
    // centered, since centered cards scale instead of sliding.
    val bottomInsetsPaddingPx = remember(
        density,
        bottomInsetAbove,
        captionBarPadding,
        isCentered
    ) {
        if (isCentered) {
            0f
        } else {
            with(density) {
                (bottomInsetAbove + captionBarPadding).toPx()
            }
        }
    }
    val dialogMaxHeight = DialogDefaults.maxHeight
    // The measured height is published into dialogHeightPx, which both this layer and the
    // enter/exit layer read.
    val dialogSurfaceModifier = modifier.widthIn(max = maxWidth).heightIn(max = dialogMaxHeight).onGloballyPositioned { coordinates ->
        dialogHeightPx.intValue = coordinates.size.height
    }.graphicsLayer {
        if (isCentered) {
            // A back gesture shrinks a centered card: progress 0.5 gives scale 0.9, and a full
            // gesture gives 0.8.
            val scale = 1f - backProgress.value * 0.2f
            scaleX = scale
            scaleY = scale
        } else {
            val height = dialogHeightPx.intValue
            val fallback = 500f
            // For example, a height of 600 px with an 80 px gap at progress 0.5 moves the card
            // down 340 px. An unmeasured card uses a 500 px fallback.
            val totalOffset = if (height > 0) {
                (height + bottomInsetsPaddingPx)
            } else {
                fallback
            }
            translationY = backProgress.value * totalOffset
        }
    }.pointerInput(Unit) {
        // 拦截卡片内的点击
        detectTapGestures { }
    }.squircleSurface(
        backgroundColor, currentCornerRadius,
        COUIRoundCorner.Large.weight
    ).then(backgroundModifier).materialStroke(
        MaterialStrokePresets.DialogLight,
        MaterialStrokePresets.DialogDark,
        currentCornerRadius, currentCornerRadius,
        materialStroke
    )
    // Pads the bottom by the larger of the keyboard and navigation bar insets, so the card rises
    // above an open keyboard. It also pads the horizontal navigation bar insets and the caption
    // bar.
    val dialogPadding = if (defaultWindowInsetsPadding) {
        Modifier.windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars).only(WindowInsetsSides.Bottom)).windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal)).captionBarPadding()
    } else {
        Modifier
    }
    // Keyed on dismissOnClickOutside so the detector restarts when the flag changes; the handler
    // checks the flag too.
    val pointerModifier = dialogPadding.fillMaxSize().pointerInput(dismissOnClickOutside) {
        detectTapGestures(
            onTap = {
                if (dismissOnClickOutside) currentOnDismissRequest?.invoke()
            }
        )
    }
    // Adds an accessibility click action labelled "Dismiss" only when tapping outside may dismiss
    // the dialog.
    val semanticsModifier = if (dismissOnClickOutside) {
        Modifier.semantics {
            onClick(label = "Dismiss") {
                currentOnDismissRequest?.invoke()
                true
            }
        }
    } else Modifier
    // The bottom uses windowBottomPadding when the inset padding is already applied. Otherwise it
    // uses the raw outside margin.
    val containerModifier = pointerModifier.then(semanticsModifier).padding(horizontal = outsideMargin.width).padding(
        top = currentTopInset, bottom = if (defaultWindowInsetsPadding) { windowBottomPadding } else { outsideMargin.height }
    )
    Box(modifier = containerModifier) {
        Column(modifier = dialogSurfaceModifier.align(centerAlignment)) {
            // Shared by both summary branches. The first layout centers the text; if it wraps onto
            // more than one line, this flips to true and the recomposition aligns the text to the
            // start.
            val isSummaryMultiline = remember { mutableStateOf(false) }
            val globalMessagePaddingBottom = if (customContent != null) MessagePaddingBottomWithCustomContent else MessagePaddingBottom

            // Title and summary scroll together only when no summaryMaxHeight is given.
            if (title != null && summary != null && summaryMaxHeight.isUnspecified) {
                val scrollState = rememberScrollState()
                // weight(1f, false) lets the block shrink under the card's max height without
                // filling it. The padding comes after verticalScroll, so it sits inside the
                // scrolling content.
                val titleAndSummaryModifier = Modifier.weight(1f, false).dialogFadingEdges(scrollState, DialogDefaults.scrollFadeLength).verticalScroll(scrollState).run {
                    padding(top = insideMargin.height, bottom = globalMessagePaddingBottom)
                }

                Column(modifier = titleAndSummaryModifier) {
                    DialogTitleText(
                        text = title,
                        color = titleColor,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = insideMargin.width).padding(bottom = TitleMarginBottom + MessagePaddingTop)
                    )
                    DialogSummaryText(
                        text = summary,
                        color = summaryColor,
                        multiline = isSummaryMultiline.value,
                        onMultilineChange = { isSummaryMultiline.value = it },
                        modifier = Modifier.padding(horizontal = insideMargin.width)
                    )
                }
            } else {
                if (title != null) {
                    // A title standing alone gets an extra 16 dp below it, 22 dp in all.
                    val titlePadding = if (summary == null && customContent == null) TitleMarginBottom + MessagePaddingBottom else TitleMarginBottom
                    DialogTitle(
                        text = title,
                        color = titleColor,
                        modifier = Modifier.padding(horizontal = insideMargin.width).padding(top = insideMargin.height, bottom = titlePadding)
                    )
                }
                if (summary != null) {
                    val summaryScrollState = rememberScrollState()
                    val summaryLocalModifier = if (!summaryMaxHeight.isUnspecified) Modifier.heightIn(max = summaryMaxHeight) else Modifier
                    // Without a title, the summary takes the top inside margin itself.
                    val topPaddingForSummary = if (title == null) insideMargin.height else MessagePaddingTop
                    // Here the padding comes before verticalScroll, so it stays fixed outside the
                    // scroll viewport, unlike the combined branch.
                    val summaryScrollModifier = Modifier.weight(1f, fill = false).then(summaryLocalModifier).padding(top = topPaddingForSummary, bottom = globalMessagePaddingBottom).dialogFadingEdges(summaryScrollState, DialogDefaults.scrollFadeLength).verticalScroll(summaryScrollState)

                    Box(modifier = summaryScrollModifier) {
                        DialogSummaryText(
                            text = summary,
                            color = summaryColor,
                            multiline = isSummaryMultiline.value,
                            onMultilineChange = { isSummaryMultiline.value = it },
                            modifier = Modifier.padding(horizontal = insideMargin.width)
                        )
                    }
                }
            }
            // Also weighted without fill, so it shares the leftover height with the summary.
            if (customContent != null) {
                Box(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .padding(bottom = customContentPaddingBottom)
                ) { customContent() }
            }
            // Unweighted Column children are measured before weighted ones, so the content (such
            // as buttons) always gets its full height first.
            content()
        }
    }
}

/**
 * 对话框标题文本（应用对话框渐隐边缘的滚动容器）。
 *
 * 提示：创建文本组件请使用库内置组件与样式（例如 [DialogTitleText] 或 `COUITheme.textStyles`）。
 *
 * - 使用库样式（例如 `COUITheme.textStyles`）或镜像其字号/字重的样式以保证一致性。
 * - 如果需要无需滚动容器的独立文本组件，请使用 [DialogTitleText]。
 */
@Composable
fun DialogTitle(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The title box is capped at DialogDefaults.titleMaxHeight() and scrolls with faded edges when
    // the text is longer.
    val scrollState = rememberScrollState()
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(max = DialogDefaults.titleMaxHeight())
            .dialogFadingEdges(scrollState, DialogDefaults.scrollFadeLength)
            .verticalScroll(scrollState)
    ) {
        // 标题总是居中对齐
        DialogTitleText(text = text, color = color, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * 纯 [Text] 版本的对话框标题槽位。
 *
 * 标题总是居中对齐。
 */
@Composable
fun DialogTitleText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // Uses the headlineS style with weight 550, centered.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        style = COUITheme.textStyles.headlineS,
        fontWeight = TitleFontWeight,
        textAlign = TextAlign.Center,
    )
}

/**
 * Centered while the text fits on one line; aligned to the start once it wraps. Alignment does not
 * change line breaking at a fixed width, so the switch does not flip back.
 */
@Composable
private fun DialogSummaryText(
    text: String,
    color: Color,
    multiline: Boolean,
    onMultilineChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Reports result.lineCount > 1 after each text layout.
    val onTextLayout = remember(onMultilineChange) {
        { result: TextLayoutResult ->
            onMultilineChange.invoke(result.lineCount > 1)
        }
    }

    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = color,
        style = COUITheme.textStyles.bodyS,
        textAlign = if (multiline) TextAlign.Start else TextAlign.Center,
        onTextLayout = onTextLayout,
    )
}

/**
 * 在对话框槽位/内容子树下提供 [LocalDismissState] 与 [LocalDialogMaterial]，
 * 并重置 backdrop/blur 与卡片列表位置相关的 Local。
 */
@Composable
private fun DialogSlotLocals(
    requestDismiss: () -> Unit,
    materialStroke: Boolean,
    content: @Composable () -> Unit
) {
    // Hands dismissal and the stroke flag to slot content. It clears the backdrop and blur to null
    // and sets the list position to None, so components inside do not see outer values.
    CompositionLocalProvider(
        LocalDismissState provides requestDismiss,
        LocalDialogMaterial provides materialStroke,
        LocalMaterialBackdrop provides null,
        LocalPopupMaterialBlur provides null,
        LocalCardListPosition provides CardListPosition.None,
        content = content
    )
}

/**
 * 计算对话框底部间距：导航栏高度不超过 [margin] 时使用 [margin]，
 * 否则取 marginBottomWithNavigationBar 与导航栏高度中的较大者。
 */
private fun dialogBottomGap(navigationBar: Dp, margin: Dp): Dp = when {
    // For example, a 0 dp navigation bar with a 16 dp margin gives 16 dp. A 48 dp bar with the
    // same margin gives the larger of marginBottomWithNavigationBar and 48 dp.
    navigationBar <= margin -> margin
    else -> maxOf(DialogDefaults.marginBottomWithNavigationBar, navigationBar)
}

/** Fades the window dim in alongside the dialog's enter animation. */
private suspend fun dimEnterAnimation(dimProgress: Animatable<Float, AnimationVector1D>) {
    // Same duration and easing as the card's enter animation.
    dimProgress.animateTo(1f, tween(EnterDurationMillis, easing = DialogEnterEasing))
}

/** Fades the window dim out over the same duration as the dialog's exit. */
private suspend fun dimExitAnimation(dimProgress: Animatable<Float, AnimationVector1D>, durationMillis: Int) {
    // Takes the card's exit duration, so the dim and the card finish together.
    dimProgress.animateTo(0f, tween(durationMillis, easing = DialogExitEasing))
}

/**
 * Follows a back gesture: each backward in-progress event snaps [backProgress] to the gesture
 * progress and lightens the dim by the same amount. Runs until the calling coroutine is cancelled.
 */
private suspend fun trackBackProgress(
    navigationEventState: NavigationEventState<NavigationEventInfo.None>,
    backProgress: Animatable<Float, AnimationVector1D>,
    dimAlpha: MutableFloatState,
) {
    // Emits on each transitionState change. Idle and forward states are ignored, so returning to
    // rest is left to resetGesture. For example, progress 0.3 sets backProgress to 0.3 and
    // dimAlpha to 0.7.
    snapshotFlow { navigationEventState.transitionState }.collect { transition ->
        if (transition is NavigationEventTransitionState.InProgress &&
            transition.direction == NavigationEventTransitionState.TRANSITIONING_BACK
        ) {
            val progress = transition.latestEvent.progress
            backProgress.snapTo(progress)
            dimAlpha.floatValue = 1f - progress
        }
    }
}
