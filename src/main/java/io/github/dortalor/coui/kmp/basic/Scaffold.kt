/*
 * Lays out a screen's slots with a SubcomposeLayout and shares popup and dialog state with nested
 * code. Scaffold keeps the content insets, minus those ancestors already consumed, in a
 * MutableWindowInsets. It creates popup and dialog lists for itself and takes the root lists from
 * an outer scaffold when there is one, then provides all of them as composition locals before
 * calling ScaffoldLayout. ScaffoldLayout measures every slot in one pass and works out the FAB,
 * snackbar and floating-toolbar positions from the measured sizes and insets. Just before
 * measuring the main content it writes that content's padding into a state-backed PaddingValues,
 * and the order it places slots in decides which draws on top.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.onConsumedWindowInsetsChanged
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUIPopupUtils
import io.github.dortalor.coui.kmp.utils.LocalDialogStates
import io.github.dortalor.coui.kmp.utils.LocalPopupHostInsideBackdrop
import io.github.dortalor.coui.kmp.utils.LocalPopupStates
import io.github.dortalor.coui.kmp.utils.LocalRootDialogStates
import io.github.dortalor.coui.kmp.utils.LocalRootPopupHostInsideBackdrop
import io.github.dortalor.coui.kmp.utils.LocalRootPopupStates

/**
 * A scaffold that lays out the top bar, bottom bar, floating action button, floating toolbar,
 * snackbar, popup host and main content.
 */
@Composable
fun Scaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    floatingToolbar: @Composable () -> Unit = {},
    floatingToolbarPosition: ToolbarPosition = ToolbarPosition.BottomCenter,
    snackbarHost: @Composable () -> Unit = {},
    popupHost: @Composable () -> Unit = {},
    containerColor: Color = COUITheme.colorScheme.backgroundWithCard,
    contentWindowInsets: WindowInsets = WindowInsets.systemBars.union(WindowInsets.displayCutout),
    content: @Composable (PaddingValues) -> Unit
) {
    // Keyed on contentWindowInsets, so a new insets argument starts a fresh holder; the modifier
    // callback below then overwrites its insets whenever the consumed insets change.
    val safeInsets = remember(contentWindowInsets) {
        MutableWindowInsets(contentWindowInsets)
    }
    // Each Scaffold owns its own popup and dialog lists. They are snapshot-state lists, so code
    // that reads them recomposes when entries are added or removed.
    val popupStates = remember { mutableStateListOf<COUIPopupUtils.PopupState>() }
    val dialogStates = remember { mutableStateListOf<COUIPopupUtils.DialogState>() }
    // The outermost Scaffold finds no root provider above it, so its own list becomes the root
    // list; nested scaffolds inherit the outer one, so all descendants share one root.
    val rootDialogStates = LocalRootDialogStates.current ?: dialogStates
    // Kept apart from rootPopupStates because its null check also decides, below, whether this
    // Scaffold is the root.
    val outerRootPopupStates = LocalRootPopupStates.current
    val rootPopupStates = outerRootPopupStates ?: popupStates
    // True when a LocalPopupMaterialBlur value is provided anywhere above this scaffold.
    val popupHostInsideBackdrop = LocalPopupMaterialBlur.current != null
    // A root Scaffold reports its own flag for the root host, and a nested one forwards the flag
    // its root provided, so the root flag always matches the root popup list.
    val rootPopupHostInsideBackdrop = when {
        outerRootPopupStates == null -> popupHostInsideBackdrop
        else -> LocalRootPopupHostInsideBackdrop.current
    }

    // Subtracts insets that ancestors already consumed, so the same inset is not padded twice.
    // MutableWindowInsets holds its insets in state, so layout reads pick up the change. The
    // parameter is shadowed so that Surface receives the chained modifier.
    val modifier = modifier.onConsumedWindowInsetsChanged { consumedInsets ->
        // 动态更新 safeInsets
        safeInsets.insets = contentWindowInsets.exclude(consumedInsets)
    }

    Surface(
        modifier = modifier, // 应用新的 modifier
        color = containerColor
    ) {
        // Provided inside Surface so every slot, the popup host included, sees this scaffold's
        // lists and flags.
        CompositionLocalProvider(
            LocalPopupStates provides popupStates,
            LocalDialogStates provides dialogStates,
            LocalRootDialogStates provides rootDialogStates,
            LocalRootPopupStates provides rootPopupStates,
            LocalPopupHostInsideBackdrop provides popupHostInsideBackdrop,
            LocalRootPopupHostInsideBackdrop provides rootPopupHostInsideBackdrop,
        ) {
            ScaffoldLayout(
                topBar = topBar,
                snackbar = snackbarHost,
                bottomBar = bottomBar,
                floatingActionButton = floatingActionButton,
                floatingActionButtonPosition = floatingActionButtonPosition,
                floatingToolbar = floatingToolbar,
                floatingToolbarPosition = floatingToolbarPosition,
                popup = popupHost,
                contentWindowInsets = safeInsets, // 传递 safeInsets
                content = content
            )
        }
    }
}

