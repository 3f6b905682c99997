/*
 * Collects the lens bar's default labels, sizes and colour presets. width turns an item count and
 * radii into a total bar width. formatZoomRatio turns a zoom factor into a label with at most one
 * decimal. The colour factories are composables that cache a CameraLensBarColors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import kotlin.ranges.coerceAtLeast

public object CameraLensBarDefaults {
    @Stable
    public val Labels: List<String> = listOf("0.6", "1", "2")

    @Stable
    public val Height: Dp = 36.dp

    @Stable
    public val Radius: Dp = 14.dp

    @Stable
    public val SelectedRadius: Dp = 16.dp

    @Stable
    public val ItemSpacing: Dp = 17.dp

    @Stable
    public val EnlargedRadius: Dp = 15.dp

    @Stable
    public val EnlargedSelectedRadius: Dp = 18.dp

    @Stable
    public val TextSize: Dp = 10.dp

    @Stable
    public val SuffixWidth: Dp = 6.dp

    @Stable
    public val SuffixHeight: Dp = 14.dp

    @Stable
    public val SuffixSpacing: Dp = 1.5f.dp

    @Stable
    public val SuffixOffsetY: Dp = 0.5f.dp

    /**
     * The total is the gaps between items, plus one diameter per item, plus the extra diameter of
     * one selected item. With the defaults and a count of 3 this gives 17*2 + 14*2*3 + 2*2 = 122
     * dp. A count of 0 still yields 4 dp.
     */
    public fun width(
        count: Int,
        radius: Dp = Radius,
        selectedRadius: Dp = SelectedRadius,
        itemSpacing: Dp = ItemSpacing,
    ): Dp =
        (itemSpacing * (count - 1).coerceAtLeast(0)) +
            (radius * 2 * count) +
            ((selectedRadius - radius) * 2)

    /**
     * Truncates to one decimal rather than rounding. For example, 2.56 gives scaled 25, whole 2
     * and decimal 5, so the label is "2.5".
     */
    public fun formatZoomRatio(ratio: Float): String {
        // Small epsilon keeps values like 0.6 from rounding down to 0.5.
        val scaled = floor((ratio + 0.00001f) * 10f).toInt()
        val whole = scaled / 10
        val decimal = scaled % 10
        // A zero tenths digit is dropped, so 1.0 becomes "1", which matches the entries in Labels.
        return if (decimal == 0) {
            whole.toString()
        } else {
            "$whole.$decimal"
        }
    }

    /**
     * The result is remembered across recompositions and rebuilt only when one of the six colour
     * arguments changes.
     */
    @Composable
    public fun cameraLensBarColors(
        containerColor: Color = Color(0x7F000000),
        selectedContainerColor: Color = Color(0x80000000),
        pressedSelectedContainerColor: Color = Color(0xA6000000),
        contentColor: Color = Color.White,
        selectedContentColor: Color = Color(0xFFFB822A),
        suffixColor: Color = Color(0xFFFB822A),
    ): CameraLensBarColors =
        remember(
            containerColor,
            selectedContainerColor,
            pressedSelectedContainerColor,
            contentColor,
            selectedContentColor,
            suffixColor,
        ) {
            CameraLensBarColors(
                containerColor = containerColor,
                selectedContainerColor = selectedContainerColor,
                pressedSelectedContainerColor = pressedSelectedContainerColor,
                contentColor = contentColor,
                selectedContentColor = selectedContentColor,
                suffixColor = suffixColor,
            )
        }

    /**
     * Overrides only the three container colours, so content and suffix colours keep the
     * cameraLensBarColors defaults.
     */
    @Composable
    public fun lightBackgroundColors(): CameraLensBarColors =
        cameraLensBarColors(
            containerColor = Color(0x1FFFFFFF),
            selectedContainerColor = Color(0x1FFFFFFF),
            pressedSelectedContainerColor = Color(0x2EFFFFFF),
        )
}
