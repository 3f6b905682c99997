package io.github.dortalor.coui.kmp.basic

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {

    // The zoom bar zooms on every frame while held, so frames only come as the clock advances.
    @Before
    fun pauseFrames() = ComposeHarness.pauseFrames()

    private fun ComposeHarness.clickables(): List<SemanticsNode> =
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null }

    private fun ComposeHarness.stateOf(node: SemanticsNode): String? =
        node.config.getOrNull(SemanticsProperties.StateDescription)

    private fun ComposeHarness.stateNode(): SemanticsNode = nodes(merged = false).first { stateOf(it) != null }

    private fun ComposeHarness.dp(value: Float): Float = value * activity.resources.displayMetrics.density

    private fun Bitmap.drawnPixels(): Int {
        var count = 0
        for (y in 0 until height step 2) for (x in 0 until width step 2) if (getPixel(x, y) ushr 24 != 0) count++
        return count
    }

    @Test
    fun shutterClickCallsBackAndRecordingShows() {
        var clicks = 0
        var recording by mutableStateOf(false)
        val harness = ComposeHarness.launch {
            CameraShutterButton(onClick = { clicks++ }, mode = CameraShutterMode.Video, recording = recording)
        }
        val shutter = harness.clickables().single()
        harness.tap(shutter.boundsInRoot.center).advance(800)
        assertEquals(1, clicks)
        val idle = harness.capture()
        recording = true
        harness.advance(800)
        assertFalse("the recording square should replace the disc", idle.sameAs(harness.capture()))
    }

    @Test
    fun modeBarSwitchesOnTapAndSwipe() {
        val modes = listOf("Photo", "Video", "Night")
        var selected by mutableStateOf(0)
        val reported = mutableListOf<Int>()
        val harness = ComposeHarness.launch {
            CameraModeBar(modes = modes, selectedIndex = selected, onSelectedIndexChange = { reported += it; selected = it })
        }
        val bar = harness.stateNode()
        assertEquals("Photo", harness.stateOf(bar))
        val center = bar.boundsInRoot.center
        // The next label sits about one gap (32dp) plus a label width to the right of the middle.
        harness.tap(center + Offset(harness.dp(66f), 0f)).advance(1000)
        assertEquals(1, selected)
        assertEquals("Video", harness.stateOf(harness.stateNode()))
        harness.drag(center, center - Offset(harness.dp(120f), 0f)).advance(1000)
        assertEquals(2, selected)
        assertTrue(reported.containsAll(listOf(1, 2)))
    }

    @Test
    fun zoomBarAndDialReportValuesInRangeWhenDragged() {
        val barValues = mutableListOf<Float>()
        val dialValues = mutableListOf<Float>()
        var zoom by mutableStateOf(1f)
        var dialZoom by mutableStateOf(2f)
        val harness = ComposeHarness.launch {
            Column {
                CameraZoomBar(zoom = zoom, onZoomChange = { barValues += it; zoom = it }, showValueLabels = false)
                CameraZoomDial(
                    value = dialZoom,
                    onValueChange = { dialValues += it; dialZoom = it },
                    expanded = true,
                    onExpandedChange = {},
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        val bar = harness.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }
        val middle = bar.boundsInRoot.center
        // Holding the joystick right of its middle zooms in for as long as it is held.
        harness.gesture(listOf(middle) + (1..30).map { middle + Offset(harness.dp(60f), 0f) }).advance(500)
        assertTrue("zoom bar reported nothing", barValues.isNotEmpty())
        assertTrue(barValues.all { it in CameraZoomBarDefaults.MinZoom..CameraZoomBarDefaults.MaxZoom })
        assertTrue(zoom > 1f)

        val dial = harness.nodes().last { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }
        val y = dial.boundsInRoot.top + harness.dp(30f)
        val x = dial.boundsInRoot.center.x
        harness.drag(Offset(x, y), Offset(x - harness.dp(120f), y), steps = 20).advance(500)
        assertTrue("zoom dial reported nothing", dialValues.isNotEmpty())
        val stops = CameraZoomDialDefaults.Stops
        assertTrue(dialValues.all { it in stops.first()..stops.last() })
        assertNotEquals(2f, dialZoom)
    }

    @Test
    fun exposureBarAdjustsAndResets() {
        val values = ExposureBarDefaults.values
        val middle = values.size / 2
        var index by mutableStateOf(middle)
        val harness = ComposeHarness.launch {
            ExposureBar(selectedIndex = index, onSelectedIndexChange = { index = it })
        }
        val scale = harness.stateNode()
        assertEquals(values[middle], harness.stateOf(scale))
        val center = scale.boundsInRoot.center
        harness.drag(center, center - Offset(harness.dp(60f), 0f)).advance(1500)
        assertTrue("dragging left should raise the exposure", index > middle)
        assertEquals(values[index], harness.stateOf(harness.stateNode()))
        // The reset button is the only clickable node.
        harness.click(harness.clickables().single()).advance(1000)
        assertEquals(middle, index)
    }

    @Test
    fun scaleBarWithoutSuffixShowsTheBareValue() {
        val labels = listOf("10", "20", "30")
        val harness = ComposeHarness.launch {
            Column {
                ScaleBar(labels, selectedIndex = 1, onSelectedIndexChange = {}, valueSuffix = null)
                ScaleBar(labels, selectedIndex = 1, onSelectedIndexChange = {}, valueSuffix = "")
            }
        }
        val bars = harness.nodes(merged = false).filter { harness.stateOf(it) != null }
        assertEquals(listOf("20", "20"), bars.map { harness.stateOf(it) })
        // Both bars draw the same value.
        val bitmap = harness.capture()
        val (first, second) = bars.map { node ->
            val r = node.boundsInRoot
            IntArray(r.width.toInt() * r.height.toInt()).also {
                bitmap.getPixels(it, 0, r.width.toInt(), r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
            }
        }
        assertTrue(first.contentEquals(second))
    }

    @Test
    fun focusIndicatorShowsAtTapAndLocks() {
        val state = CameraFocusIndicatorState()
        val focused = mutableListOf<Offset>()
        val locks = mutableListOf<Boolean>()
        val harness = ComposeHarness.launch {
            CameraFocusIndicator(
                state = state,
                modifier = Modifier.size(360.dp),
                onFocus = { focused += it },
                onLockedChange = { locks += it },
            )
        }
        val point = Offset(harness.dp(180f), harness.dp(180f))
        harness.tap(point).advance(500)
        assertEquals(listOf(point), focused)
        assertEquals(point, state.focusPosition)
        assertTrue(state.isVisible)
        // A vertical drag on the indicator adjusts the exposure, which shows the lock button.
        harness.drag(point, point - Offset(0f, harness.dp(60f))).advance(300)
        assertTrue(state.isExposureActive)
        val size = harness.dp(360f)
        val lock = state.layout(Size(size, size), Density(harness.activity.resources.displayMetrics.density))!!.lockButton
        harness.tap(lock.center).advance(1000)
        assertTrue(state.isLocked)
        assertEquals(listOf(true), locks)
    }

    @Test
    fun lensBarSelectsTappedLens() {
        var selected by mutableStateOf(1)
        val harness = ComposeHarness.launch {
            CameraLensBar(labels = CameraLensBarDefaults.Labels, selectedIndex = selected, onSelectedIndexChange = { selected = it })
        }
        val bar = harness.stateNode()
        assertEquals("1×", harness.stateOf(bar))
        // Lenses sit one slot (spacing + diameter) apart around the middle.
        val slot = harness.dp(17f + 28f)
        harness.tap(bar.boundsInRoot.center + Offset(slot, 0f)).advance(800)
        assertEquals(2, selected)
        assertEquals("2×", harness.stateOf(harness.stateNode()))
    }

    @Test
    fun topMenuOpensAndSelectsAnOption() {
        val clicked = mutableListOf<String>()
        val selected = mutableListOf<Triple<String, String, Int>>()
        var expanded by mutableStateOf<String?>(null)
        val flash = CameraTopMenuItem(
            key = "flash",
            Icon = ColorPainter(Color.Yellow),
            contentDescription = "Flash",
            options = listOf(
                CameraTopMenuOptionRow(key = "mode", options = listOf("Off", "On", "Auto"), selectedIndex = 0, title = "Flash"),
                CameraTopMenuOptionRow(key = "light", options = listOf("Soft", "Hard"), selectedIndex = 0, title = "Light"),
            ),
        )
        val grid = CameraTopMenuItem(key = "grid", Icon = ColorPainter(Color.Cyan), contentDescription = "Grid")
        var behind = 0
        val harness = ComposeHarness.launch {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectTapGestures { behind++ } }
                    .pointerInput(Unit) { detectDragGestures { _, _ -> behind++ } },
            ) {
                CameraTopMenu(
                    onItemClick = { clicked += it; expanded = it.takeIf { key -> key != expanded } },
                    onOptionSelected = { key, id, index -> selected += Triple(key, id, index) },
                    startItems = listOf(flash, grid),
                    expandedItemKey = expanded,
                )
            }
        }
        assertFalse(harness.has("Auto"))
        harness.click("Flash").advance(1500)
        assertEquals(listOf("flash"), clicked)
        assertTrue("the panel should show the options", harness.has("Auto") && harness.has("Hard"))
        harness.click("Auto").advance(500)
        assertEquals(listOf(Triple("flash", "mode", 2)), selected)
        // A real tap, with the small move a finger makes, selects an option too.
        val hard = harness.node("Hard").boundsInRoot.center
        harness.gesture(listOf(hard, hard + Offset(2f, 1f))).advance(500)
        assertEquals(Triple("flash", "light", 1), selected.last())
        // Neither that tap nor a drag across the panel reaches the handlers under it.
        harness.drag(hard, hard + Offset(harness.dp(60f), 0f)).advance(500)
        assertEquals(0, behind)
        assertEquals(2, selected.size)
        expanded = null
        harness.advance(1500)
        assertFalse(harness.has("Auto"))
    }

    @Test
    fun overlaysDrawTheirState() {
        val harness = ComposeHarness.launch {
            Column {
                CameraCountdown(remainingMillis = 2500)
                CameraRecordTimer(timeMillis = 65_000)
                CameraHint(text = "Hold steady")
            }
        }.advance(600)
        val descriptions = harness.nodes(merged = false)
            .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        assertTrue(descriptions.toString(), "3" in descriptions)
        assertTrue(descriptions.toString(), "01:05" in descriptions)
        assertTrue(harness.texts().toString(), harness.has("Hold steady"))

        var gridVisible by mutableStateOf(true)
        val grid = ComposeHarness.launch {
            CameraGridOverlay(type = CameraGridType.Grid, modifier = Modifier.size(90.dp), visible = gridVisible)
        }.advance(600)
        assertTrue("the grid draws its lines", grid.capture().drawnPixels() > 0)
        gridVisible = false
        grid.advance(800)
        assertEquals(0, grid.capture().drawnPixels())

        var showLevel by mutableStateOf(true)
        val level = ComposeHarness.launch {
            CameraLevelIndicator(
                rollDegrees = 8f,
                pitchDegrees = 0f,
                modifier = Modifier.size(120.dp),
                showLevel = showLevel,
                hapticFeedbackEnabled = false,
            )
        }.advance(100)
        // The indicator shows after a short dwell, timed by delay(), which runs on the real clock.
        Thread.sleep(500)
        level.advance(400)
        assertTrue("a tilted level draws its bars", level.capture().drawnPixels() > 0)
        showLevel = false
        level.advance(100)
        assertEquals(0, level.capture().drawnPixels())
    }
}
