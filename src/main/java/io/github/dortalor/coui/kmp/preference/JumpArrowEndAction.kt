package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import io.github.dortalor.coui.kmp.basic.Icon
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.arrowRight

/**
 * The trailing arrow of a row that opens another page or dialog, dimmed when disabled.
 */
@Composable
internal fun JumpArrowEndAction(
    enabled: Boolean,
    colors: EndActionColors = ArrowPreferenceDefaults.endActionColors(),
) {
    Icon(
        imageVector = COUIIcons.Basic.arrowRight,
        contentDescription = null,
        tint = colors.color(enabled)
    )
}
