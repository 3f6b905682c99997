/*
 * Bundles a snackbar's message, optional action label, dismiss flag and display duration into one
 * value.
 */
package io.github.dortalor.coui.kmp.basic

public data class SnackbarVisuals(
    val message: String,
    val actionLabel: String?,
    val withDismissAction: Boolean,
    val duration: SnackbarDuration
)
