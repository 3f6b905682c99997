/*
 * Launches MainActivity under Robolectric, advances the harness, then saves a screenshot and an
 * indented text dump of the unmerged semantics tree next to Robolectric's resource table, and
 * checks that the expected label is present. buildFolder finds that folder from the test config,
 * and describe walks the tree recursively, printing only nodes that carry something to show.
 */
package io.github.solvebex.bandspoof

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.github.dortalor.coui.kmp.testing.ComposeHarness
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Properties

/**
 * Starts the program: MainActivity under Robolectric, as the launcher would, and writes its first
 * screen to bandspoof-start.png and the text of its semantics tree to bandspoof-start.txt in the
 * build folder (target/). Run: mvn -B test -Dtest=StartMainActivityTest
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartMainActivityTest {

    @Test
    fun startsAndWritesTheFirstScreen() {
        val h = ComposeHarness.start(MainActivity::class.java).advance(1000)
        val folder = buildFolder()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        File(folder, "bandspoof-start.png").outputStream().use { h.captureHardware().compress(Bitmap.CompressFormat.PNG, 100, it) }
        val tree = StringBuilder()
        describe(h.root.semanticsOwner.unmergedRootSemanticsNode, 0, tree)
        File(folder, "bandspoof-start.txt").writeText(tree.toString())
        println("Wrote ${File(folder, "bandspoof-start.png")} and ${File(folder, "bandspoof-start.txt")}")
        // The assertion comes after both files are written, so a failing run still leaves its
        // screenshot and tree on disk to inspect.
        assertTrue(h.has("保存设置"))
    }

    /** The build folder, where Robolectric's test config puts the resource table. */
    private fun buildFolder(): File {
        val config = Properties()
        // Either `!!` throws if the class loader or the config resource is missing, failing the
        // test before anything is written.
        javaClass.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!.use(config::load)
        return File(config.getProperty("android_resource_apk")).parentFile
    }

    private fun describe(node: SemanticsNode, depth: Int, out: StringBuilder) {
        val config = node.config
        val parts = buildList {
            config.getOrNull(SemanticsProperties.Role)?.let { add("[$it]") }
            config.getOrNull(SemanticsProperties.Text)?.forEach { add("\"${it.text}\"") }
            config.getOrNull(SemanticsProperties.EditableText)?.let { add("edit \"${it.text}\"") }
            config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("desc \"$it\"") }
            config.getOrNull(SemanticsProperties.ToggleableState)?.let { add("state $it") }
            config.getOrNull(SemanticsProperties.Selected)?.let { add("selected $it") }
            config.getOrNull(SemanticsProperties.Error)?.let { add("error \"$it\"") }
            // Heading, Disabled and OnClick are checked only for presence, because their values
            // carry nothing worth printing.
            if (SemanticsProperties.Heading in config) add("heading")
            if (SemanticsProperties.Disabled in config) add("disabled")
            if (SemanticsActions.OnClick in config) add("clickable")
        }
        if (parts.isNotEmpty()) {
            // Escaping newlines keeps each node on exactly one output line.
            out.append("  ".repeat(depth)).append(parts.joinToString(" ").replace("\n", "\\n")).append('\n')
        }
        // A node with no parts is skipped without deepening the indent, so a bare wrapper around a
        // text node still prints that text at depth 0.
        node.children.forEach { describe(it, if (parts.isEmpty()) depth else depth + 1, out) }
    }
}
