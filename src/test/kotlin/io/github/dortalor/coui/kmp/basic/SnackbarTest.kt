/*
 * Tests SnackbarHost and NotificationSnackbar. showSnackbar is a suspending call launched on the
 * composition's scope, and it returns a SnackbarResult when the message ends; the first test
 * collects these results to tell an action from a timeout. Timed dismissal waits with delay, so
 * the hook before each test makes delay follow the looper clock that advance moves. The swipe
 * tests drag a quarter and then 70% of the window width to check the half-width threshold. The
 * last test checks that a tap drifting a pixel or two still fires the action.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalAccessibilityManager
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnackbarTest {

    /** The auto-dismiss waits with delay(), which must follow the looper's clock like the frames. */
    @Before
    fun delaysOnTheLooperClock() {
        System.setProperty("kotlinx.coroutines.main.delay", "true")
    }

    @Test
    fun hostShowsAMessageRunsItsActionAndDismissesAfterItsDuration() {
        // The state lives outside the composition so the test can call showSnackbar on it
        // directly.
        val state = SnackbarHostState()
        lateinit var scope: CoroutineScope
        val harness = ComposeHarness.launch {
            // Caught so that showSnackbar can be launched on a scope bound to the composition.
            scope = rememberCoroutineScope()
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                SnackbarHost(state, Modifier.fillMaxSize())
            }
        }
        val results = mutableListOf<SnackbarResult>()
        // showSnackbar suspends until the message ends, so results gets its entry only then.
        scope.launch { results += state.showSnackbar("Saved", actionLabel = "Undo", duration = SnackbarDuration.Short) }
        harness.advance(300)
        assertTrue(harness.has("Saved"))

        harness.click("Undo").advance(100)
        // Tapping Undo yields exactly one result, ActionPerformed, and the message is gone within
        // 100.
        assertEquals(listOf(SnackbarResult.ActionPerformed), results)
        assertFalse(harness.has("Saved"))

        // With Custom(1500), the message still shows at 1000, and after another 1500 (2500 in
        // total) it has gone with a Dismissed result.
        scope.launch { results += state.showSnackbar("Copied", duration = SnackbarDuration.Custom(1500)) }
        harness.advance(1000)
        assertTrue(harness.has("Copied"))
        harness.advance(1500)
        assertFalse(harness.has("Copied"))
        assertEquals(SnackbarResult.Dismissed, results.last())
    }

    @Test
    fun hostWithoutAnAccessibilityManagerStillDismissesAfterTheDuration() {
        val state = SnackbarHostState()
        lateinit var scope: CoroutineScope
        val harness = ComposeHarness.launch {
            scope = rememberCoroutineScope()
            // With no accessibility manager provided, the host has to time the 1500 duration
            // without it.
            CompositionLocalProvider(LocalAccessibilityManager provides null) {
                COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                    SnackbarHost(state, Modifier.fillMaxSize())
                }
            }
        }
        scope.launch { state.showSnackbar("Copied", duration = SnackbarDuration.Custom(1500)) }
        harness.advance(1000)
        assertTrue(harness.has("Copied"))
        harness.advance(1500)
        assertFalse(harness.has("Copied"))
    }

    @Test
    fun notificationSnackbarSwipesAwayOnlyPastHalfTheWindow() {
        var dismissed = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.fillMaxSize()) {
                    NotificationSnackbar(
                        title = "Downloaded",
                        actionLabel = "",
                        onActionClick = {},
                        onDismiss = { dismissed++ },
                    )
                }
            }
        }
        // The window width in pixels; the two drags below move a quarter and then 70% of it to the
        // left.
        val width = harness.view.width.toFloat()
        val start = harness.node("Downloaded").boundsInRoot.center

        // A quarter-width swipe is short of half, so the snackbar stays and no dismissal is
        // counted.
        harness.drag(start, start + Offset(-width / 4f, 0f)).advance(1000)
        assertEquals(0, dismissed)
        assertTrue(harness.has("Downloaded"))

        // Seventy percent passes half the width, so onDismiss runs exactly once.
        harness.drag(start, start + Offset(-width * 0.7f, 0f)).advance(1000)
        assertEquals(1, dismissed)
    }

    @Test
    fun notificationSnackbarActionTakesATapThatMovesSlightly() {
        var clicks = 0
        var dismissed = 0
        val harness = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Box(Modifier.fillMaxSize()) {
                    NotificationSnackbar(
                        title = "Downloaded",
                        actionLabel = "Open",
                        onActionClick = { clicks++ },
                        onDismiss = { dismissed++ },
                    )
                }
            }
        }
        val action = harness.node("Open").boundsInRoot.center

        // Three points: down at the action's centre, a 1-pixel diagonal move, then 2 pixels right
        // of the start. The small drift must still count as a tap.
        harness.gesture(listOf(action, action + Offset(1f, 1f), action + Offset(2f, 0f))).advance(500)
        assertEquals(1, clicks)
        // The slight move must not be read as a swipe, so no dismissal is counted.
        assertEquals(0, dismissed)
    }
}
