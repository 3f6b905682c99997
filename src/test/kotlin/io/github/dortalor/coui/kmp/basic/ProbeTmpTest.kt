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
import kotlinx.coroutines.flow.first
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
        var expanded by mutableStateOf(false)
        var expandedB by mutableStateOf(false)
        val h = ComposeHarness.launch {
            COUITheme(controller = remember { ThemeController(ColorSchemeMode.Light) }) {
                Column {
                    SearchBar(inputField = { InputField(query = "", onQueryChange = {}, onSearch = {}, expanded = expanded, onExpandedChange = { expanded = it }, label = "lblA") }, onExpandedChange = { expanded = it }, expanded = expanded) { Text("innerA") }
                    Text("between $expanded $expandedB")
                }
            }
        }
        expanded = true
        h.advance(500)
        println("PROBE1 ${h.texts()} errors=$errors")
        errors.forEach { it.printStackTrace(System.out) }
        androidx.compose.runtime.Recomposer.runningRecomposers.value.forEach { info ->
            println("PROBE recomposer " + kotlinx.coroutines.runBlocking { (info.state as kotlinx.coroutines.flow.Flow<Any>).let { f -> kotlinx.coroutines.withTimeoutOrNull(100) { f.first() } } })
            info.javaClass.declaredFields.forEach { fld -> fld.isAccessible = true; println("PROBE field ${fld.name}=${runCatching { fld.get(info) }.getOrNull()}") }
        }
        expanded = false
        h.advance(500)
        println("PROBE2 ${h.texts()}")
        h.click(h.editable()).advance(500)
        println("PROBE3 expanded=$expanded ${h.texts()}")
        h.advance(1500)
        println("PROBE4 expanded=$expanded ${h.texts()} errors=${errors.size}")
        errors.forEach { it.printStackTrace(System.out) }
    }
}
