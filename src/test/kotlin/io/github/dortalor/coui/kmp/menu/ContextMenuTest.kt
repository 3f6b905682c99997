/*
 * Checks that an OverlayContextMenu opens only on a long press, never on a short tap, and that
 * picking its single entry runs the entry's callback and closes the menu. The whole test runs
 * under Robolectric. The onExpandedChange callback fills a list, so the test can check both the
 * order and the number of open and close reports. The private longPress helper builds raw
 * MotionEvents and sends them through the activity's decor view, so the press takes the same
 * dispatch path as a real touch.
 */
package io.github.dortalor.coui.kmp.menu

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.Scaffold
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextMenuTest {

    /**
     * Turns a root-relative offset into window coordinates by adding the compose view's position
     * in the window, because events sent to decorView are read in window space. Returns the same
     * harness so calls can be chained.
     */
    private fun ComposeHarness.longPress(at: Offset): ComposeHarness {
        val location = IntArray(2).also(view::getLocationInWindow)
        // DOWN and UP share one downTime, so the view treats them as a single gesture rather than
        // two separate touches.
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int) {
            val event = MotionEvent.obtain(
                downTime, SystemClock.uptimeMillis(), action, at.x + location[0], at.y + location[1], 0,
            )
            activity.window.decorView.dispatchTouchEvent(event)
            // Each event goes back to the MotionEvent pool once it has been dispatched; idle()
            // then runs the work that the event queued on the main looper.
            event.recycle()
            idle()
        }
        send(MotionEvent.ACTION_DOWN)
        // Holds the finger down for 20 × 40 ms = 800 ms of wall-clock time. The harness is idled
        // after every sleep, so timers that are due get to fire while the finger is still down.
        repeat(20) {
            Thread.sleep(40)
            idle()
        }
        send(MotionEvent.ACTION_UP)
        return this
    }

    @Test
    fun longPressOpensTheMenuAndAnEntryCallsBack() {
        var deleted = 0
        val expandedChanges = mutableListOf<Boolean>()
        val entries = listOf(DropdownEntry(listOf(DropdownItem("Delete", onClick = { deleted++ }))))
        val h = ComposeHarness.launch {
            COUITheme {
                Scaffold {
                    OverlayContextMenu(
                        entries = entries,
                        modifier = Modifier.padding(top = 80.dp, start = 40.dp),
                        onExpandedChange = { expandedChanges += it },
                    ) {
                        Box(Modifier.size(120.dp, 60.dp)) { Text("Message") }
                    }
                }
            }
        }
        // A short tap does not open the menu.
        val at = h.node("Message").boundsInRoot.center
        h.tap(at).advance(500)
        assertFalse(h.has("Delete"))

        // Holding past the long-press timeout does. The timeout runs on a real-time delay, so the
        // finger is held down in real time as well.
        h.longPress(at).advance(1000)
        assertTrue(h.has("Delete"))
        // Exactly one report so far: the tap before the long press produced none, and the long
        // press produced a single true.
        assertEquals(listOf(true), expandedChanges)

        // Clicking the entry must both run its onClick and make the menu report that it has
        // closed.
        h.click("Delete").advance(1000)
        assertEquals(1, deleted)
        assertEquals(listOf(true, false), expandedChanges)
        assertFalse(h.has("Delete"))
    }
}
