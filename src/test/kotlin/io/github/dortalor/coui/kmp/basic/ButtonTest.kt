package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Column
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonTest {

    @Test
    fun buttonsCallOnClickOnlyWhenEnabled() {
        val clicks = mutableListOf<String>()
        val harness = ComposeHarness.launch {
            COUITheme {
                Column {
                    Button(onClick = { clicks += "button" }) { Text("button") }
                    Button(onClick = { clicks += "disabled button" }, enabled = false) { Text("disabled button") }
                    TextButton(text = "text", onClick = { clicks += "text" }, colors = ButtonDefaults.textButtonColorsPrimary())
                    TextButton(text = "disabled text", onClick = { clicks += "disabled text" }, enabled = false)
                }
            }
        }
        for (label in listOf("button", "disabled button", "text", "disabled text")) {
            harness.tap(harness.node(label).boundsInRoot.center).advance(500)
        }
        assertEquals(listOf("button", "text"), clicks)
    }
}
