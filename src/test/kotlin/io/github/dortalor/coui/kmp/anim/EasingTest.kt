package io.github.dortalor.coui.kmp.anim

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EasingTest {
    @Test
    fun acceleratingAndDeceleratingCurvesMirrorEachOther() {
        assertEquals(0.25f, AccelerateEasing().transform(0.5f), 1e-6f)
        assertEquals(0.125f, AccelerateEasing(1.5f).transform(0.5f), 1e-6f)
        assertEquals(0.875f, DecelerateEasing(1.5f).transform(0.5f), 1e-6f)
    }

    @Test
    fun springEasingEndsAtOneInEveryDampingRegime() {
        for (bounce in listOf(0.3f, 0f, -0.5f, 2f)) {
            val easing = COUISpringEasing(response = 0.4f, bounce = bounce)
            assertEquals(0f, easing.transform(-1f), 1e-6f)
            assertEquals(1f, easing.transform(1f), 1e-4f)
        }
        assertTrue(COUISpringEasing(0.4f, 0.5f).transform(0.3f) > 1f)
    }
}