// Custom ContentPadding implementation that can be updated during the layout phase
private class ContentPadding : PaddingValues {
    /**
     * Snapshot state, so content that reads these values during its own measure or layout is
     * invalidated when the measure policy assigns a new PaddingValues; it is zero until the first
     * measure pass.
     */
    var paddingHolder by mutableStateOf(PaddingValues(0.dp))

    /**
     * Each getter delegates to the current holder, so code that keeps this object reads the latest
     * padding and not a snapshot of it.
     */
    override fun calculateLeftPadding(layoutDirection: LayoutDirection) =
        paddingHolder.calculateLeftPadding(layoutDirection)

    override fun calculateTopPadding() = paddingHolder.calculateTopPadding()
    override fun calculateRightPadding(layoutDirection: LayoutDirection) =
        paddingHolder.calculateRightPadding(layoutDirection)

    override fun calculateBottomPadding() = paddingHolder.calculateBottomPadding()
}

/**
 * Gap between the FAB and the bottom bar or bottom inset, and from the side inset for leading or
 * trailing positions.
 */
private val FabSpacing = 12.dp
/**
 * Subtracted from the computed floating-toolbar y, lifting the toolbar by this amount whatever its
 * alignment.
 */
private val FloatingToolbarSpacing = 4.dp

/**
 * Wraps each slot in a top-start Box, so every subcompose call yields exactly one measurable for
 * first() to take. An empty slot still gives a Box that measures 0×0, and the policy uses that
 * size to detect absent slots.
 */
