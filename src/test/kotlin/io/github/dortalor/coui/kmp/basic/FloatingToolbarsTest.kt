/*
 * Taps one labelled item in each floating toolbar variant and checks that only that item's action
 * ran. Both toolbars are built with materialEffect off. The clock is advanced after launch, before
 * the tap, and again after it so the click is handled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatingToolbarsTest {

    /**
     * A plain filled 24 dp square, used only as the icon argument for the edit toolbar items.
     */
    private val square = ImageVector.Builder("square", 24.dp, 24.dp, 24f, 24f)
        .path(fill = SolidColor(Color.Black)) { moveTo(4f, 4f); lineTo(20f, 4f); lineTo(20f, 20f); lineTo(4f, 20f); close() }
        .build()

    @Test
    fun floatingToolbarRunsTheTappedItemsAction() {
        val actions = mutableListOf<String>()
        // Each item appends its own title to actions, so the list records both which actions fired
        // and how many times.
        val items = listOf("Copy", "Paste").map { FloatingToolbarItem(onClick = { actions += it }, title = it) }
        val h = ComposeHarness.launch { COUITheme { FloatingToolbar(items = items, materialEffect = false) } }.advance(1000)
        h.tap(h.node("Paste").boundsInRoot.center).advance(500)
        // Exactly one entry means tapping Paste did not also trigger Copy.
        assertEquals(listOf("Paste"), actions)
    }

    @Test
    fun floatingEditToolbarRunsTheTappedItemsAction() {
        val actions = mutableListOf<String>()
        val h = ComposeHarness.launch {
            COUITheme {
                FloatingEditToolbar(materialEffect = false) {
                    listOf("Move", "Delete").forEach { label ->
                        FloatingEditToolbarItem(onClick = { actions += label }, icon = square, label = label)
                    }
                }
            }
        }.advance(1000)
        h.tap(h.node("Delete").boundsInRoot.center).advance(500)
        assertEquals(listOf("Delete"), actions)
    }
}
