/*
 * Checks that VerticalScrollBar, fed by rememberScrollBarAdapter, turns a drag on its thumb into
 * scrolling. It covers a ScrollState, a LazyListState and a LazyGridState, and checks that the bar
 * follows a new state once the adapter is rebuilt. Each test lays out a 200 x 400 dp box with the
 * content filling it and the bar pinned to its right edge at full height, then calls dragBar to
 * pull 200 dp down the bar's strip. The state is caught in a lateinit var during composition so
 * that the scroll position can be read after the gesture.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrollBarTest {

    /** Drags down the right-edge strip of a 200 x 400 box, where the scroll bar sits. */
    private fun dragBar(h: ComposeHarness) {
        // Density converts the dp layout into the pixel coordinates the drag uses.
        val d = h.activity.resources.displayMetrics.density
        // x = 195 dp is 5 dp inside the right edge, on the bar, and y = 20 dp lands on a thumb
        // that sits at the top of the track before any scrolling. The drag moves 200 dp in 20
        // steps, with idle frames on both sides.
        h.idle(5).drag(Offset(195f * d, 20f * d), Offset(195f * d, 220f * d), steps = 20).idle(5)
    }

    @Test
    fun draggingTheBarScrollsAScrollState() {
        lateinit var state: ScrollState
        val h = ComposeHarness.launch {
            COUITheme {
                state = rememberScrollState()
                Box(Modifier.size(200.dp, 400.dp)) {
                    // 2000 dp of content in a 400 dp viewport gives a maximum scroll of 1600 dp.
                    Column(Modifier.fillMaxSize().verticalScroll(state)) { Spacer(Modifier.height(2000.dp)) }
                    VerticalScrollBar(rememberScrollBarAdapter(state), Modifier.align(Alignment.TopEnd).fillMaxHeight())
                }
            }
        }
        dragBar(h)
        // Thumb 80 of a 400 track over 1600 of scroll: 200 dragged is about 1000 scrolled.
        val d = h.activity.resources.displayMetrics.density
        // state.value is in pixels, so the 600 dp floor is scaled by density; the upper bound
        // checks that the drag kept the value within maxValue.
        assertTrue("scrolled ${state.value}", state.value > 600 * d && state.value <= state.maxValue)
    }

    @Test
    fun draggingTheBarScrollsALazyList() {
        lateinit var state: LazyListState
        val h = ComposeHarness.launch {
            COUITheme {
                state = rememberLazyListState()
                Box(Modifier.size(200.dp, 400.dp)) {
                    LazyColumn(Modifier.fillMaxSize(), state = state) {
                        // 100 items of 40 dp make 4000 dp of content, with ten items to each 400
                        // dp screen.
                        items(100) { Spacer(Modifier.height(40.dp)) }
                    }
                    VerticalScrollBar(rememberScrollBarAdapter(state), Modifier.align(Alignment.TopEnd).fillMaxHeight())
                }
            }
        }
        dragBar(h)
        // Index above 20 means more than 800 dp scrolled, well beyond a nudge from a stray touch.
        assertTrue("first item ${state.firstVisibleItemIndex}", state.firstVisibleItemIndex > 20)
    }

    @Test
    fun draggingTheBarScrollsALazyGrid() {
        lateinit var state: LazyGridState
        val h = ComposeHarness.launch {
            COUITheme {
                state = rememberLazyGridState()
                Box(Modifier.size(200.dp, 400.dp)) {
                    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize(), state = state) {
                        // 300 cells in 3 columns give 100 rows of 40 dp, 4000 dp in all.
                        items(300) { Spacer(Modifier.height(40.dp)) }
                    }
                    VerticalScrollBar(rememberScrollBarAdapter(state), Modifier.align(Alignment.TopEnd).fillMaxHeight())
                }
            }
        }
        dragBar(h)
        // 100 rows of three: the thumb dragged over half the track passes row 20 (item 60).
        assertTrue("first item ${state.firstVisibleItemIndex}", state.firstVisibleItemIndex > 60)
    }

    @Test
    fun barDragsTheNewScrollStateAfterItsAdapterChanges() {
        // The composition reads this flag, so setting it recomposes both the column and the
        // adapter with the other ScrollState.
        var second by mutableStateOf(false)
        lateinit var state: ScrollState
        val h = ComposeHarness.launch {
            COUITheme {
                val first = rememberScrollState()
                state = rememberScrollState()
                Box(Modifier.size(200.dp, 400.dp)) {
                    Column(Modifier.fillMaxSize().verticalScroll(if (second) state else first)) { Spacer(Modifier.height(2000.dp)) }
                    // The adapter is built from the same state the column scrolls, so the bar and
                    // the content stay paired after the switch.
                    VerticalScrollBar(rememberScrollBarAdapter(if (second) state else first), Modifier.align(Alignment.TopEnd).fillMaxHeight())
                }
            }
        }.idle(5)
        second = true
        dragBar(h)
        // A bar still bound to the first state would leave this value at 0, so any scroll proves
        // the bar moved to the new one.
        assertTrue("scrolled ${state.value}", state.value > 0)
    }
}
