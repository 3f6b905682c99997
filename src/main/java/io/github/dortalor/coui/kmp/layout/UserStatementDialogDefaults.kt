package io.github.dortalor.coui.kmp.layout

/**
 * Default values for [COUIUserStatementDialog]'s buttons.
 */
public object UserStatementDialogDefaults {
    /**
     * These are fixed English strings with no localization lookup.
     */
    public val confirmText: String = "Agree and continue"
    public val exitText: String = "Exit"
}
