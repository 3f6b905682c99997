package io.github.dortalor.coui.kmp.layout

/**
 * Default button labels for the statement dialog.
 */
public object IndividualStatementDialogDefaults {
    public val ConfirmText: String = "Agree and continue"
    public val ExitText: String = "Exit"
}