@Composable
private fun ScaffoldLayout(
    topBar: @Composable () -> Unit,
    snackbar: @Composable () -> Unit,
    bottomBar: @Composable () -> Unit,
    floatingActionButton: @Composable () -> Unit,
    floatingActionButtonPosition: FabPosition,
    floatingToolbar: @Composable () -> Unit,
    floatingToolbarPosition: ToolbarPosition,
    popup: @Composable () -> Unit,
    contentWindowInsets: WindowInsets,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Remembered so content always receives the same PaddingValues instance; only its holder
    // changes between passes.
    val contentPadding = remember { ContentPadding() }
    val topBarContent = @Composable {
        Box(contentAlignment = Alignment.TopStart) { topBar() }
    }
    val snackbarContent = @Composable {
        Box(contentAlignment = Alignment.TopStart) { snackbar() }
    }
    val fabContent = @Composable { Box(contentAlignment = Alignment.TopStart) { floatingActionButton() } }
    val floatingToolbarContent = @Composable { Box(contentAlignment = Alignment.TopStart) { floatingToolbar() } }
    val bottomBarContent = @Composable { Box(contentAlignment = Alignment.TopStart) { bottomBar() } }
    val main =
        @Composable { Box(contentAlignment = Alignment.TopStart) { content(contentPadding) } }
    val popupContent = @Composable {
        Box(contentAlignment = Alignment.TopStart) {
            popup()
            // Popups and dialogs registered through COUIPopupUtils draw above the other slots.
            COUIPopupUtils.PopupHost()
        }
    }

    // Remembered against every slot lambda, both positions and the insets, so a change in any of
    // them builds a new policy and remeasures.
    SubcomposeLayout(
        measurePolicy = remember(
            topBarContent,
            snackbarContent,
            fabContent,
            floatingActionButtonPosition,
            bottomBarContent,
            floatingToolbarContent,
            main,
            contentWindowInsets,
            popupContent,
            floatingToolbarPosition
        ) {
            { constraints: Constraints ->
                val layoutWidth = constraints.maxWidth
                val layoutHeight = constraints.maxHeight

                // Minimums are dropped so each slot may be smaller than the scaffold, while the
                // scaffold itself still reports the full maxWidth and maxHeight.
                val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
                // Insets are read in pixels with this scope's density; the horizontal pair is read
                // as physical left and right.
                val topInset = contentWindowInsets.getTop(this)
                val startInset = contentWindowInsets.getLeft(this, layoutDirection)
                val endInset = contentWindowInsets.getRight(this, layoutDirection)
                val bottomInset = contentWindowInsets.getBottom(this)

                // 测量浮窗
                val popupPlaceables = subcompose(ScaffoldLayoutContent.Popup, popupContent)
                    .first().measure(looseConstraints)

                // 测量顶部栏
                val topBarPlaceables = subcompose(ScaffoldLayoutContent.TopBar, topBarContent)
                    .first().measure(looseConstraints)

                // 测量 Snackbar
                val snackbarPlaceables =
                    subcompose(ScaffoldLayoutContent.Snackbar, snackbarContent)
                        .first().measure(looseConstraints.offset(-startInset - endInset, -bottomInset))

                // 测量浮动按钮
                val fabPlaceables = subcompose(ScaffoldLayoutContent.Fab, fabContent)
                    .first().measure(looseConstraints.offset(-startInset - endInset, -bottomInset))

                // 计算FAB位置
                val fabPlacement =
                    if (fabPlaceables.width != 0 || fabPlaceables.height != 0) {
                        // Reached only when the FAB slot measured non-empty; otherwise
                        // fabPlacement is null, and that in turn leaves fabOffsetFromBottom null.
                        val fabWidth = fabPlaceables.width
                        val fabHeight = fabPlaceables.height
                        val left =
                            when (floatingActionButtonPosition) {
                                // In LTR, Start sits FabSpacing to the right of the left inset; in
                                // RTL it mirrors to the right edge. End below does the reverse.
                                FabPosition.Start -> {
                                    if (layoutDirection == LayoutDirection.Ltr) {
                                        FabSpacing.roundToPx() + startInset
                                    } else {
                                        layoutWidth - FabSpacing.roundToPx() - fabWidth - endInset
                                    }
                                }

                                // Centres the FAB between the insets. For example, width 1080, FAB
                                // 168 and no insets give (1080 - 168) / 2 = 456.
                                FabPosition.Center -> (layoutWidth - fabWidth + startInset - endInset) / 2
                                FabPosition.End, FabPosition.EndOverlay -> {
                                    if (layoutDirection == LayoutDirection.Ltr) {
                                        // For example, width 1080, FAB 168, FabSpacing 36 px at
                                        // density 3 and no end inset give 1080 - 36 - 168 = 876.
                                        // EndOverlay shares this x and differs only in its
                                        // vertical offset.
                                        layoutWidth - FabSpacing.roundToPx() - fabWidth - endInset
                                    } else {
                                        FabSpacing.roundToPx() + startInset
                                    }
                                }

                                else -> (layoutWidth - fabWidth + startInset - endInset) / 2
                            }
                        FabPlacement(left, fabWidth, fabHeight)
                    } else {
                        null
                    }

                // 计算底栏偏移
                val bottomBarPlaceables = subcompose(ScaffoldLayoutContent.BottomBar, bottomBarContent)
                    .first().measure(looseConstraints)
                // True only when the bottom bar slot measured 0×0, so the branches below test
                // !hasBottomBar for a bar that is present.
                val hasBottomBar = bottomBarPlaceables.width == 0 && bottomBarPlaceables.height == 0
                
                // Distance from the layout bottom to the FAB's top. With a bar present and a
                // position other than EndOverlay, the FAB stacks on the bar: bar 168 + FAB 168 +
                // spacing 36 = 372, so y = height - 372. EndOverlay, or an absent bar, counts from
                // the bottom inset instead.
                val fabOffsetFromBottom =
                    fabPlacement?.let { fab ->
                        if (!hasBottomBar && floatingActionButtonPosition != FabPosition.EndOverlay) {
                            val bottomBarTotalHeight = bottomBarPlaceables.height
                            bottomBarTotalHeight + fab.height + FabSpacing.roundToPx()
                        } else {
                            val gestureNavPadding = contentWindowInsets.getBottom(this)
                            fab.height + FabSpacing.roundToPx() + gestureNavPadding
                        }
                    }

                // 计算 Snackbar 偏移
                val snackbarOffsetFromBottom =
                    if (snackbarPlaceables.height != 0) {
                        // The snackbar stacks above the FAB if there is one, else above a present
                        // bottom bar, else above the bottom inset. Its own height is added so the
                        // value reaches the snackbar's top edge.
                        snackbarPlaceables.height +
                                (fabOffsetFromBottom
                                    ?: if (!hasBottomBar) {
                                        bottomBarPlaceables.height
                                    } else {
                                        contentWindowInsets.getBottom(this)
                                    })
                    } else {
                        // An empty snackbar gets 0, which places its zero-size box at the bottom
                        // edge.
                        0
                    }

                // 测量浮动工具栏
                val floatingToolbarPlaceables = subcompose(ScaffoldLayoutContent.FloatingToolbar, floatingToolbarContent)
                    .first().measure(looseConstraints.offset(-startInset - endInset, -bottomInset))
                
                // Like hasBottomBar, true only for a 0×0 toolbar, so placement below runs on the
                // negated flag.
                val hasFloatingToolbar = floatingToolbarPlaceables.width == 0 && floatingToolbarPlaceables.height == 0
                
                // 主内容
                val insetPadding = contentWindowInsets.asPaddingValues(this)
                // A present top bar replaces the top inset as top padding rather than adding to
                // it, and a present bottom bar does the same at the bottom. Start and end always
                // come from the insets.
                val topPadding =
                    if (topBarPlaceables.width == 0 && topBarPlaceables.height == 0) {
                        insetPadding.calculateTopPadding()
                    } else {
                        topBarPlaceables.height.toDp()
                    }

                val bottomPadding =
                    if (hasBottomBar) {
                        insetPadding.calculateBottomPadding()
                    } else {
                        bottomBarPlaceables.height.toDp()
                    }

                // Written during measure and before the main slot is subcomposed, so the content
                // sees this pass's padding; since the holder is state, a changed value also
                // invalidates its readers.
                contentPadding.paddingHolder =
                    PaddingValues(
                        start = insetPadding.calculateStartPadding(layoutDirection),
                        top = topPadding,
                        end = insetPadding.calculateEndPadding(layoutDirection),
                        bottom = bottomPadding,
                    )

                // Measured against the full loose size. The bars do not shrink the body; it learns
                // their sizes only through the padding.
                val bodyPlaceables = subcompose(ScaffoldLayoutContent.MainContent, main)
                    .first().measure(looseConstraints)

                // Slots draw in placement order: body, top bar, snackbar, bottom bar, toolbar,
                // FAB, then popup, so each later slot covers the earlier ones.
                layout(layoutWidth, layoutHeight) {
                    // 放置主内容
                    bodyPlaceables.place(0, 0)
                    
                    // 放置顶部栏
                    topBarPlaceables.place(0, 0)

                    // 放置Snackbar
                    snackbarPlaceables.place(
                        x = (layoutWidth - snackbarPlaceables.width + startInset - endInset) / 2,
                        y = layoutHeight - snackbarOffsetFromBottom,
                    )

                    // 放置底栏
                    bottomBarPlaceables.place(0, layoutHeight - bottomBarPlaceables.height)

                    // The toolbar is aligned inside the band left after removing the top bar, the
                    // top and bottom insets and the side insets.
                    if (!hasFloatingToolbar) {
                        val floatingToolbarWidth = floatingToolbarPlaceables.width
                        val floatingToolbarHeight = floatingToolbarPlaceables.height
                        val toolbarAlignment = floatingToolbarPosition.toAlignment()
                        // 计算可用工作空间（排除导航栏/刘海区）
                        val safeWidth = layoutWidth - startInset - endInset
                        // Top bar height and top inset are subtracted here and added back into
                        // finalY, so the aligned offset is measured from the band's top.
                        val safeHeight = layoutHeight - topBarPlaceables.height - topInset - bottomInset
                        val safeOffset = toolbarAlignment.align(
                            size = IntSize(floatingToolbarWidth, floatingToolbarHeight),
                            space = IntSize(safeWidth, safeHeight),
                            layoutDirection = layoutDirection
                        )
                        // 最终位置 = 安全区域起始点 + 对齐偏移
                        val finalX = startInset + safeOffset.x
                        // Example: BottomCenter in a 1080×2400 layout, no side insets, a 600×150
                        // toolbar, top bar 200, top inset 100 and bottom inset 60. Then safeHeight
                        // is 2040, the offset is (240, 1890) and finalY is 200 + 100 + 1890 - 12 =
                        // 2178, leaving the toolbar's bottom 12 px above the bottom inset.
                        val finalY = topBarPlaceables.height + topInset + safeOffset.y - FloatingToolbarSpacing.roundToPx()
                        floatingToolbarPlaceables.place(finalX, finalY)
                    }
                    
                    // 放置FAB
                    if (fabPlacement != null) {
                        // The non-null assertion holds because fabOffsetFromBottom is derived from
                        // the same non-null fabPlacement.
                        fabPlaceables.place(
                            x = fabPlacement.left,
                            y = layoutHeight - fabOffsetFromBottom!!,
                        )
                    }

                    // 放置浮窗
                    popupPlaceables.place(0, 0)
                }
            }
        }
    )
}

