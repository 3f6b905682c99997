package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIFontScale
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Children whose alpha is at or below this are not placed at all.
 */
private const val ALPHA_EPSILON = 0.001f

// Fold-layout sentinels: real chip ids are 0..n-1; the "expand" toggle is placed on the last
// folded line, the "fold" toggle on the last line when expanded.
private const val EXPAND_ID = -1
private const val FOLD_ID = -2

/**
 * COUI-styled search history panel.
 *
 * Renders a header row ([title] + trailing clear icon) and a flow of history item chips.
 *
 * - When [expandable], only [maxLinesFolded] lines are shown while folded; an expand toggle on the
 *   last folded line reveals up to [maxLinesExpanded] lines, and a fold toggle on the last line
 *   folds them again.
 * - Clear: the whole panel fades out before it hides.
 *
 * @param items history entries in display order.
 * @param onItemClick invoked with the tapped entry.
 * @param onClear invoked when the clear icon is tapped; the panel then fades out.
 * @param expandable whether overflow lines can be revealed with the expand toggle.
 */
@Composable
public fun SearchHistory(
    title: String,
    items: List<String>,
    onItemClick: (String) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    expandable: Boolean = true,
    maxLinesFolded: Int = SearchHistoryDefaults.MaxLinesFolded,
    maxLinesExpanded: Int = SearchHistoryDefaults.MaxLinesExpanded,
    clearContentDescription: String? = null,
    colors: SearchHistoryColors = SearchHistoryDefaults.searchHistoryColors(),
    insideMargin: PaddingValues = SearchHistoryDefaults.insideMargin(),
) {
    // The clear fade runs in this composition-bound scope, so it is cancelled if the panel leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keep the latest [onClear] reachable from the remembered click handler.
    val currentOnClear by rememberUpdatedState(onClear)

    // Clear fade-out: alpha drives panel opacity; clearingItems freezes the chip list while the
    // panel fades out.
    val panelAlpha = remember { Animatable(1f) }
    val clearingItems = remember { mutableStateOf<List<String>?>(null) }
    val shownItems = clearingItems.value ?: items
    // The remembered state above is created before this return, so it survives while the panel is
    // hidden.
    if (shownItems.isEmpty()) return

    Column(
        modifier = modifier
            .graphicsLayer { alpha = panelAlpha.value }
            .padding(insideMargin),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.padding(vertical = SearchHistoryDefaults.TitleVerticalPadding),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colors.titleColor,
                style = SearchHistoryDefaults.titleTextStyle(),
            )
            // Rebuilt only when the press color changes.
            val clearPress = remember(colors.clearPressColor) {
                CircularPressIndication(radius = SearchHistoryDefaults.ClearPressRadius, color = colors.clearPressColor)
            }
            val clearInteractionSource = remember { MutableInteractionSource() }
            Icon(
                imageVector = HistoryDeleteIcon,
                contentDescription = clearContentDescription,
                modifier = Modifier
                    .size(SearchHistoryDefaults.ClearIconSize)
                    // The icon is the clear button: provide feedback and add it to the a11y tree.
                    .clickable(
                        interactionSource = clearInteractionSource,
                        indication = clearPress,
                        role = Role.Button,
                        onClick = {
                            // Only snapshot on the first tap; further taps are ignored until the
                            // fade-out finishes.
                            if (clearingItems.value == null) {
                                // Snapshot before calling onClear so that, when the caller empties
                                // items, shownItems stays non-empty and the panel keeps drawing
                                // during the fade instead of returning early.
                                clearingItems.value = items
                                currentOnClear()
                                scope.launch {
                                    panelAlpha.animateTo(
                                        0f,
                                        tween(durationMillis = CLEAR_DURATION_MILLIS, easing = MoveEase),
                                    )
                                    // The snapshot is dropped before alpha is restored. With items
                                    // now empty the panel returns early and never shows at alpha
                                    // 1; if items are still non-empty it reappears fully opaque.
                                    clearingItems.value = null
                                    panelAlpha.snapTo(1f)
                                }
                            }
                        },
                    ),
                tint = colors.clearIconColor,
            )
        }

        SearchHistoryFlow(
            items = shownItems,
            onItemClick = onItemClick,
            expandable = expandable,
            maxLinesFolded = maxLinesFolded,
            maxLinesExpanded = maxLinesExpanded,
            colors = colors,
            modifier = Modifier.padding(top = SearchHistoryDefaults.FlowTopMargin),
        )
    }
}

