/*
 * Scrolls a column of 40 rows under a TopAppBar that has small and large titles, with the bar's
 * COUIScrollBehavior joined to the column through nestedScroll. One long upward drag must leave
 * the behavior fully collapsed and the large title gone or shrunk. It must also push the first row
 * above the small bar's bottom edge.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopAppBarTest {

    @Test
    fun largeTitleCollapsesAsTheContentScrolls() {
        lateinit var behavior: ScrollBehavior
        val h = ComposeHarness.launch {
            COUITheme {
                val scrollBehavior = COUIScrollBehavior()
                // The behavior is copied out of the composition so the test can read its collapsed
                // fraction after the drag.
                behavior = scrollBehavior
                Scaffold(
                    topBar = { TopAppBar(title = "Small", largeTitle = "Large", scrollBehavior = scrollBehavior) },
                ) { padding ->
                    Column(
                        Modifier.fillMaxSize().padding(padding)
                            .nestedScroll(scrollBehavior.nestedScrollConnection)
                            .verticalScroll(rememberScrollState())
                    ) {
                        repeat(40) { Text("Row $it", Modifier.height(56.dp)) }
                    }
                }
            }
        }.advance(300)
        val expandedBar = h.node("Large").boundsInRoot.bottom
        assertEquals(0f, behavior.state.collapsedFraction, 0f)

        val x = h.view.width / 2f
        // The drag runs from 80% to 20% of the view's height in 20 steps, moving the content up by
        // 60% of the height.
        h.drag(Offset(x, h.view.height * 0.8f), Offset(x, h.view.height * 0.2f), steps = 20).advance(1000)

        // The bar gave up its whole large-title height before the content scrolled on.
        assertEquals(1f, behavior.state.collapsedFraction, 0f)
        // The check passes if the Large node is missing, has zero height, or ends above where it
        // sat while expanded.
        assertTrue(h.findNode("Large")?.boundsInRoot?.let { it.height == 0f || it.bottom < expandedBar } ?: true)
        assertTrue(h.node("Row 0").boundsInRoot.top < h.node("Small").boundsInRoot.bottom)
    }
}
