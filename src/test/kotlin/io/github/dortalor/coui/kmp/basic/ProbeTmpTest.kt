package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.ColorSchemeMode
import io.github.dortalor.coui.kmp.theme.ThemeController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTmpTest {
    @Test
    fun probe() {
        val errors = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> errors += e }
        var flag by mutableStateOf(false)
        var flag2 by mutableStateOf(false)
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Column {
                    if (flag) Text("plainshown")
                    if (flag2) InputField(query = "", onQueryChange = {}, onSearch = {}, expanded = true, onExpandedChange = {}, label = "lbl")
                    Text("after")
                }
            }
        }
        flag = true
        h.advance(300)
        println("PROBE1 ${h.texts()}")
        try {
            flag2 = true
            h.advance(300)
        } catch (e: Throwable) { println("PROBE caught $e"); e.printStackTrace(System.out) }
        println("PROBE2 ${h.texts()} errors=$errors")
        errors.forEach { it.printStackTrace(System.out) }
        flag = false
        h.advance(300)
        println("PROBE3 ${h.texts()}")
    }
}