/**
 * Flow layout of history chips with an in-line expand/fold toggle.
 *
 * Measurement: measure every chip plus both toggle buttons, greedily pack chips into lines (up to
 * [maxLinesFolded] lines while folded), then, if the chips need more lines than [maxLinesFolded],
 * put the expand toggle at the end of the last folded line (moving that line's last chip out when
 * the toggle does not fit) and, while expanded, the fold toggle at the end of the last line.
 *
 * Placement: lines beyond [maxLinesFolded] and the fold toggle fade with the hidden alpha; the
 * expand toggle fades with its own alpha.
 *
 * Measurables order: real chips, then the expand toggle, then the fold toggle.
 */
@Composable
private fun SearchHistoryFlow(
    items: List<String>,
    onItemClick: (String) -> Unit,
    expandable: Boolean,
    maxLinesFolded: Int,
    maxLinesExpanded: Int,
    colors: SearchHistoryColors,
    modifier: Modifier = Modifier,
) {
    // Expand state (rememberSaveable so it survives configuration changes).
    var isExpand by rememberSaveable { mutableStateOf(false) }
    // Visibility fractions (0 = hidden, 1 = shown). They start at the value that matches the
    // initial state so no animation plays until the user actually toggles.
    val hiddenAlpha = remember { Animatable(if (isExpand) 1f else 0f) }
    val expandButtonAlpha = remember { Animatable(if (isExpand) 0f else 1f) }

    // A new toggle supersedes the previous animation.
    val animJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    val itemSpacing = SearchHistoryDefaults.ItemSpacing
    val lineSpacing = SearchHistoryDefaults.LineSpacing

    val onExpandClick = {
        animJob.value?.cancel()
        isExpand = true
        animJob.value = scope.launch {
            // Expand: fade the expand toggle out while the newly shown chips fade in a beat later.
            launch {
                expandButtonAlpha.animateTo(
                    0f,
                    tween(durationMillis = EXPAND_BUTTON_FADE_MILLIS, easing = LinearEasing)
                )
            }
            // The expand toggle fade (250 ms) runs in parallel; the chips start at 100 ms and
            // finish at 500 ms.
            delay(HIDDEN_APPEAR_DELAY_MILLIS)
            hiddenAlpha.animateTo(
                1f,
                tween(durationMillis = HIDDEN_APPEAR_MILLIS, easing = MoveEase)
            )
        }
    }
    val onFoldClick = {
        animJob.value?.cancel()
        animJob.value = scope.launch {
            // Fold: hide the extra lines while the expand toggle fades back in, then fold.
            coroutineScope {
                launch {
                    hiddenAlpha.animateTo(
                        0f,
                        tween(durationMillis = HIDDEN_DISAPPEAR_MILLIS, easing = MoveEase),
                    )
                }
                launch {
                    expandButtonAlpha.animateTo(
                        1f,
                        tween(durationMillis = EXPAND_BUTTON_FADE_MILLIS, easing = LinearEasing),
                    )
                }
            }
            // isExpand flips back only after both fades finish. The extra lines stay measured and
            // placed while they fade out, and the panel height then shrinks in one step.
            isExpand = false
        }
    }

    val measurePolicy = MeasurePolicy { measurables, constraints ->
        val maxWidth = constraints.maxWidth
        // Min 0 and unbounded height let each chip and toggle pick its own size, capped only by
        // the row width.
        val looseConstraints = Constraints(maxWidth = maxWidth)
        // The last two measurables are always the expand and fold toggles, emitted after the chips
        // in the Layout content below, so the chip count is everything before them. Changing that
        // emission order breaks every id lookup in this policy.
        val itemCount = measurables.size - 2
        val chipPlaceables = List(itemCount) { measurables[it].measure(looseConstraints) }
        val expandButtonPlaceable = measurables[itemCount].measure(looseConstraints)
        val foldButtonPlaceable = measurables[itemCount + 1].measure(looseConstraints)
        val itemSpacingPx = itemSpacing.roundToPx()
        val lineSpacingPx = lineSpacing.roundToPx()

        fun widthOf(id: Int): Int = when (id) {
            FOLD_ID -> foldButtonPlaceable.width
            EXPAND_ID -> expandButtonPlaceable.width
            else -> chipPlaceables[id].width
        }

        fun heightOf(id: Int): Int = when (id) {
            FOLD_ID -> foldButtonPlaceable.height
            EXPAND_ID -> expandButtonPlaceable.height
            else -> chipPlaceables[id].height
        }

        fun usedWidth(line: List<Int>): Int {
            var used = 0
            line.forEachIndexed { i, id ->
                val w = widthOf(id)
                // The first chip on a line counts at most maxWidth, so one chip wider than the
                // line still fills exactly one line.
                used += if (i == 0) min(w, maxWidth) else w + itemSpacingPx
            }
            return used
        }

        // An empty line always accepts, so every line holds at least one chip. Example: maxWidth
        // 300, spacing 8, used 228; a 60 px chip needs 228 + 8 + 60 = 296 and fits.
        fun canAdd(line: List<Int>, id: Int): Boolean =
            line.isEmpty() || usedWidth(line) + itemSpacingPx + widthOf(id) <= maxWidth

        val maxLines =
            if (expandable) maxLinesExpanded else maxLinesFolded
        // While folded only maxLinesFolded lines are built; when not expandable, maxLines equals
        // maxLinesFolded as well.
        val maxViewCount = if (isExpand) maxLines else maxLinesFolded

        // lines[k][..] are the view ids placed on line k. Only [maxViewCount] lines are ever built.
        val lines = mutableListOf(mutableListOf<Int>())
        for (i in 0 until itemCount) {
            val currentLine = lines.last()
            if (canAdd(currentLine, i)) {
                currentLine.add(i)
            } else {
                // Once maxViewCount lines exist, the remaining chips get no line and are never
                // placed.
                if (lines.size >= maxViewCount) break
                lines.add(mutableListOf(i))
            }
        }

        // Number of lines all chips would need without a line limit.
        var rows = 0
        var rowWidth = 0
        var rowItems = 0
        for (i in 0 until itemCount) {
            val w = chipPlaceables[i].width
            if (rowItems == 0) {
                rowWidth = min(w, maxWidth)
                rows++
            } else if (rowWidth + w + itemSpacingPx > maxWidth) {
                rows++
                rowWidth = min(w, maxWidth)
                rowItems = 0
            } else {
                rowWidth += w + itemSpacingPx
            }
            rowItems++
        }

        // rows counts the uncapped lines, because lines stops at maxViewCount and cannot show
        // overflow by itself. The lines.size check keeps lines[maxLinesFolded - 1] in range.
        val needButton = expandable && rows > maxLinesFolded && lines.size >= maxLinesFolded
        // The chip moved off the last folded line to make room for the expand toggle, and that line.
        var movedId = -1
        var movedFromLine = -1
        if (needButton) {
            // The last folded line gets the expand toggle and, while expanded, the last line gets
            // the fold toggle; a line's last chip is dropped when the toggle does not fit.
            val foldIdx = maxLinesFolded - 1
            val foldLine = lines[foldIdx]
            val lastOfFoldLine = foldLine.lastOrNull()
            // Both toggles are FoldToggleButton boxes with the same size modifier, so checking
            // room against the fold toggle's width also stands for the expand toggle.
            if (lastOfFoldLine != null && !canAdd(foldLine, FOLD_ID)) {
                foldLine.removeAt(foldLine.size - 1)
                movedId = lastOfFoldLine
                movedFromLine = foldIdx
            }
            // The expand toggle stays in this line even while expanded; at alpha 0 it is not
            // placed, and the moved chip fills its slot.
            foldLine.add(EXPAND_ID)

            if (isExpand) {
                val lastLine = lines.last()
                val lastOfLastLine = lastLine.lastOrNull()
                if (lastOfLastLine != null && !canAdd(lastLine, EXPAND_ID)) {
                    lastLine.removeAt(lastLine.size - 1)
                }
                lastLine.add(FOLD_ID)
            }
        }

        val lineHeights = lines.map { line ->
            line.maxOfOrNull { heightOf(it) } ?: 0
        }
        // linesHeight clamps this to lines.size, so a folded layout with fewer lines than
        // maxLinesFolded is not padded.
        val visibleLines = if (isExpand) lines.size else maxLinesFolded

        fun linesHeight(n: Int): Int {
            if (n <= 0) return 0
            val count = min(n, lines.size)
            return (0 until count).sumOf { lineHeights[it] } + (count - 1) * lineSpacingPx
        }

        // Example: two lines of 40 px with 8 px line spacing give 40 + 40 + 8 = 88.
        val layoutHeight = linesHeight(visibleLines)
        // With a bounded width take the full width; otherwise use the widest line's used width.
        val layoutWidth = if (constraints.hasBoundedWidth) {
            maxWidth
        } else {
            lines.maxOf { usedWidth(it) }
        }
        val w = constraints.constrainWidth(layoutWidth)
        val x = constraints.constrainHeight(layoutHeight)

        layout(w, x) {
            // These values are read only in the placement block, so each animation frame re-runs
            // placement without remeasuring or recomposing.
            val hidden = hiddenAlpha.value
            val expandButtonAlphaNow = expandButtonAlpha.value
            // Only lines that start within the measured height are placed.
            var top = 0
            lines.forEachIndexed { lineIdx, line ->
                if (top >= layoutHeight) return@forEachIndexed
                var xPos = 0
                for (id in line) {
                    val p = when (id) {
                        FOLD_ID -> foldButtonPlaceable
                        EXPAND_ID -> expandButtonPlaceable
                        else -> chipPlaceables[id]
                    }
                    val alpha = when (id) {
                        EXPAND_ID -> expandButtonAlphaNow
                        FOLD_ID -> hidden
                        else -> if (lineIdx >= maxLinesFolded) hidden else 1f
                    }
                    // A child that is not placed is neither drawn nor hit-tested, so a faded-out
                    // expand toggle cannot be tapped.
                    if (alpha > ALPHA_EPSILON) {
                        p.placeRelativeWithLayer(xPos, top) { this.alpha = alpha }
                    }
                    // The chip moved out for the expand toggle fades in at the toggle's slot as
                    // the hidden content appears.
                    if (id == EXPAND_ID && movedId >= 0 && lineIdx == movedFromLine &&
                        hidden > ALPHA_EPSILON
                    ) {
                        // It shares the toggle's slot; once the toggle has faded to 0, only this
                        // chip is visible there.
                        chipPlaceables[movedId]
                            .placeRelativeWithLayer(xPos, top) { this.alpha = hidden }
                    }
                    xPos += p.width + itemSpacingPx
                }
                top += lineHeights[lineIdx] + lineSpacingPx
            }
        }
    }

    Layout(
        modifier = modifier,
        content = {
            items.forEach { item ->
                HistoryChip(
                    text = item,
                    colors = colors,
                    onClick = { onItemClick(item) },
                )
            }
            FoldToggleButton(
                icon = ExpandArrowIcon,
                colors = colors,
                onClick = onExpandClick,
            )
            FoldToggleButton(
                icon = FoldArrowIcon,
                colors = colors,
                onClick = onFoldClick,
            )
        },
        measurePolicy = measurePolicy,
    )
}

