/*
 * Trims model strings of leading and trailing characters up to space, and filters catalog entries
 * by search terms.
 */
package io.github.solvebex.bandspoof

internal fun normalizeModel(value: String): String = value.trim { it <= ' ' }


internal fun filterModels(
    entries: List<ModelCatalog.Entry>,
    query: String,
): List<ModelCatalog.Entry> {
    // Terms are split on whitespace or ideographic space; each must appear case-insensitively in
    // the label or family with spaces removed, or in the model.
    val terms = query.split("[\\s\u3000]+".toRegex()).filter(String::isNotBlank)
    if (terms.isEmpty()) {
        return entries
    }

    return entries.filter { entry ->
        val label = entry.label.filterNot(Char::isWhitespace)
        val family = entry.family.filterNot(Char::isWhitespace)
        terms.all { term ->
            label.contains(term, ignoreCase = true) ||
                family.contains(term, ignoreCase = true) ||
                entry.model.contains(term, ignoreCase = true)
        }
    }
}
