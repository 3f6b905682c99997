package io.github.dortalor.coui.kmp.squircle

import android.graphics.Region
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SquircleShapeTest {

    private fun Path.region(): Region =
        Region().apply { setPath(asAndroidPath(), Region(-10, -10, 300, 300)) }

    @Test
    fun outlineIsSuperellipseOfSizeAndRadius() {
        // 100×60 px at density 1, radius 20 px, default weight 2.5.
        val outline = SquircleShape(20.dp).createOutline(Size(100f, 60f), LayoutDirection.Ltr, Density(1f))
        val path = (outline as Outline.Generic).path
        assertEquals(Rect(0f, 0f, 100f, 60f), path.getBounds())
        val region = path.region()
        assertTrue(region.contains(50, 30))
        assertTrue(region.contains(99, 30))
        assertFalse(region.contains(1, 1))
        // (94.5, 5.5) is 20.5 px from the top-right corner centre (80, 20) at 45°: past a circular
        // corner of radius 20, but inside the superellipse, which reaches 21.4 px there.
        assertTrue(region.contains(94, 5))
        // The density scales the radius: at density 2 the shape is the same one doubled.
        val doubled = (SquircleShape(20.dp).createOutline(Size(200f, 120f), LayoutDirection.Ltr, Density(2f)) as Outline.Generic).path
        assertTrue(doubled.region().contains(189, 11))
        assertFalse(doubled.region().contains(197, 3))
    }

    @Test
    fun disabledSquircleIsRoundRectAndRadiusIsCapped() {
        val round = Path().apply { addSquircleRect(100f, 60f, 20f, squircleEnabled = false) }.region()
        assertTrue(round.contains(50, 30))
        assertFalse(round.contains(94, 5))
        // A radius past half the short side draws the same outline as half the short side.
        val capped = Path().apply { addSquircleRect(Rect(0f, 0f, 100f, 60f), 500f) }.region()
        val half = Path().apply { addSquircleRect(Rect(0f, 0f, 100f, 60f), 30f) }.region()
        assertEquals(half, capped)
        // An empty size adds nothing.
        assertTrue(Path().apply { addSquircleRect(0f, 60f, 20f) }.isEmpty)
    }

    @Test
    fun fullyRoundedLowWeightIsSoftCapsule() {
        // Weight 1 on a fully rounded 100×40 shape takes the soft-capsule contour, not the
        // superellipse corners; the shader brush makes the same choice.
        val capsule = Path().apply { addSquircleRect(100f, 40f, 20f, weight = 1f) }.region()
        val superellipse = Path().apply { addSquircleRect(100f, 40f, 20f, weight = 2.5f) }.region()
        assertTrue(capsule.contains(50, 20))
        assertFalse(capsule.contains(1, 1))
        assertFalse(capsule == superellipse)
        val brush = SquircleShaderBrush(Color.Black, floatArrayOf(20f, 20f, 20f, 20f), 1f)
        assertEquals(1f, brush.capsuleMix(Size(100f, 40f)))
        assertEquals(-1f, brush.capsuleMix(Size(100f, 60f)))
    }
}