/** A history chip rendered only with the COUI chip container/text colors. */
@Composable
private fun HistoryChip(
    text: String,
    colors: SearchHistoryColors,
    onClick: () -> Unit,
) {
    val baseDensity = LocalDensity.current
    // Apply COUI's stepped font-scale cap by swapping only the density passed to the chip subtree.
    val cappedFontScale = COUIFontScale.suitableFontScale(
        fontScale = baseDensity.fontScale,
        level = 4,
    )
    // Reusing baseDensity when the cap changes nothing keeps the provided value identical to the
    // parent's.
    val chipDensity = remember(baseDensity, cappedFontScale) {
        if (cappedFontScale == baseDensity.fontScale) {
            baseDensity
        } else {
            Density(density = baseDensity.density, fontScale = cappedFontScale)
        }
    }

    CompositionLocalProvider(LocalDensity provides chipDensity) {
        SuggestionChip(
            onClick = onClick,
            label = text,
            cornerRadius = SearchHistoryDefaults.ChipHeight / 2,
            minWidth = SearchHistoryDefaults.ChipMinWidth,
            minHeight = SearchHistoryDefaults.ChipHeight,
            maxWidth = SearchHistoryDefaults.ChipMaxWidth,
            colors = ChipDefaults.chipColors(
                containerColor = colors.chipColor,
                contentColor = colors.chipContentColor,
            ),
            insideMargin = PaddingValues(horizontal = SearchHistoryDefaults.ChipHorizontalPadding),
        )
    }
}

