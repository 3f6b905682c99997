/*
 * Builds a vertical navigation rail for Compose. NavigationRail lays out a centred header column
 * above a scrollable block of items, and NavigationRailItem draws one tappable entry whose layout
 * follows a display mode. The rail publishes its mode through LocalNavigationRailDisplayMode, and
 * each item reads it while composing, so the mode only reaches items composed inside the rail's
 * content. A custom MeasurePolicy measures the header and items at the rail's full width, asks
 * navigationRailItemGap for an even spacing, and centres the item block below the header. Each
 * item keeps one MutableInteractionSource, and its press state drives both the item's state mask
 * and its tint.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.max

/**
 * 提供显示模式给子项的 CompositionLocal。
 */
val LocalNavigationRailDisplayMode = compositionLocalOf {
    // Fallback used when an item is composed outside any NavigationRail, so a lone
    // NavigationRailItem shows both icon and label.
    NavigationRailDisplayMode.IconAndText
}

/**
 * 一个导航栏。
 *
 * 导航栏是一种支持在不同顶级目的地之间进行切换的导航组件。
 *
 * @param modifier Modifier 应用于 Rail 的修饰符。
 * @param header Rail 的头部内容，始终位于列表上方并水平居中。支持任意组合项，如头像、FAB、品牌等。
 * @param color Rail 的背景颜色。
 * @param showDivider 是否在 Rail 右侧显示分割线。
 * @param defaultWindowInsetsPadding 是否应用默认的安全区域边距。
 * @param minWidth Rail 的宽度。
 * @param mode 导航栏项的显示模式。
 * @param content 导航栏主体内容，布置在垂直居中的区域。通常由多个 [NavigationRailItem] 组成。
 */
