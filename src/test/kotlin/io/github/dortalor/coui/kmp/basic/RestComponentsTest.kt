/*
 * Robolectric tests for the remaining basic components, each launched through ComposeHarness and
 * mostly inside a light COUITheme. Most tests act through semantics: they click nodes found by
 * text, content description or test tag. They then check callback counters or state objects held
 * outside composition. Two tests drive the gesture helpers selectPaletteCells and scaleBarDrag
 * inside a bare pointerInput box. Another calls ScaleBarState.move directly in mutable snapshots,
 * and one captures pixels under NATIVE graphics mode.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RestComponentsTest {

    @Test
    fun chipsSelectAndSuggestionChipsCallBack() {
        var suggested = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                // The selection lives inside composition, so the chip's label switches between
                // "off" and "on" and is found by its new text after the click.
                var selected by remember { mutableStateOf(false) }
                Column {
                    Chip(selected = selected, onClick = { selected = !selected }, label = if (selected) "on" else "off")
                    // The suggestion chip has no selection of its own; each click only calls back.
                    SuggestionChip(onClick = { suggested++ }, label = "suggest")
                }
            }
        }
        harness.click("off")
        assertTrue(harness.has("on"))
        harness.click("suggest")
        assertEquals(1, suggested)
    }

    @Test
    fun linkTextCallsBackOnItsLink() {
        var clicked = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                LinkText(buildAnnotatedString { appendLink("terms", onClick = { clicked++ }) })
            }
        }
        // The link gets a semantics node of its own, clickable through its click action.
        harness.click(harness.nodes(merged = false).first { it.config.getOrNull(SemanticsActions.OnClick) != null })
        // One click on the link's node runs the link's own onClick once.
        assertEquals(1, clicked)
    }

    @Test
    fun emptyStateShowsItsTextsAndAction() {
        var acted = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                EmptyState(title = "Nothing here", subtitle = "Add some", actionText = "Add", onActionClick = { acted++ })
            }
        }
        assertTrue(harness.has("Nothing here"))
        assertTrue(harness.has("Add some"))
        // The action is found by its button text and runs onActionClick once per click.
        harness.click("Add")
        assertEquals(1, acted)
    }

    @Test
    fun indexBarReportsTouchedLetterAndFoldsRowsThatDoNotFit() {
        val reported = mutableListOf<String>()
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Row {
                    // Five keys, with D left out of availableKeys and the collect key turned off.
                    AlphabetIndexBar(
                        onKeySelected = { reported += it },
                        modifier = Modifier.testTag("tall"),
                        keys = listOf("A", "B", "C", "D", "E"),
                        availableKeys = setOf("A", "B", "C", "E"),
                        showCollectKey = false,
                    )
                    // 27 keys need 464dp; 232dp leaves 200dp for rows, so letters fold into dots:
                    // A · F · K · P · U · Z #
                    AlphabetIndexBar(
                        onKeySelected = { reported += it },
                        modifier = Modifier.testTag("short").height(232.dp),
                        showCollectKey = false,
                    )
                }
            }
        }
        val density = h.activity.resources.displayMetrics.density
        fun tapRow(tag: String, row: Int) {
            val bounds = h.nodeWithTag(tag).boundsInRoot
            // Rows start 16 dp below the top and are 16 dp tall, and the extra 8 dp aims at a
            // row's middle; row 2 is hit 56 dp down.
            h.tap(Offset(bounds.center.x, bounds.top + (16f + 16f * row + 8f) * density)).advance(100)
        }
        // Row 2 of the tall bar is C.
        tapRow("tall", 2)
        // D has no entries, so touching it reports the nearest key above that has.
        tapRow("tall", 3)
        // On the folded bar the rows read A · F · K · P · U · Z #, so row 2 is F.
        tapRow("short", 2)
        // Row 11, the last of the twelve folded rows, is #.
        tapRow("short", 11)
        // The tall bar gives C twice, because D falls back to C; the short bar then gives F and #.
        assertEquals(listOf("C", "C", "F", "#"), reported)
    }

    @Test
    fun swipeActionItemRevealsItsActionsAndCallsBack() {
        // Created outside composition so the test can read the menu width, offset, open flag and
        // deleting flag directly.
        val state = SwipeActionItemState()
        var clicked = -1
        var deleted = 0
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                SwipeActionItem(
                    actions = listOf(SwipeAction(label = "Pin")),
                    onActionClick = { clicked = it },
                    modifier = Modifier.testTag("item"),
                    state = state,
                    onDelete = { deleted++ },
                    deleteContentDescription = "Delete",
                ) {
                    Box(Modifier.fillMaxWidth().height(60.dp))
                }
            }
        }
        val bounds = h.nodeWithTag("item").boundsInRoot
        // A 240 pixel leftward drag from near the right edge opens the menu.
        h.drag(Offset(bounds.right - 10f, bounds.center.y), Offset(bounds.right - 250f, bounds.center.y)).advance(1000)
        assertTrue(state.menuWidth > 0f)
        // Fully open means the content is shifted by the whole menu width, within a pixel.
        assertEquals(state.menuWidth, state.revealOffset, 1f)
        h.click("Pin")
        // onActionClick receives the action's index in the list, here 0 for "Pin".
        assertEquals(0, clicked)
        // A tap on the shifted content closes the menu.
        h.tap(Offset(bounds.left + 20f, bounds.center.y)).advance(1000)
        assertFalse(state.isOpen)
        // The delete button is found by deleteContentDescription; after the click, onDelete has
        // run once and the state reports a deletion in progress.
        h.click("Delete").advance(1000)
        assertEquals(1, deleted)
        assertTrue(state.isDeleting)
    }

    @Test
    fun paletteCanvasPicksTheTouchedCell() {
        val picked = mutableListOf<Pair<Int, Int>>()
        val h = ComposeHarness.launch {
            // The callback is passed as State, so the gesture loop, started once for
            // pointerInput(Unit), calls whichever lambda is current.
            val onSelect = rememberUpdatedState<(Int, Int) -> Unit> { r, c -> picked += r to c }
            // onSizeChanged keeps the box's pixel size here, and the selection code uses it to map
            // touches onto rows and columns.
            val size = remember { mutableStateOf(IntSize.Zero) }
            Box(
                Modifier
                    .size(200.dp, 100.dp)
                    .testTag("palette")
                    .onSizeChanged { size.value = it }
                    .pointerInput(Unit) {
                        // awaitEachGesture runs the selection once per gesture on a grid of 2 rows
                        // and 4 columns, laid out left to right.
                        awaitEachGesture { selectPaletteCells(rows = 2, totalColumns = 4, isRtl = false, onSelectState = onSelect, sizePx = size) }
                    },
            )
        }
        val bounds = h.nodeWithTag("palette").boundsInRoot
        // Centre of a cell: cell(1, 2) lies at 2.5 / 4 of the 200 dp width and 1.5 / 2 of the 100
        // dp height, so 125 dp across and 75 dp down.
        fun cell(row: Int, column: Int) = Offset(bounds.left + bounds.width * (column + 0.5f) / 4f, bounds.top + bounds.height * (row + 0.5f) / 2f)
        h.tap(cell(1, 2))
        assertEquals(1 to 2, picked.last())
        h.drag(cell(0, 0), cell(1, 3))
        // picked[0] is from the tap; the drag then reports the cell under its start first and the
        // cell under its end last.
        assertEquals(0 to 0, picked[1])
        assertEquals(1 to 3, picked.last())
    }

    @Test
    fun scaleBarDragMovesToTheDraggedIndex() {
        val state = ScaleBarState(0)
        val reported = mutableListOf<Int>()
        val h = ComposeHarness.launch {
            val scope = rememberCoroutineScope()
            Box(
                Modifier
                    .size(300.dp, 40.dp)
                    .testTag("scale")
                    .pointerInput(Unit) { awaitEachGesture { scaleBarDrag(state, scope, sign = 1f) } },
            )
        }
        val density = h.activity.resources.displayMetrics.density
        // count, interval and the callback are set after launch but before any gesture reads them;
        // interval is 60 dp converted to pixels.
        state.count = 5
        state.interval = 60f * density
        state.onIndexChange = { index, _ -> reported += index }
        val bounds = h.nodeWithTag("scale").boundsInRoot
        // 130dp to the left, less the touch slop, is just past two 60dp steps; slow enough not to fling.
        h.drag(Offset(bounds.right - 10f, bounds.center.y), Offset(bounds.right - 10f - 130f * density, bounds.center.y), steps = 60).advance(1000)
        // The drag has ended and settled, so the state no longer reports dragging.
        assertFalse(state.dragging)
        // Each index passed is reported in turn, 1 then 2, with none skipped.
        assertEquals(listOf(1, 2), reported)
        // The scroll ends on two whole intervals, negative because the finger moved left with sign
        // 1.
        assertEquals(-2 * state.interval, state.scroll, 0.5f)
    }

    @Test
    fun scaleBarOverscrollTakesFivePercentOfTheExcessUpToThirtyIntervals() {
        // With interval 10, the 30-interval cap is 300.
        val state = ScaleBarState(0).apply { count = 5; interval = 10f }
        // Snapshots of their own, so no global write waits on a frame after this test.
        // One move 400 past the start gives 5% of it, not the cap.
        Snapshot.withMutableSnapshot { state.move(400f, fromUser = true) }
        // 5 percent of 400 is 20, well under the 300 cap.
        assertEquals(20f, state.overscroll, 0.01f)
        // Moves that keep pushing past the start stop at the cap of 30 intervals.
        Snapshot.withMutableSnapshot { repeat(2000) { state.move(5f, fromUser = true) } }
        // 2000 more moves of 5 push another 10000 past the start, yet the overscroll stops at the
        // 300 cap.
        assertEquals(300f, state.overscroll, 0.01f)
    }

    @Test
    fun badgeShowsItsCountOnTheBoxCorner() {
        var count by mutableStateOf(5)
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                BadgeBox(badge = { Badge(count = count) }) { Box(Modifier.size(40.dp).testTag("box")) }
            }
        }
        val box = h.nodeWithTag("box").boundsInRoot
        val label = h.node("5").boundsInRoot
        // The label's centre lies right of and above the box's centre, which is the top-end corner
        // in a left-to-right layout.
        assertTrue(label.center.x > box.center.x && label.center.y < box.center.y)
        // From 1000 on the count gives way to an ellipsis.
        count = 1000
        h.advance(500)
        // After the change, neither the old count nor the new one appears as text.
        assertFalse(h.has("5") || h.has("1000"))
    }

    @Test
    fun breadcrumbBarNavigatesToTheTappedCrumb() {
        var items by mutableStateOf(listOf(BreadcrumbItem("/r", "Root"), BreadcrumbItem("/r/d", "Docs"), BreadcrumbItem("/r/d/f", "File")))
        var tapped = -1
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                // The handler records the index and trims the list to the crumbs up to and
                // including it.
                BreadcrumbBar(items = items, onItemClick = { tapped = it; items = items.take(it + 1) })
            }
        }
        h.click("Docs").idle(2)
        // "Docs" is index 1, so after recomposition only Root and Docs remain.
        assertEquals(1, tapped)
        assertFalse(h.has("File"))
    }

    @Test
    fun chipGroupKeepsOneSelectionAndTagsShow() {
        lateinit var group: ChipGroupState
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                // With single selection, toggling one chip drops any other chip from
                // selectedIndices.
                group = rememberChipGroupState(singleSelection = true)
                Column {
                    ChipGroup(state = group) {
                        listOf("a", "b", "c").forEachIndexed { i, label ->
                            Chip(selected = group.isSelected(i), onClick = { group.toggle(i) }, label = label)
                        }
                    }
                    TagView("New", Modifier.testTag("tag"))
                }
            }
        }
        h.click("a").click("b")
        // Clicking a and then b leaves only b, index 1, selected.
        assertEquals(setOf(1), group.selectedIndices)
        assertTrue(h.has("New"))
        // The tag is laid out with real width, not just present in semantics.
        assertTrue(h.nodeWithTag("tag").boundsInRoot.width > 0f)
    }

    @Test
    fun completeAndFullPageStatesShowTheirTextsAndActions() {
        val done = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                // animate = false shows the final state at once, so the texts can be checked
                // without advancing time.
                CompleteState(title = "Done", subtitle = "All set", type = CompleteStateType.Success, animate = false)
            }
        }
        assertTrue(done.has("Done") && done.has("All set"))
        var agreed = 0
        var exited = 0
        // A second harness, with its own composition and counters.
        val statement = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                FullPageStatement(
                    title = "Terms",
                    content = AnnotatedString("Read these"),
                    primaryButtonText = "Agree",
                    onPrimaryButtonClick = { agreed++ },
                    secondaryButtonText = "Exit",
                    onSecondaryButtonClick = { exited++ },
                )
            }
        }
        assertTrue(statement.has("Terms") && statement.has("Read these"))
        // click returns the harness, so both buttons are clicked in turn, and each callback runs
        // once.
        statement.click("Agree").click("Exit")
        assertEquals(1, agreed)
        assertEquals(1, exited)
    }

    @Test
    fun responsiveGridFitsColumnsToTheWidth() {
        val h = ComposeHarness.launch {
            Box(Modifier.width(300.dp)) {
                // (300 + 10) / (90 + 10) gives 3 columns of (300 - 2 * 10) / 3 dp.
                ResponsiveGrid(ResponsiveGridSpec.SpecificGap(childMinWidth = 90.dp, horizontalGap = 10.dp)) {
                    repeat(4) { Box(Modifier.height(20.dp).testTag("c$it")) }
                }
            }
        }
        val density = h.activity.resources.displayMetrics.density
        val cells = List(4) { h.nodeWithTag("c$it").boundsInRoot }
        // Each cell is 280 / 3 ≈ 93.3 dp wide, checked in pixels to within one pixel.
        assertEquals(280f / 3f * density, cells[0].width, 1f)
        // The first and third cells share a row, so three cells fit across.
        assertEquals(cells[0].top, cells[2].top, 0.5f)
        // The fourth cell wraps to a new row, under the first.
        assertEquals(cells[0].left, cells[3].left, 0.5f)
        assertTrue(cells[3].top >= cells[0].bottom)
    }

    @Test
    fun expandableGroupExpandsOnTap() {
        var expanded by mutableStateOf(false)
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                LazyColumn {
                    expandableGroup(key = "g", title = "Group", expanded = expanded, onExpandedChange = { expanded = it }) {
                        Box(Modifier.fillMaxWidth().height(40.dp).testTag("inside"))
                    }
                }
            }
        }
        // While collapsed, the content is absent from the unmerged semantics tree.
        assertTrue(h.nodes(merged = false).none { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.TestTag) == "inside" })
        // The header is clicked by its title, and 600 ms lets the expansion finish.
        h.click("Group").advance(600)
        assertTrue(expanded)
        val density = h.activity.resources.displayMetrics.density
        // Once expanded, the content has its full 40 dp height.
        assertEquals(40f * density, h.nodeWithTag("inside").boundsInRoot.height, 1f)
    }

    /**
     * NATIVE graphics mode makes the captures hold real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rollingNumberRollsToItsValue() {
        var value by mutableStateOf(10)
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.background(Color.White)) { RollingNumber(value, color = Color.Black) }
            }
        }
        // Captured at 10, before the change.
        val before = h.capture()
        value = 20
        val after = h.advance(500).capture()
        // The first content description in the tree is the single entry "20", the new value.
        assertEquals("20", h.nodes().firstNotNullOf { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription) }.single())
        // The drawn pixels differ from those captured at 10.
        assertFalse(after.sameAs(before))
    }
}