/**
 * Round toggle button hosting the expand/fold arrow. It keeps its background and only shrinks
 * slightly while pressed.
 */
@Composable
private fun FoldToggleButton(
    icon: ImageVector,
    colors: SearchHistoryColors,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val scale = remember { Animatable(1f) }

    LaunchedEffect(interactionSource) {
        var pressStart = NO_PRESS
        var pressFrom = 1f
        var job: Job? = null
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    // This cancels either an unfinished ramp or a running release animation.
                    job?.cancel()
                    // Starting from the current scale lets a press during a release animation
                    // continue from where the button is instead of jumping to 1.
                    pressFrom = scale.value
                    pressStart = PRESS_PENDING
                    job = launch {
                        // Frame time of the ramp's first frame; elapsed time is measured from it.
                        val start = withFrameMillis { it }
                        pressStart = start
                        do {
                            val elapsed = withFrameMillis { it } - start
                            scale.snapTo(searchHistoryTogglePressScale(pressFrom, elapsed.toFloat()))
                        } while (elapsed < TOGGLE_PRESS_MILLIS)
                    }
                }

                is PressInteraction.Release, is PressInteraction.Cancel -> {
                    val pressJob = job
                    val started = pressStart
                    pressStart = NO_PRESS
                    job = launch {
                        // With NO_PRESS or PRESS_PENDING the ramp never got a first frame, so the
                        // release starts at once.
                        if (started != NO_PRESS && started != PRESS_PENDING) {
                            // Let a quick tap play most of the press ramp before springing back.
                            val held = withFrameMillis { it } - started
                            // Example: a release 40 ms into the ramp waits 200 × 0.8 − 40 = 120 ms
                            // before the release animation starts, while the press job keeps
                            // snapping the scale.
                            val remaining = TOGGLE_PRESS_MILLIS * TOGGLE_PRESS_HOLD_FRACTION - held
                            if (remaining > 0f) delay(remaining.toLong())
                        }
                        pressJob?.cancel()
                        scale.animateTo(
                            targetValue = 1f,
                            animationSpec = tween(TOGGLE_RELEASE_MILLIS, easing = MoveEase),
                        )
                    }
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .graphicsLayer {
                // Reading scale in the layer block updates the layer each frame without
                // recomposition.
                scaleX = scale.value
                scaleY = scale.value
            }
            .size(SearchHistoryDefaults.ChipHeight)
            .squircleSurface(
                color = colors.toggleButtonColor,
                cornerRadius = SearchHistoryDefaults.ChipHeight / 2,
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(SearchHistoryDefaults.ToggleIconSize),
            tint = colors.toggleIconColor,
        )
    }
}

