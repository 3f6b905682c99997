package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Apart from [RestComponentsTest]: the banner's wall-clock loop would run on into later tests. */
@RunWith(RobolectricTestRunner::class)
class RestBannerTest {

    @Test
    fun bannerAutoScrollsAndLoopsBackToTheFirstPage() {
        val pages = mutableListOf<Int>()
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Banner(
                    pageCount = 2,
                    modifier = Modifier.size(300.dp, 150.dp),
                    type = BannerType.Pager,
                    loopDurationMillis = 100,
                    scrollDurationMillis = 200,
                    onPageChange = { pages += it },
                ) { Text("page $it") }
            }
        }
        // The loop waits with delay(), which runs on the wall clock here, so the test waits in real
        // time as well as running frames.
        for (i in 0 until 150) {
            if (pages.size >= 3) break
            Thread.sleep(20)
            h.idle(2)
        }
        assertEquals(listOf(0, 1, 0), pages.take(3))
    }
}