@Composable
fun NavigationRail(
    modifier: Modifier = Modifier,
    header: @Composable (ColumnScope.() -> Unit)? = null,
    color: Color = COUITheme.colorScheme.backgroundWithCard,
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    minWidth: Dp = NavigationRailDefaults.minWidth,
    mode: NavigationRailDisplayMode = NavigationRailDisplayMode.IconAndText,
    content: @Composable () -> Unit
) {
    // The background is on the outer Row, so it also covers the inset padding area and the divider
    // column.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .background(color),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // --- 内部 Rail 容器 ---
        val railModifier = if (defaultWindowInsetsPadding) {
            // These paddings come before width(minWidth) in the chain, so the insets add to the
            // rail's outer width instead of shrinking the minWidth content area. The top and
            // bottom status-bar insets keep the items clear of the system bars.
            Modifier
                .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Vertical))
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Start))
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Start))
        } else {
            Modifier
        }

        // BoxWithConstraints is used here to read the rail's real height before the scroll
        // modifier below hides it.
        BoxWithConstraints(
            modifier = Modifier
                .then(railModifier)
                .width(minWidth)
                .fillMaxHeight(),
        ) {
            // verticalScroll measures its content with an unbounded max height, so the measure
            // policy cannot learn the visible height from its own constraints, and this captured
            // value is used instead. It can be infinite when the rail itself sits in an unbounded
            // parent.
            val safeMaxHeight = maxHeight

            // 主要内容，填充宽度并可垂直滚动
            val scrollModifier = Modifier
                .fillMaxWidth()
                .verticalScroll(
                    state = rememberScrollState(),
                    enabled = true
                )

            // The policy is keyed on the height, so the policy object is rebuilt only when the
            // visible height changes.
            val measurePolicy = remember(safeMaxHeight) {
                object : MeasurePolicy {
                    override fun MeasureScope.measure(
                        measurables: List<Measurable>,
                        constraints: Constraints
                    ): MeasureResult {
                        // The header and every item are measured with the full rail width.
                        val measureResult: MeasureResult
                        // fillMaxWidth inside the fixed-width box pins this width to minWidth.
                        // Using it as both min and max forces every child to the same width, so
                        // placing each child at x = 0 lines them all up.
                        val railWidth = constraints.maxWidth
                        val styleConstraints = Constraints(
                            minWidth = railWidth,
                            maxWidth = railWidth
                        )
                        // The first child is the header Column from the Layout content, which is
                        // emitted even when header is null. That lets first() find it, and drop(1)
                        // leaves the children emitted by content.
                        val headerPlaceable = measurables.first().measure(styleConstraints)
                        val menuPlaceables = measurables.drop(1).map {
                            it.measure(styleConstraints)
                        }

                        // Available height of the rail, or 0 when the height is unbounded.
                        val availableHeight = if (safeMaxHeight.value.isFinite()) {
                            safeMaxHeight.roundToPx()
                        } else {
                            0
                        }
                        val itemsHeight = menuPlaceables.sumOf { it.height }

                        // The spacing is converted to pixels with the density of this measure
                        // pass.
                        val itemMinGapPx = NavigationRailDefaults.minItemSpacing.roundToPx()
                        // The gap is shared by itemCount + 1 slots: one before each item and one
                        // after the last. That is why menuHeight below multiplies by size + 1.
                        val gap = navigationRailItemGap(
                            railHeight = availableHeight,
                            itemHeights = itemsHeight,
                            itemCount = menuPlaceables.size,
                            minGap = itemMinGapPx
                        )

                        // If header is non-empty, add extra headerSpacing to avoid collision
                        // between header and the first menu item.
                        // headerHeight is the space the header takes from the top of the rail.
                        val menuHeight = itemsHeight + (menuPlaceables.size + 1) * gap
                        // An empty header Column measures 0 high, which is how a missing header is
                        // detected. In that case no top padding or header spacing is reserved.
                        val headerHeight = if (headerPlaceable.height > 0) {
                            NavigationRailDefaults.verticalPadding.roundToPx() +
                                    headerPlaceable.height +
                                    NavigationRailDefaults.headerSpacing.roundToPx()
                        } else {
                            0
                        }

                        // Center the menu vertically, but never above the bottom of the header.
                        val itemsY =
                            max((availableHeight - menuHeight) / 2, headerHeight)

                        // Place the header first.
                        // It has zero height when no header content is given.
                        measureResult = layout(
                            width = railWidth,
                            height = max(availableHeight, itemsY + menuHeight)
                        ) {
                            // The header is placed at verticalPadding from the top, the same
                            // padding counted into headerHeight. As a result, the first gap starts
                            // at least headerSpacing below the header's bottom edge.
                            if (headerPlaceable.height > 0) {
                                headerPlaceable.placeRelative(
                                    x = 0,
                                    y = NavigationRailDefaults.verticalPadding.roundToPx()
                                )
                            }

                            // Place the menu items
                            var y = itemsY
                            // Example: availableHeight 800, three 120-high items (360 in total)
                            // and a gap of 60 give menuHeight 360 + 4 × 60 = 600, so itemsY =
                            // max(100, headerHeight). With no header, the items land at 160, 340
                            // and 520, and the final gap from 640 to 700 stays blank.
                            menuPlaceables.forEach {
                                // The gap is added before each item, so the first item already
                                // sits one gap below itemsY.
                                y += gap
                                it.placeRelative(
                                    x = 0,
                                    y = y
                                )
                                // Advancing by each measured height keeps items from overlapping
                                // even when their heights differ.
                                y += it.height
                            }
                        }
                        // The reported height is at least availableHeight, so there is nothing to
                        // scroll while the menu fits. It grows to itemsY + menuHeight once the
                        // header and items are taller, and that extra height is what the scroll
                        // modifier scrolls.
                        return measureResult
                    }
                }
            }
            // The header Column is emitted before the provider so it keeps measurable index 0, and
            // the items from content follow it in order.
            Layout(
                content = {
                    // 头部区域，使用 Column 居中
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The header runs in the Column's scope, so its children stack from the
                        // top and are centred horizontally.
                        header?.invoke(this)
                    }
                    // 提供显示模式给子项
                    CompositionLocalProvider(LocalNavigationRailDisplayMode provides mode) {
                        // Items read LocalNavigationRailDisplayMode while composing, so they must
                        // be composed inside this provider to see mode.
                        content()
                    }
                },
                modifier = scrollModifier,
                measurePolicy = measurePolicy
            )
        }

        // --- 分割线 ---
        if (showDivider) {
            // The divider is a Row child outside the fixed-width box, so it adds to the total
            // width instead of narrowing the items.
            VerticalDivider()
        }
    }
}

/**
 * 导航栏的单个项目。
 *
 * @param selected 项目是否被选中。
 * @param onClick 点击项目时的回调。
 * @param icon 要显示的图标。
 * @param label 要显示的标签。
 * @param modifier Modifier 应用于 Item 的修饰符。
 * @param enabled Item 是否可交互。
 * @param badge 要显示的徽章数字，null 表示无徽章；禁用时不显示。
 * @param colors Item 的颜色配置。
 */