private const val HIDDEN_APPEAR_MILLIS = 400
private const val HIDDEN_DISAPPEAR_MILLIS = 300
private const val CLEAR_DURATION_MILLIS = 300
private const val EXPAND_BUTTON_FADE_MILLIS = 250

// Delay before the newly shown chips start fading in on expand.
private const val HIDDEN_APPEAR_DELAY_MILLIS = 100L

/**
 * Built once on first access and shared by every panel.
 */
private val HistoryDeleteIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "HistoryDelete", defaultWidth = 18.dp, defaultHeight = 18.dp, viewportWidth = 18f, viewportHeight = 18f
    ).apply {
        addPath(
            pathData = addPathNodes(
                "M6.781,2.001C6.985,1.388 7.559,0.975 8.204,0.975H9.799C10.444,0.975 11.018,1.388 11.222,2.001L11.63,3.225H14.247H14.255H15.189C15.479,3.225 15.714,3.46 15.714,3.75C15.714,4.04 15.479,4.275 15.189,4.275H14.747L14.08,15.613C14.033,16.406 13.376,17.025 12.582,17.025H5.421C4.627,17.025 3.97,16.406 3.923,15.613L3.257,4.275H2.814C2.524,4.275 2.289,4.04 2.289,3.75C2.289,3.46 2.524,3.225 2.814,3.225H3.748H3.756H6.373L6.781,2.001ZM10.226,2.333L10.523,3.225H7.48L7.777,2.333C7.839,2.149 8.011,2.025 8.204,2.025H9.799C9.993,2.025 10.165,2.149 10.226,2.333ZM4.308,4.275H6.023H6.752H11.252H11.98H13.695L13.031,15.551C13.017,15.789 12.821,15.975 12.582,15.975H5.421C5.183,15.975 4.986,15.789 4.972,15.551L4.308,4.275ZM7.089,7.483C7.079,7.193 6.837,6.966 6.547,6.975C6.257,6.985 6.03,7.227 6.039,7.517L6.228,13.329C6.237,13.619 6.479,13.847 6.769,13.837C7.059,13.828 7.286,13.585 7.277,13.295L7.089,7.483ZM11.965,7.517C11.974,7.227 11.747,6.985 11.457,6.975C11.167,6.966 10.925,7.193 10.915,7.483L10.727,13.295C10.717,13.585 10.945,13.828 11.235,13.837C11.524,13.847 11.767,13.619 11.776,13.329L11.965,7.517ZM9.002,6.975C9.292,6.975 9.527,7.21 9.527,7.5V13.312C9.527,13.602 9.292,13.837 9.002,13.837C8.712,13.837 8.477,13.602 8.477,13.312V7.5C8.477,7.21 8.712,6.975 9.002,6.975Z"
            ),
            pathFillType = PathFillType.EvenOdd,
            fill = SolidColor(Color.Black),
        )
    }.build()
}

