/*
 * Composes COUITheme inside the ComposeHarness, driven by a ThemeController, and records what the
 * theme exposes to its content: scheme, mode, dynamic flag, a text style and the content color.
 * Each test changes `controller.colorSchemeMode` and then calls the probe. The probe idles frames
 * so the change is recomposed before the recorded values are read. The static light and dark
 * schemes, the night qualifier and a Monet seed are each checked against the resolved scheme.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.materialkolor.hct.Hct
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class COUIThemeTest {
    /**
     * Holds the values read during one composition, so the test can inspect them outside
     * composition.
     */
    private class Seen(val colors: Colors, val mode: ColorSchemeMode, val dynamic: Boolean, val bodyM: Any, val content: Color)

    private fun themed(controller: ThemeController): () -> Seen {
        var seen: Seen? = null
        val harness = ComposeHarness.launch {
            COUITheme(controller = controller) {
                seen = Seen(
                    COUITheme.colorScheme, COUITheme.colorSchemeMode, COUITheme.isDynamicColor,
                    COUITheme.textStyles.bodyM, LocalContentColor.current,
                )
            }
        }
        /**
         * Idling first applies any snapshot write the test made, such as a mode change, and
         * recomposes the content. The `!!` throws if the content was never composed.
         */
        return { harness.idle(2); seen!! }
    }

    @Test
    fun schemeFollowsTheModeAndSwitchesWithIt() {
        val controller = ThemeController(ColorSchemeMode.System)
        val seen = themed(controller)
        // Without the night qualifier, System resolves to the static light scheme.
        assertEquals(lightColors(), seen().colors)
        assertEquals(ColorSchemeMode.System, seen().mode)
        assertEquals(defaultTextStyles().bodyM, seen().bodyM)

        controller.colorSchemeMode = ColorSchemeMode.Dark
        assertEquals(darkColors(), seen().colors)
        assertTrue(seen().colors.isDark())
        // LocalContentColor is expected to follow the active scheme's labelPrimary.
        assertEquals(darkColors().labelPrimary, seen().content)

        controller.colorSchemeMode = ColorSchemeMode.MonetLight
        assertFalse(seen().colors.isDark)
        assertTrue(seen().dynamic)
        // A Monet mode marks the theme as dynamic, and its primary differs from the static light
        // primary.
        assertNotEquals(lightColors().primary, seen().colors.primary)
    }

    @Test
    @Config(qualifiers = "night")
    fun systemModesFollowTheNightConfigurationAndLightIgnoresIt() {
        val controller = ThemeController(ColorSchemeMode.System)
        val seen = themed(controller)
        // Under the night qualifier, System resolves to the dark scheme, while an explicit Light
        // mode still gives the light one.
        assertEquals(darkColors(), seen().colors)
        controller.colorSchemeMode = ColorSchemeMode.Light
        assertEquals(lightColors(), seen().colors)
        controller.colorSchemeMode = ColorSchemeMode.MonetSystem
        assertTrue(seen().colors.isDark)
        assertTrue(seen().dynamic)
        assertNotEquals(darkColors().primary, seen().colors.primary)
    }

    @Test
    fun monetModeBuildsTheSchemeFromTheSeed() {
        val seed = Color(0xFFD32F2F)
        val seen = themed(ThemeController(ColorSchemeMode.MonetDark, keyColor = seed))
        val colors = seen().colors
        assertTrue(colors.isDark)
        assertNotEquals(darkColors().primary, colors.primary)
        // A controller in the same mode without a key color yields a different primary. This shows
        // the seed, not only the mode, shapes the scheme.
        assertNotEquals(ThemeController(ColorSchemeMode.MonetDark).colors(systemDark = false).primary, colors.primary)
        // TonalSpot keeps the seed's hue for the primary role.
        assertEquals(Hct.fromInt(seed.toArgb()).hue, Hct.fromInt(colors.primary.toArgb()).hue, 2.0)
        // In this scheme, primaryText is expected to equal primary.
        assertEquals(colors.primary, colors.primaryText)
    }
}