@Composable
fun NavigationRailItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: Int? = null,
    colors: NavigationRailItemColors = NavigationRailDefaults.itemColors()
) {
    // One source per item, remembered across recompositions, is shared by the state mask and
    // selectable, so both see the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    // This is true while a press is in progress, which recomposes the item with the pressed tint.
    val pressed by interactionSource.collectIsPressedAsState()
    // The icon and the label share this single colour, chosen from enabled, selected and pressed.
    val tint = colors.contentColor(
        enabled = enabled,
        selected = selected,
        pressed = pressed
    )
    // Disabled items drop their badge here, so callers can keep passing the count.
    val itemBadge = if (enabled) badge else null

    // 标签固定使用 Medium 字重
    val fontWeight = androidx.compose.ui.text.font.FontWeight.Medium

    // This is set by the enclosing NavigationRail and decides which branch of the when below runs.
    val displayMode = LocalNavigationRailDisplayMode.current

    // 使用 selectable 以支持无障碍角色 Role.Tab
    val itemModifier = modifier
        .fillMaxWidth()
        .navigationItemStateMask(
            interactionSource = interactionSource,
            enabled = enabled,
            cornerRadius = NavigationRailDefaults.itemMaskCornerRadius,
            horizontalInset = NavigationRailDefaults.itemMaskHorizontalInset
        )
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null, // 无水波纹效果
            enabled = enabled,
            role = Role.Tab,
            onClick = onClick
        )
        .padding(vertical = NavigationRailDefaults.itemVerticalPadding)
        .animateContentSize() // 启用弹性动画

    // The mask and selectable come before the vertical padding, so the touch area and mask also
    // cover the padding. animateContentSize comes last and animates the height whenever the label
    // appears or disappears.
    Column(
        modifier = itemModifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val density = LocalDensity.current
        // Dp.toSp divides by the font scale, so the label keeps the size of labelFontSize in dp
        // whatever the system text-size setting is.
        val fontSize = with(density) { NavigationRailDefaults.labelFontSize.toSp() }

        when (displayMode) {
            NavigationRailDisplayMode.IconAndText -> {
                NavigationBarItemIcon(
                    icon = icon,
                    tint = tint,
                    label = label,
                    badge = itemBadge
                )
                androidx.compose.foundation.layout.Spacer(
                    modifier = Modifier.height(NavigationRailDefaults.iconTextSpacing)
                )
                Text(
                    text = label,
                    color = tint,
                    fontSize = fontSize,
                    fontWeight = fontWeight,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = NavigationRailDefaults.labelMaxLines
                )
            }

            // Only the selected item adds the spacer and label, so changing the selection changes
            // item heights. The rail's measure policy then recomputes the gap and centring from
            // the new heights.
            NavigationRailDisplayMode.IconWithSelectedLabel -> {
                NavigationBarItemIcon(
                    icon = icon,
                    tint = tint,
                    label = label,
                    badge = itemBadge
                )
                if (selected) {
                    androidx.compose.foundation.layout.Spacer(
                        modifier = Modifier.height(NavigationRailDefaults.iconTextSpacing)
                    )
                    Text(
                        text = label,
                        color = tint,
                        fontSize = fontSize,
                        fontWeight = fontWeight,
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = NavigationRailDefaults.labelMaxLines
                    )
                }
            }

            // Text-only items use their own font size and padding, and show neither the icon nor
            // the badge.
            NavigationRailDisplayMode.TextOnly -> {
                Text(
                    text = label,
                    modifier = Modifier.padding(vertical = NavigationRailDefaults.textOnlyVerticalPadding),
                    color = tint,
                    fontSize = NavigationRailDefaults.textOnlyFontSize,
                    fontWeight = fontWeight,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = NavigationRailDefaults.labelMaxLines
                )
            }

            // 其余模式仅显示图标
            else -> {
                NavigationBarItemIcon(
                    icon = icon,
                    tint = tint,
                    label = label,
                    badge = itemBadge
                )
            }
        }
    }
}

/**
 * 计算在 [NavigationRail] 中当 [NavigationRailItem] 按垂直方向排列时每个项目之间的间距。
 *
 * 可用高度按 [NavigationRailDefaults.itemAreaFraction] 取其一部分，扣除项目高度后
 * 平均分配给项目之间和两端的空隙，结果不小于 [minGap]。
 *
 * @param railHeight rail 的可用高度。
 * @param itemHeights rail 中所有 [NavigationRailItem] 的高度之和。
 * @param itemCount rail 中 [NavigationRailItem] 的数量。
 * @param minGap 项目之间的最小间隙。
 */
fun navigationRailItemGap(
    railHeight: Int,
    itemHeights: Int,
    itemCount: Int,
    minGap: Int
): Int {
    // Only this share of the rail height is split into gaps. What remains is handled by the
    // centring in NavigationRail's measure policy.
    val availableSpace = railHeight * NavigationRailDefaults.itemAreaFraction
    // Example: availableSpace 600, itemHeights 360 and itemCount 3 give (600 − 360) / 4 = 60.
    // toInt truncates toward zero. When the items are taller than the space, the result is
    // negative and minGap is returned. An itemCount of 0 divides by 1, so an empty rail gets the
    // whole space as one gap.
    val idealItemGap = ((availableSpace - itemHeights) / (itemCount + 1)).toInt()
    // 间隙数 = 项目数 + 1（两端各一个，其余位于项目之间）。
    return max(idealItemGap, minGap)
}