// Stroked chevrons for the expand (down) and fold (up) toggles.
private val ExpandArrowIcon: ImageVector by lazy {
    toggleArrow(
        name = "ExpandArrow",
        pathData = "M4,6L8,10L12,6",
    )
}

private val FoldArrowIcon: ImageVector by lazy {
    toggleArrow(
        name = "FoldArrow",
        pathData = "M4,10L8,6L12,10",
    )
}

private fun toggleArrow(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).apply {
        addPath(
            pathData = addPathNodes(pathData),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 0.933333f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()

private const val TOGGLE_PRESS_MILLIS = 200
private const val TOGGLE_RELEASE_MILLIS = 340
private const val TOGGLE_PRESSED_SCALE = 0.9f
private const val TOGGLE_PRESS_HOLD_FRACTION = 0.8f

/**
 * Scale of a toggle press that started at scale [from], [elapsedMillis] into the press ramp
 * toward the pressed scale. [elapsedMillis] is clamped to the ramp's duration.
 */
public fun searchHistoryTogglePressScale(from: Float, elapsedMillis: Float): Float {
    val t = (elapsedMillis / TOGGLE_PRESS_MILLIS).coerceIn(0f, 1f)
    return ((TOGGLE_PRESSED_SCALE - from) * MoveEase.transform(t) + from)
        .coerceIn(TOGGLE_PRESSED_SCALE, 1f)
}

/**
 * Marker values rather than frame times: NO_PRESS means no press is active, PRESS_PENDING means a
 * ramp was launched but has not yet seen its first frame.
 */
private const val PRESS_PENDING = Long.MIN_VALUE + 1L
private const val NO_PRESS = Long.MIN_VALUE
