/*
 * Holds the default English labels for the statement dialog's two buttons.
 */
package io.github.dortalor.coui.kmp.layout

public object IndividualStatementDialogDefaults {
    public val confirmText: String = "Agree and continue"
    public val exitText: String = "Exit"
}
