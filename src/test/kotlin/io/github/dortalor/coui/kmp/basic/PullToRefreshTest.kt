/*
 * Robolectric test of PullToRefresh over a tall scrolling column. The pull state is created inside
 * composition and kept in a lateinit variable, so the test can read refreshState and pullOffset.
 * onRefresh counts its calls and turns on the refreshing flag. Later the test turns the flag off
 * again, as a caller would when loading ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PullToRefreshTest {

    @Test
    fun pullingPastTheThresholdRefreshesUntilTheCallerIsDone() {
        var refreshing by mutableStateOf(false)
        var refreshes = 0
        // Assigned during composition, so it is only read after launch has run.
        lateinit var state: PullToRefreshState
        val h = ComposeHarness.launch {
            COUITheme {
                state = rememberPullToRefreshState()
                PullToRefresh(
                    isRefreshing = refreshing,
                    onRefresh = { refreshes++; refreshing = true },
                    pullToRefreshState = state,
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                        // Thirty 48 dp rows give 1440 dp of content, so the column scrolls but
                        // starts at its top, where a downward drag becomes a pull.
                        repeat(30) { Text("Item $it", Modifier.height(48.dp)) }
                    }
                }
            }
        }.advance(300)

        // A short pull springs back without refreshing.
        val x = h.view.width / 2f
        // A 40 pixel pull stays under the threshold.
        h.drag(Offset(x, 100f), Offset(x, 140f)).advance(1000)
        assertEquals(RefreshState.Idle, state.refreshState)
        assertEquals(0, refreshes)

        // A drag of 60 percent of the view height, spread over 20 move events, passes the
        // threshold.
        h.drag(Offset(x, 100f), Offset(x, 100f + h.view.height * 0.6f), steps = 20).advance(1000)
        assertEquals(1, refreshes)
        assertEquals(RefreshState.Refreshing, state.refreshState)
        // The refreshing stage shows the entry at index 2 of refreshTexts; index 3, checked below,
        // is the done stage's text.
        assertTrue(h.has(PullToRefreshDefaults.refreshTexts[2]))

        // Ending the refresh is up to the caller: the indicator moves on only when the flag goes
        // back to false.
        refreshing = false
        h.advance(100)
        assertTrue(h.has(PullToRefreshDefaults.refreshTexts[3]))
        // The done stage is held for a moment of wall-clock time before the indicator retracts.
        Thread.sleep(700)
        h.advance(2000)
        assertEquals(RefreshState.Idle, state.refreshState)
        // Once idle, the indicator is fully retracted and no pull offset is left.
        assertEquals(0f, state.pullOffset, 0f)
    }
}
