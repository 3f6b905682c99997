/*
 * Supplies the sizes, text styles, colours and small trailing widgets for a preference category
 * header, chosen by the header's margin type and title size. The lookup functions map each
 * PreferenceCategoryTitleType or PreferenceCategoryMarginStartType value to a fixed Dp, sp or
 * theme colour. The widget composables read the title type from LocalPreferenceCategoryTitleType
 * and pass it to widgetMinHeight and widgetTextStyle, so a widget's height and font follow the
 * enclosing title without an extra parameter. All colours come from COUITheme.colorScheme at
 * composition time.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dortalor.coui.kmp.basic.Icon
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme

object PreferenceCategoryDefaults {
    val TitleMarginStartLarge = 32.dp
    val TitleMarginStartSmall = 16.dp
    val WidgetFrameMarginEndLarge = 16.dp
    val WidgetContentEndPadding = 16.dp
    val TopMarginLarge = 16.dp
    val TopMarginSmall = 12.dp
    val TitleMinHeightSmall = 16.dp
    val TitleMinHeightMedium = 20.dp
    val TitleMinHeightLarge = 22.dp
    val TitleVerticalMargin = 8.dp
    val TitleVerticalMarginLarge = 7.dp
    val TitleIconSpacing = 4.dp
    val TitleIconSpacingLarge = 8.dp
    val TitleBadgeSpacing = 8.dp
    val IconPressRadius = 16.dp
    val WidgetMinHeightWhenTitleIsNotSmall = 28.dp
    val TextButtonMarginEnd = 4.dp
    val TextButtonMarginVertical = 6.dp
    val TextButtonPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
    val SingleIconMarginEnd = 8.dp
    val SingleIconPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
    val TextWithIconSpacing = 4.dp
    val TextWithIconVerticalPadding = 4.dp

    /**
     * These are built once, so insideMargin hands back the same instance on every call: Large
     * gives start 32dp and end 16dp, while Small gives start 16dp and no end margin.
     */
    private val InsideMarginLarge = PaddingValues(
        start = TitleMarginStartLarge,
        end = WidgetFrameMarginEndLarge,
    )
    private val InsideMarginSmall = PaddingValues(
        start = TitleMarginStartSmall,
        end = 0.dp,
    )

    fun insideMargin(
        marginStartType: PreferenceCategoryMarginStartType = PreferenceCategoryMarginStartType.Large,
    ): PaddingValues {
        return when (marginStartType) {
            PreferenceCategoryMarginStartType.Large -> InsideMarginLarge
            PreferenceCategoryMarginStartType.Small -> InsideMarginSmall
        }
    }

    /**
     * Each title size maps to its own minimum, for example Medium gives 20dp.
     */
    fun titleMinHeight(titleType: PreferenceCategoryTitleType): Dp {
        return when (titleType) {
            PreferenceCategoryTitleType.Small -> TitleMinHeightSmall
            PreferenceCategoryTitleType.Medium -> TitleMinHeightMedium
            PreferenceCategoryTitleType.Large -> TitleMinHeightLarge
        }
    }

    /**
     * Only Large gets the tighter 7dp margin; Small and Medium share 8dp.
     */
    fun titleVerticalMargin(titleType: PreferenceCategoryTitleType): Dp {
        return if (titleType == PreferenceCategoryTitleType.Large) {
            TitleVerticalMarginLarge
        } else {
            TitleVerticalMargin
        }
    }

    fun titleIconSpacing(titleType: PreferenceCategoryTitleType): Dp {
        return if (titleType == PreferenceCategoryTitleType.Large) {
            TitleIconSpacingLarge
        } else {
            TitleIconSpacing
        }
    }

    /**
     * The remember is keyed on the theme's bodyXS and titleType, so the copy is rebuilt only when
     * either one changes. Sizes are Small 12sp, Medium 14sp and Large 16sp, all at Medium weight.
     */
    @Composable
    fun titleTextStyle(titleType: PreferenceCategoryTitleType): TextStyle {
        val base = COUITheme.textStyles.bodyXS
        return remember(base, titleType) {
            base.copy(
                fontSize = when (titleType) {
                    PreferenceCategoryTitleType.Small -> 12.sp
                    PreferenceCategoryTitleType.Medium -> 14.sp
                    PreferenceCategoryTitleType.Large -> 16.sp
                },
                fontWeight = FontWeight.Medium,
            )
        }
    }

    /**
     * Widget text tops out at 14sp, so a Large title (16sp) carries widget text one step smaller
     * than itself, while Medium matches its title at 14sp.
     */
    @Composable
    fun widgetTextStyle(titleType: PreferenceCategoryTitleType): TextStyle {
        val base = COUITheme.textStyles.bodyXS
        return remember(base, titleType) {
            base.copy(
                fontSize = if (titleType == PreferenceCategoryTitleType.Small) {
                    12.sp
                } else {
                    14.sp
                },
                fontWeight = FontWeight.Medium,
            )
        }
    }

    /**
     * Small titles impose no minimum (0dp). Medium and Large force TextButton and TextWithIcon to
     * at least 28dp, which keeps them level with the taller title row.
     */
    fun widgetMinHeight(titleType: PreferenceCategoryTitleType): Dp {
        return if (titleType == PreferenceCategoryTitleType.Small) {
            0.dp
        } else {
            WidgetMinHeightWhenTitleIsNotSmall
        }
    }

    /**
     * The secondary colour applies only to a Small title with no icon. A Small title with an icon,
     * or any Medium or Large title, uses labelPrimary.
     */
    @Composable
    fun titleColor(
        titleType: PreferenceCategoryTitleType = PreferenceCategoryTitleType.Small,
        hasTitleIcon: Boolean = false,
    ): Color {
        return if (titleType == PreferenceCategoryTitleType.Small && !hasTitleIcon) {
            COUITheme.colorScheme.labelSecondary
        } else {
            COUITheme.colorScheme.labelPrimary
        }
    }

    @Composable
    fun textButtonColor(): Color = COUITheme.colorScheme.primary

    /**
     * Clickable text uses the primary label colour, and static text is dimmed to secondary.
     */
    @Composable
    fun textWithIconColor(clickable: Boolean): Color {
        return if (clickable) {
            COUITheme.colorScheme.labelPrimary
        } else {
            COUITheme.colorScheme.labelSecondary
        }
    }

    @Composable
    fun iconTint(): Color = COUITheme.colorScheme.labelPrimary

    /**
     * Without onClick the caller's modifier passes through untouched and the icon is not
     * clickable. With onClick, the clip is applied before clickable so the press indication stays
     * inside the IconPressRadius mask.
     */
    @Composable
    fun TitleIcon(
        imageVector: ImageVector,
        contentDescription: String?,
        modifier: Modifier = Modifier,
        onClick: (() -> Unit)? = null,
        tint: Color = iconTint(),
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = if (onClick != null) {
                // Circular press area around the icon
                modifier
                    .clip(CircleMaskShape(IconPressRadius))
                    .clickable(role = Role.Button, onClick = onClick)
            } else {
                modifier
            },
            tint = tint,
        )
    }

    @Composable
    fun TextButton(
        text: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        color: Color = textButtonColor(),
    ) {
        val titleType = LocalPreferenceCategoryTitleType.current
        // The end and vertical margins come before the clip, so they stay outside the pill-shaped
        // press area. heightIn comes before the inner 12/4dp padding, so the 28dp minimum for a
        // non-Small title includes that padding. The whole box is therefore at least 40dp tall
        // once the 6dp vertical margins are added.
        Box(
            modifier = modifier
                .padding(end = TextButtonMarginEnd)
                .padding(vertical = TextButtonMarginVertical)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .heightIn(min = widgetMinHeight(titleType))
                .padding(TextButtonPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Long labels wrap to a second line, then ellipsize.
            Text(
                text = text,
                color = color,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = widgetTextStyle(titleType),
            )
        }
    }

    @Composable
    fun SingleIcon(
        imageVector: ImageVector,
        contentDescription: String?,
        modifier: Modifier = Modifier,
        onClick: (() -> Unit)? = null,
        tint: Color = iconTint(),
    ) {
        // The 8dp end margin lies outside the click area, and the 8/4dp padding lies inside it. A
        // clickable icon's press circle therefore covers the padding as well as the glyph, and a
        // plain icon gets the same spacing with no click handling.
        Box(
            modifier = modifier
                .padding(end = SingleIconMarginEnd)
                .then(
                    if (onClick != null) {
                        Modifier
                            .clip(CircleMaskShape(IconPressRadius))
                            .clickable(role = Role.Button, onClick = onClick)
                    } else {
                        Modifier
                    }
                )
                .padding(SingleIconPadding),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = imageVector,
                contentDescription = contentDescription,
                tint = tint,
            )
        }
    }

    @Composable
    fun TextWithIcon(
        modifier: Modifier = Modifier,
        text: String? = null,
        icon: ImageVector? = null,
        iconContentDescription: String? = null,
        onClick: (() -> Unit)? = null,
        textColor: Color = textWithIconColor(clickable = onClick != null),
        iconTint: Color = iconTint(),
    ) {
        val titleType = LocalPreferenceCategoryTitleType.current
        // The end-margin modifier sits outside the clip and click region, and the horizontal
        // padding sits inside it; both take WidgetContentEndPadding. The 4dp vertical padding is
        // added only when clickable, and it counts toward the widgetMinHeight minimum set just
        // before it.
        Row(
            modifier = modifier
                .halfHeightEndMargin(WidgetContentEndPadding)
                .then(
                    if (onClick != null) {
                        Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onClick)
                    } else {
                        Modifier
                    }
                )
                .halfHeightHorizontalPadding(WidgetContentEndPadding)
                .heightIn(min = widgetMinHeight(titleType))
                .padding(vertical = if (onClick != null) TextWithIconVerticalPadding else 0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or empty text draws nothing. weight(1f, fill = false) lets long text shrink
            // to leave room for the icon without stretching a short label across the row.
            if (!text.isNullOrEmpty()) {
                Text(
                    text = text,
                    modifier = Modifier.weight(1f, fill = false),
                    color = textColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = widgetTextStyle(titleType),
                )
            }
            if (icon != null) {
                // The 4dp gap appears only when both text and icon are drawn, so an icon on its
                // own has no leading space.
                if (!text.isNullOrEmpty()) {
                    Spacer(Modifier.width(TextWithIconSpacing))
                }
                Icon(
                    imageVector = icon,
                    contentDescription = iconContentDescription,
                    tint = iconTint,
                )
            }
        }
    }
}
