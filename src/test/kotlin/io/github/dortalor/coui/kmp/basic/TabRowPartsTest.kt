/*
 * Tests three tab-row pieces against one fixed UnderlineTabGeometry, without drawing any tabs. The
 * first is the pointer handler that brings an over-scrolled TabStripScroller back on a tap. The
 * second is the indicator animation run in a LaunchedEffect keyed on the selection. The third is
 * the observer that turns a pager position into strip scroll and a settled colour index. Each test
 * owns the state objects a piece writes, and it reads them after advancing the clock.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabRowPartsTest {

    // Four 150 px tabs 200 px apart in a 300 px viewport: content 750 px, scroll range 450 px.
    private val geometry = UnderlineTabGeometry(
        padding = 0,
        slotLefts = listOf(0, 200, 400, 600),
        slotWidths = listOf(150, 150, 150, 150),
        tabs = List(4) { TabSlot(contentStart = it * 200, iconWidth = 0, textWidth = 150) },
        indicatorLefts = listOf(10, 210, 410, 610),
        indicatorRights = listOf(140, 340, 540, 740),
        viewportWidth = 300,
    )

    @Test
    fun tapOnOverScrolledStripSpringsBackAndHitsTheTappedTab() {
        // The strip starts 60 px before its start, within the 200 px over-scroll allowance, so the
        // tap arrives while it is over-scrolled.
        val strip = TabStripScroller().apply {
            range = geometry.scrollRange.toFloat()
            canScroll = true
            maxOverScroll = 200
            value = -60f
        }
        val h = ComposeHarness.launch {
            val scope = rememberCoroutineScope()
            Box(Modifier.fillMaxSize().pointerInput(Unit, scope.tabRowPointerInputHandler(strip)))
        }
        // Advancing 1500 ms after the tap gives the spring-back time to settle at exactly 0.
        h.tap(Offset(250f, 40f)).advance(1500)
        assertEquals(0f, strip.value)
        assertTrue(!strip.dragging)
        // The tap at 250 px lands on the second tab's slot (200..350) of the resting strip.
        assertEquals(1, geometry.itemAt((250f + strip.value).toInt()))
        // Positions left of the first slot or right of the last one resolve to the end tabs, not
        // to no tab.
        assertEquals(0, geometry.itemAt(-5))
        assertEquals(3, geometry.itemAt(900))
    }

    @Test
    fun indicatorSlidesFromTheOldTabToTheSelectedTabAndStripFollows() {
        val selected = mutableIntStateOf(0)
        val progress = Animatable(0f)
        val strip = TabStripScroller().apply { range = geometry.scrollRange.toFloat() }
        val current = mutableStateOf(geometry)
        val targetIndex = mutableIntStateOf(0)
        val previousIndex = mutableIntStateOf(-1)
        val fromLeft = mutableFloatStateOf(0f)
        val fromRight = mutableFloatStateOf(0f)
        ComposeHarness.pauseFrames()
        val h = ComposeHarness.launch {
            val scope = rememberCoroutineScope()
            // Keying the effect on selected.intValue restarts the animation block whenever the
            // selection changes.
            LaunchedEffect(
                selected.intValue,
                block = tabRowIndicatorAnimation(
                    selected.intValue, progress, strip, scope, current, targetIndex,
                    mutableStateOf(false), previousIndex, fromLeft, fromRight
                )
            )
        }
        // Right after launch, the initial selection has already left progress at 1, so no slide is
        // under way.
        assertEquals(1f, progress.value)
        // Tracks the indicator's left edge. With fromLeft 10, target tab 2 and progress 1 it gives
        // lerp(10, 410, 1) = 410, and at progress 0.5 it would give 210.
        fun indicatorLeft() = lerp(fromLeft.floatValue, geometry.indicatorLeft(targetIndex.intValue), progress.value)
        selected.intValue = 2
        h.advance(1000)
        assertEquals(2, targetIndex.intValue)
        assertEquals(-1, previousIndex.intValue)
        // fromLeft holds 10, the indicator left of tab 0 where the slide began, and the 1000 ms
        // advance has carried progress to its end.
        assertEquals(410f, indicatorLeft())
        assertEquals(10f, fromLeft.floatValue)
        assertEquals(geometry.scrollTargetFor(2f), strip.value)
    }

    @Test
    fun pagerPositionScrollsStripAndColoursSettledPage() {
        val pagerPosition = mutableFloatStateOf(0f)
        val strip = TabStripScroller().apply { range = geometry.scrollRange.toFloat() }
        val colorIndex = mutableIntStateOf(-1)
        val h = ComposeHarness.launch {
            LaunchedEffect(
                Unit,
                block = tabRowPagerPositionObserver(pagerPosition, strip, mutableStateOf(geometry), colorIndex)
            )
        }
        // The colour index starts at the pager's initial page 0.
        assertEquals(0, colorIndex.intValue)
        pagerPosition.floatValue = 1.5f
        h.advance(500)
        // A half-way position of 1.5 moves the strip to 200 but leaves the colour on the last
        // settled page.
        assertEquals(0, colorIndex.intValue)
        assertEquals(200f, strip.value)
        pagerPosition.floatValue = 2f
        h.advance(500)
        assertEquals(2, colorIndex.intValue)
        // At page 2 the strip reads 325, which puts tab 2's centre, 400 + 75 = 475, at the 150 px
        // middle of the 300 px viewport.
        assertEquals(325f, strip.value)
    }
}