/**
 * Convert [Alignment] to [Alignment.Vertical]
 */
val Alignment.vertical: Alignment.Vertical
    get() = when (this) {
        // Matched by equality, so any Alignment equal to one of the nine predefined constants maps
        // by its row; any other alignment falls back to vertical centre.
        Alignment.TopStart, Alignment.TopCenter, Alignment.TopEnd -> Alignment.Top
        Alignment.CenterStart, Alignment.Center, Alignment.CenterEnd -> Alignment.CenterVertically
        Alignment.BottomStart, Alignment.BottomCenter, Alignment.BottomEnd -> Alignment.Bottom
        else -> Alignment.CenterVertically
    }

/**
 * Convert [Alignment] to [Alignment.Horizontal]
 */
val Alignment.horizontal: Alignment.Horizontal
    get() = when (this) {
        // Matched by equality in the same way, mapping by column; any other alignment falls back
        // to horizontal centre.
        Alignment.TopStart, Alignment.CenterStart, Alignment.BottomStart -> Alignment.Start
        Alignment.TopCenter, Alignment.Center, Alignment.BottomCenter -> Alignment.CenterHorizontally
        Alignment.TopEnd, Alignment.CenterEnd, Alignment.BottomEnd -> Alignment.End
        else -> Alignment.CenterHorizontally
    }

/**
 * 将 [ToolbarPosition] 映射到 [Alignment]
 */
fun ToolbarPosition.toAlignment(): Alignment = when (this) {
    // Each listed position maps to the Alignment of the same name; any other ToolbarPosition value
    // reaches the else branch and is placed bottom-centre.
    ToolbarPosition.TopStart -> Alignment.TopStart
    ToolbarPosition.CenterStart -> Alignment.CenterStart
    ToolbarPosition.BottomStart -> Alignment.BottomStart
    ToolbarPosition.TopEnd -> Alignment.TopEnd
    ToolbarPosition.CenterEnd -> Alignment.CenterEnd
    ToolbarPosition.BottomEnd -> Alignment.BottomEnd
    ToolbarPosition.TopCenter -> Alignment.TopCenter
    ToolbarPosition.BottomCenter -> Alignment.BottomCenter
    else -> Alignment.BottomCenter
}
