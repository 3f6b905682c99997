/*
 * Lays out a password field and a square action button in one row whose height is the default
 * input height. The field must be the first measurable and the button the second. The button sits
 * at the trailing end, and the field takes the width that remains after the button and its gap.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

internal object LockScreenPasswordInputMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val itemSize = LockScreenPasswordInputDefaults.height.roundToPx()
        val buttonSize = itemSize
        val buttonGap = LockScreenPasswordInputDefaults.buttonMargin.roundToPx()
        // A bounded width is used in full; otherwise the width is the default field width plus the
        // margin plus the button size.
        val totalWidth = if (constraints.hasBoundedWidth) {
            constraints.maxWidth
        } else {
            (LockScreenPasswordInputDefaults.fieldWidth +
                LockScreenPasswordInputDefaults.buttonMargin +
                LockScreenPasswordInputDefaults.height).roundToPx()
        }
        // With a 300 px width, 48 px item and 8 px gap the field is 244 px and the button starts
        // at 252 px; on a row too narrow for the button, the width floors at zero.
        val fieldWidth = (totalWidth - buttonSize - buttonGap).coerceAtLeast(0)
        val field = measurables[0].measure(Constraints.fixed(fieldWidth, itemSize))
        val action = measurables[1].measure(Constraints.fixed(buttonSize, buttonSize))
        return layout(totalWidth, itemSize) {
            field.placeRelative(0, 0)
            action.placeRelative(totalWidth - buttonSize, 0)
        }
    }
}
