/*
 * Fixed sizing and colors for a progress dialog's bar: 200 dp wide, 4 dp high, with 16 dp above
 * and below.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.ProgressIndicatorColors
import io.github.dortalor.coui.kmp.basic.ProgressIndicatorDefaults
import io.github.dortalor.coui.kmp.theme.COUITheme

object ProgressDialogDefaults {
    val progressWidth: Dp = 200.dp
    val progressHeight: Dp = 4.dp
    val paddingTop: Dp = 16.dp
    val paddingBottom: Dp = 16.dp

    /**
     * Only the background uses the theme's divider color; other colors keep the indicator's
     * defaults.
     */
    @Composable
    fun progressColors(): ProgressIndicatorColors = ProgressIndicatorDefaults.progressIndicatorColors(
        backgroundColor = COUITheme.colorScheme.divider,
    )
}
