/*
 * Pulls a spring-chained LazyColumn down from its top and checks that the chain's translations
 * push the rows down instead of scrolling them. It then checks that the two tracked rows return to
 * rest. A snapshotFlow collector keeps the largest translation of rows 0 and 2 seen during the
 * drag, since the peaks would be lost once the rows spring back.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.max

@RunWith(RobolectricTestRunner::class)
class SpringChainTest {

    @Test
    fun pullingPastTheTopStretchesRowsThenTheySpringBack() {
        val listState = LazyListState()
        lateinit var chain: SpringChainState
        var maxFirst = 0f
        var maxThird = 0f
        val h = ComposeHarness.launch {
            chain = rememberSpringChainState(listState)
            LazyColumn(Modifier.size(200.dp, 300.dp).springChain(chain), state = listState) {
                // 20 rows of 50 dp, each registered with the chain by its index.
                items(20) { row -> Box(Modifier.fillMaxWidth().height(50.dp).springChainItem(chain, row)) }
            }
            LaunchedEffect(Unit) {
                snapshotFlow { chain.translationOf(0) to chain.translationOf(2) }.collect { (first, third) ->
                    maxFirst = max(maxFirst, first)
                    maxThird = max(maxThird, third)
                }
            }
        }
        // A 200 px downward drag that starts on the first row.
        h.drag(Offset(100f, 40f), Offset(100f, 240f), steps = 20)
        // The list cannot scroll up, so the pull moves the rows down instead.
        assertEquals(0, listState.firstVisibleItemIndex)
        assertTrue("first row $maxFirst", maxFirst > 1f)
        assertTrue("third row $maxThird", maxThird > 0f)
        // 3000 ms is left for the springs to settle to within half a pixel of rest.
        h.advance(3000)
        assertEquals(0f, chain.translationOf(0), 0.5f)
        assertEquals(0f, chain.translationOf(2), 0.5f)
    }
}
