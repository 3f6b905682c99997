package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults for the activity dialog preference. Sizes are in dp and the duration is in
 * milliseconds.
 */
object ActivityDialogPreferenceDefaults {

    /** Default list content padding. */
    val ListContentPadding: PaddingValues = PaddingValues(
        start = 16.dp,
        top = 6.dp,
        end = 16.dp,
        bottom = 32.dp,
    )

    /** Default horizontal trim for the dialog option dividers. */
    val DividerHorizontalPadding: Dp = 16.dp

    /** Transition duration in milliseconds. */
    val TransitionDurationMillis: Int = 350
}
