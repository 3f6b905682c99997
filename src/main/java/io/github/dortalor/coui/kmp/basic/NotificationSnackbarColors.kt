/*
 * Groups the colors for a notification snackbar's container, title, subtitle and close icon, plus
 * its action button colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class NotificationSnackbarColors(
    val containerColor: Color,
    val titleColor: Color,
    val subtitleColor: Color,
    val closeIconColor: Color,
    val actionColors: TextButtonColors,
)
