package io.github.solvebex.bandspoof

/**
 * The settings the module reads: whether it is enabled, the model the paired device reports
 * (source) and the model whose watch faces are wanted (target).
 */
data class SettingsValues(
    val enabled: Boolean,
    val source: String,
    val target: String,
) {
    /** The same model on both sides: resources are only downloaded, the catalog is not changed. */
    val downloadOnly: Boolean
        get() = source.isNotEmpty() && source == target

    fun normalized(): SettingsValues = copy(source = normalizeModel(source), target = normalizeModel(target))

    /** The issue that blocks saving these values, or null when they can be saved. */
    fun issue(): SettingsIssue? = when {
        source.isNotEmpty() && !ModelPolicy.isValidToken(source) -> SettingsIssue.SOURCE_INVALID
        target.isNotEmpty() && !ModelPolicy.isValidToken(target) -> SettingsIssue.TARGET_INVALID
        enabled && source.isEmpty() -> SettingsIssue.SOURCE_MISSING
        enabled && target.isEmpty() -> SettingsIssue.TARGET_MISSING
        else -> null
    }
}
