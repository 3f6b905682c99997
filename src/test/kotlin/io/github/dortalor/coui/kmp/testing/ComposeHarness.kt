package io.github.dortalor.coui.kmp.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Drives Compose content in a Robolectric activity without the Compose test library (which the
 * registry does not serve): frames are run by advancing the paused main looper, nodes are read
 * from the semantics tree, and clicks, text input and gestures go through semantics actions and
 * real touch events.
 */
class ComposeHarness(val activity: Activity) {

    /** Runs [frames] frames of 16 ms each, each with a layout pass. */
    fun idle(frames: Int = 1): ComposeHarness {
        repeat(frames) {
            // State written by the test itself reaches the composition on the next apply.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Robolectric draws nothing, so a change that leaves the view's size alone would not be
            // measured and laid out (a lazy list would not compose its items) without this.
            findRoot(activity.window.decorView)?.measureAndLayoutForTest()
        }
        return this
    }

    /** Runs frames until [ms] milliseconds have passed, letting animations settle. */
    fun advance(ms: Long = 2000): ComposeHarness = idle((ms / 16).toInt().coerceAtLeast(1))

    val root: ViewRootForTest
        get() = findRoot(activity.window.decorView) ?: error("no Compose view in the activity")

    val view: View get() = root.view

    fun nodes(merged: Boolean = true): List<SemanticsNode> =
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = merged)

    /** Every text that the semantics tree shows, in tree order. */
    fun texts(): List<String> = nodes(merged = false).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun has(text: String): Boolean = texts().any { it == text }

    /** The first node, merged with its clickable parent, whose text or description is [text]. */
    fun node(text: String, substring: Boolean = false): SemanticsNode =
        findNode(text, substring) ?: error("no node '$text' in ${texts()}")

    fun findNode(text: String, substring: Boolean = false): SemanticsNode? {
        fun matches(s: String) = if (substring) s.contains(text) else s == text
        return nodes(merged = true).firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { matches(it.text) } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any(::matches) ||
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { matches(it.text) } == true
        }
    }

    fun nodeWithTag(tag: String): SemanticsNode =
        nodes(merged = false).firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
            ?: error("no node tagged '$tag'")

    /** Clicks the node through its click action, or by a tap at its centre when it has none. */
    fun click(node: SemanticsNode): ComposeHarness {
        val action = node.config.getOrNull(SemanticsActions.OnClick)?.action
        if (action != null) action() else tap(node.boundsInRoot.center)
        return idle(2)
    }

    fun click(text: String, substring: Boolean = false): ComposeHarness = click(node(text, substring))

    fun setText(node: SemanticsNode, value: String): ComposeHarness {
        val action = node.config.getOrNull(SemanticsActions.SetText)?.action
            ?: error("node has no SetText action")
        action(AnnotatedString(value))
        return idle(2)
    }

    fun editable(): SemanticsNode = nodes(merged = false)
        .firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
        ?: error("no editable node")

    fun tap(at: Offset): ComposeHarness = gesture(listOf(at))

    fun drag(from: Offset, to: Offset, steps: Int = 10): ComposeHarness =
        gesture((0..steps).map { from + (to - from) * (it.toFloat() / steps) })

    /** Sends one finger's touch events along [points], a frame between each. */
    fun gesture(points: List<Offset>): ComposeHarness {
        val location = IntArray(2).also(view::getLocationInWindow)
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, p ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                else -> MotionEvent.ACTION_MOVE
            }
            send(down, action, p, location)
        }
        send(down, MotionEvent.ACTION_UP, points.last(), location)
        return idle(2)
    }

    private fun send(down: Long, action: Int, p: Offset, location: IntArray) {
        val event = MotionEvent.obtain(
            down, SystemClock.uptimeMillis(), action,
            p.x + location[0], p.y + location[1], 0,
        )
        activity.window.decorView.dispatchTouchEvent(event)
        event.recycle()
        idle()
    }

    fun pressBack(): ComposeHarness {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        return idle(2)
    }

    /** Draws the Compose view into a bitmap; pixels are real under GraphicsMode NATIVE. */
    fun capture(): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Like [capture], but through PixelCopy, which Robolectric renders with the hardware pipeline
     * under GraphicsMode NATIVE, so RuntimeShader brushes (refused by a software canvas) draw too.
     */
    fun captureHardware(): Bitmap {
        val decor = activity.window.decorView
        val full = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, full, {}, Handler(Looper.getMainLooper()))
        idle()
        val location = IntArray(2).also(view::getLocationInWindow)
        return Bitmap.createBitmap(full, location[0], location[1], view.width, view.height)
    }

    companion object {
        /**
         * Frames come only as the clock advances, 16 ms apart, so that an endless animation (a
         * spinner) can't keep the looper busy at one instant. Call it before launch() in a test
         * that shows one; a frame still pending when such a test ends is lost for the next test
         * of the class.
         */
        fun pauseFrames() {
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        }

        /** Starts a plain ComponentActivity showing [content]. */
        fun launch(content: @Composable () -> Unit): ComposeHarness {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent(content = content)
            return ComposeHarness(activity).idle(3)
        }

        /** Starts [activity] through its whole start-up, as the launcher would. */
        fun <A : Activity> start(activity: Class<A>): ComposeHarness {
            return ComposeHarness(Robolectric.buildActivity(activity).setup().get()).idle(3)
        }

        private fun findRoot(view: View): ViewRootForTest? {
            if (view is ViewRootForTest) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
            }
            return null
        }
    }
}
