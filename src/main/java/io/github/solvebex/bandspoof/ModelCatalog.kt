package io.github.solvebex.bandspoof

import android.content.res.AssetManager
import java.io.IOException

/** The offline model catalog, read from a tab-separated file in the app's assets. */
object ModelCatalog {
    data class Entry(
        val model: String,
        val label: String,
        val family: String,
        val watchfaceConfirmed: Boolean,
    )

    const val FILE = "models.tsv"

    /**
     * One entry a line: model, label, family and whether watch faces are confirmed (true or
     * false), separated by tabs; blank lines and lines starting with '#' are skipped. A file that
     * can't be read or has a malformed line gives an empty catalog.
     */
    fun load(assets: AssetManager, file: String = FILE): List<Entry> = try {
        assets.open(file).bufferedReader().useLines { lines ->
            lines.filter { it.isNotBlank() && !it.startsWith("#") }.map(::parse).toList()
        }
    } catch (e: IOException) {
        emptyList()
    } catch (e: IllegalArgumentException) {
        emptyList()
    }

    private fun parse(line: String): Entry {
        val fields = line.split('\t')
        require(fields.size == 4) { "expected 4 fields: $line" }
        return Entry(fields[0].trim(), fields[1].trim(), fields[2].trim(), fields[3].trim().toBooleanStrict())
    }
}
