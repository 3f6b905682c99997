/*
 * Robolectric tests of the basic components: each test builds a small composition with
 * ComposeHarness.launch and then checks the result. Depending on the test, that result is the text
 * style reported by onTextLayout, the shown texts, or pixels in a captured bitmap. Native graphics
 * mode is set on the class because the shade, icon and divider checks read pixels that were really
 * drawn. Every assertion runs after launch returns, so it relies on the first layout having
 * already filled the maps and variables that the callbacks write.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.close
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import io.github.dortalor.coui.kmp.theme.lightColors
import io.github.dortalor.coui.kmp.theme.defaultTextStyles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoreComponentsTest {

    @Test
    fun textTakesTheThemesColourAndStyleUnlessGivenOthers() {
        // Holds the style each Text lays out with, keyed by its label; getValue below fails the
        // test if a Text never reported a layout.
        val styles = mutableMapOf<String, TextStyle>()
        ComposeHarness.launch {
            // remember keeps a single ThemeController across recompositions, so the scheme under
            // test stays Light.
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Column {
                    Text("plain", onTextLayout = { styles["plain"] = it.layoutInput.style })
                    Text("styled", style = TextStyle(color = Color.Green), onTextLayout = { styles["styled"] = it.layoutInput.style })
                    // Both a color argument and a style color are given; the expected Red shows
                    // that the color argument wins over the style's Green.
                    Text("coloured", color = Color.Red, style = TextStyle(color = Color.Green), onTextLayout = { styles["coloured"] = it.layoutInput.style })
                }
            }
        }
        val plain = styles.getValue("plain")
        // With neither style nor color given, the text takes labelPrimary from the light scheme
        // and its font size from the default bodyM style.
        assertEquals(lightColors().labelPrimary, plain.color)
        assertEquals(defaultTextStyles().bodyM.fontSize, plain.fontSize)
        assertEquals(Color.Green, styles.getValue("styled").color)
        assertEquals(Color.Red, styles.getValue("coloured").color)
    }

    @Test
    fun themeIndicationShadesSelectedAndHeldRowsForItsMode() {
        // The same check runs once for each scheme mode, with a fresh harness each time.
        for (mode in listOf(ColorSchemeMode.Light, ColorSchemeMode.Dark)) {
            // advance(1000) at the end of the chain lets time pass before the bitmap is taken, so
            // the row shading has time to appear.
            val harness = ComposeHarness.launch {
                COUITheme(controller = remember { ThemeController(mode) }) {
                    // A gray base gives the plain row a mid tone, so a state layer that either
                    // darkens or lightens it changes the luminance.
                    Column(Modifier.background(Color.Gray)) {
                        BasicComponent { Text("plain") }
                        BasicComponent(selected = true) { Text("selected") }
                        BasicComponent(holdDownState = true) { Text("held") }
                    }
                }
            }.advance(1000)
            val bitmap = harness.capture()
            // Reads luminance four pixels in from the right edge, on the vertical centre of the
            // row holding that text, which is a spot beside the label rather than on it.
            fun shade(text: String) =
                Color(bitmap.getPixel(bitmap.width - 4, harness.node(text).boundsInRoot.center.y.toInt())).luminance()
            // Light mode darkens a row's state layer, dark mode lightens it.
            for (text in listOf("selected", "held")) {
                // The row must be brighter than the plain one exactly when the mode is Dark. In
                // Light mode this check alone would also pass for equal shades, which the next
                // line rules out.
                assertEquals("$mode $text", mode == ColorSchemeMode.Dark, shade(text) > shade("plain"))
                assertNotEquals("$mode $text", shade(text), shade("plain"))
            }
        }
    }

    @Test
    fun iconDrawsInItsTintOrItsOwnColour() {
        val harness = ComposeHarness.launch {
            Column(Modifier.background(Color.White)) {
                Icon(COUIIcons.Basic.close, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Red)
                Icon(COUIIcons.Basic.close, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.Unspecified)
            }
        }
        val bitmap = harness.capture()
        // Converts 48 dp to pixels with the display density. For example, at density 2 size is 96,
        // so the probes fall at (48, 48) and (48, 144), the centres of the two stacked icons.
        val size = (48 * harness.activity.resources.displayMetrics.density).toInt()
        // The probe relies on the close glyph covering the icon's centre. The first icon shows its
        // red tint there, and the second, with Color.Unspecified, keeps its own black fill.
        assertEquals(Color.Red.toArgb(), bitmap.getPixel(size / 2, size / 2))
        assertEquals(Color.Black.toArgb(), bitmap.getPixel(size / 2, size + size / 2))
    }

    @Test
    fun cardListGroupShowsItsItemsInOrder() {
        val harness = ComposeHarness.launch {
            COUITheme {
                CardListGroup {
                    // Items are mixed with and without a key, and their texts must still come back
                    // in the order they were declared.
                    item("first") { Text("first") }
                    item { Text("second") }
                    item("third") { Text("third") }
                }
            }
        }
        assertEquals(listOf("first", "second", "third"), harness.texts())
    }

    @Test
    fun dividerDrawsALineInItsColour() {
        val harness = ComposeHarness.launch {
            // A white box 40 dp wide gives the divider a known span; pixel (10, 0) lies on its top
            // row.
            Box(Modifier.background(Color.White).width(40.dp)) {
                HorizontalDivider(thickness = 2.dp, color = Color.Blue)
            }
        }
        val bitmap = harness.capture()
        assertEquals(Color.Blue.toArgb(), bitmap.getPixel(10, 0))
    }
}
