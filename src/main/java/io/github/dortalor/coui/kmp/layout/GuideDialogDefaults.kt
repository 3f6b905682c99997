/*
 * Holds the guide dialog's default button labels, image heights and padding, and builds its title
 * and description colors from the general dialog defaults.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Default text, sizes and colors for the guide dialog. */
object GuideDialogDefaults {
    val skipText: String = "Skip"
    val nextText: String = "Next"
    val startText: String = "Got it"
    val imageHeight: Dp = 328.dp
    val imageHeightSmall: Dp = 240.dp
    val imagePadding: PaddingValues = PaddingValues(0.dp)

    @Composable
    fun guideDialogColors(
        titleColor: Color = DialogDefaults.titleColor(),
        descriptionColor: Color = DialogDefaults.summaryColor(),
    ): GuideDialogColors = remember(titleColor, descriptionColor) {
        GuideDialogColors(
            titleColor = titleColor,
            descriptionColor = descriptionColor,
        )
    }
}
