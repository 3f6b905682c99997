/*
 * Checks the palette lookups of COUIThemeColors and the role colors COUIThemeColor.fromColor
 * derives from one seed. The tests reach the object's Kotlin properties through reflection,
 * calling the compiled `get<Name>` getters with the object instance as receiver, and compare the
 * results with what the lookup functions return.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class COUIThemeColorsTest {
    @Test
    fun overlayReturnsThePaletteNamedByIdentityAndSet() {
        val all = mutableSetOf<Any>()
        for (identity in COUIThemeIdentity.entries) for (set in COUIThemeOverlaySet.entries) {
            val named = COUIThemeColors::class.java.getMethod("get${identity.name}${set.name}").invoke(COUIThemeColors)
            // assertSame compares references, so overlay() must return the very palette instance
            // the named property holds, not an equal copy.
            assertSame("$identity $set", named, COUIThemeColors.overlay(identity, set))
            all += named
        }
        // The set uses equality, so 36 holds only if there are 36 identity and set pairs and no
        // two of their palettes are equal.
        assertEquals(36, all.size)
    }

    @Test
    fun singlesListTheTenSingleThemesInOrder() {
        val names = listOf("First", "Second", "Third", "Fourth", "Fifth", "Sixth", "Seventh", "Eighth", "Ninth", "Tenth")
        assertEquals(names.map { COUIThemeColors::class.java.getMethod("getSingle$it").invoke(COUIThemeColors) }, COUIThemeColors.Singles)
    }

    @Test
    fun fromColorGivesOpaqueRolesAndModeAlphas() {
        // The seed's alpha byte is 0x80. The expected primary 0xFF0080FF shows that fromColor
        // drops that alpha and keeps only the RGB. Each role then gets its own alpha, checked here
        // as byte fractions: 38/255 ≈ 0.149, 77/255 ≈ 0.302 and 102/255 = 0.4, within 1e-3.
        val theme = COUIThemeColor.fromColor(Color(0x800080FF))
        assertEquals(Color(0xFF0080FF), theme.tokens(dark = false).primary)
        assertEquals(38 / 255f, theme.light.secondary.alpha, 1e-3f)
        assertEquals(77 / 255f, theme.tokens(dark = true).containerThemeHalftone.alpha, 1e-3f)
        assertEquals(Color(0xFF0080FF).copy(alpha = 102 / 255f), theme.dark.focusOutline)
    }
}
