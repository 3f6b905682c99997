/*
 * Defines a set of Compose text styles whose fields are each held in snapshot state, so code that
 * reads a style recomposes when that style changes. Each default comes from a private factory, and
 * all factories go through couiTextStyle, which sets line height as a fixed metrics constant times
 * a per-style multiplier, measured in em. LocalTextStyles hands out a default instance. copy
 * builds a separate instance with chosen overrides. updateTextStylesFrom writes another instance's
 * values into an existing one, so the object itself stays the same while its readers see the new
 * values.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Each default argument calls its factory on every construction, so every instance gets its own
 * TextStyle objects unless the caller passes shared ones.
 */
class TextStyles(
    displayL: TextStyle = getDisplayL(),
    display: TextStyle = getDisplay(),
    displayM: TextStyle = getDisplayM(),
    displayS: TextStyle = getDisplayS(),
    displayXS: TextStyle = getDisplayXS(),

    headlineL: TextStyle = getHeadlineL(),
    headlineM: TextStyle = getHeadlineM(),
    headlineS: TextStyle = getHeadlineS(),
    headlineXS: TextStyle = getHeadlineXS(),

    bodyXL: TextStyle = getBodyXL(),
    bodyL: TextStyle = getBodyL(),
    bodyM: TextStyle = getBodyM(),

    bodyS: TextStyle = getBodyS(),
    bodyXS: TextStyle = getBodyXS(),

    buttonL: TextStyle = getButtonL(),
    buttonM: TextStyle = getButtonM(),
    buttonS: TextStyle = getButtonS(),

    description: TextStyle = getDescription(),
    caption: TextStyle = getCaption(),
    tag: TextStyle = getTag()
) {
    // Each style is backed by snapshot state so changes recompose readers
    var displayL by mutableStateOf(displayL)
        /**
         * Setters are internal, so code outside the module can read styles but must use copy or a
         * new instance to change them; within the module, updateTextStylesFrom writes through
         * these setters.
         */
        internal set
    var display by mutableStateOf(display)
        internal set
    var displayM by mutableStateOf(displayM)
        internal set
    var displayS by mutableStateOf(displayS)
        internal set
    var displayXS by mutableStateOf(displayXS)
        internal set

    var headlineL by mutableStateOf(headlineL)
        internal set
    var headlineM by mutableStateOf(headlineM)
        internal set
    var headlineS by mutableStateOf(headlineS)
        internal set
    var headlineXS by mutableStateOf(headlineXS)
        internal set

    var bodyXL by mutableStateOf(bodyXL)
        internal set
    var bodyL by mutableStateOf(bodyL)
        internal set
    var bodyM by mutableStateOf(bodyM)
        internal set

    var bodyS by mutableStateOf(bodyS)
        internal set
    var bodyXS by mutableStateOf(bodyXS)
        internal set

    var buttonL by mutableStateOf(buttonL)
        internal set
    var buttonM by mutableStateOf(buttonM)
        internal set
    var buttonS by mutableStateOf(buttonS)
        internal set

    var description by mutableStateOf(description)
        internal set
    var caption by mutableStateOf(caption)
        internal set
    var tag by mutableStateOf(tag)
        internal set

    /**
     * Returns a new instance with new state holders, and this instance is left as it was. Fields
     * left out take their current values, so copy(bodyM = x) changes only bodyM. Readers still
     * holding the old instance do not see the result.
     */
    fun copy(
        displayL: TextStyle = this.displayL,
        display: TextStyle = this.display,
        displayM: TextStyle = this.displayM,
        displayS: TextStyle = this.displayS,
        displayXS: TextStyle = this.displayXS,
        headlineL: TextStyle = this.headlineL,
        headlineM: TextStyle = this.headlineM,
        headlineS: TextStyle = this.headlineS,
        headlineXS: TextStyle = this.headlineXS,
        bodyXL: TextStyle = this.bodyXL,
        bodyL: TextStyle = this.bodyL,
        bodyM: TextStyle = this.bodyM,
        bodyS: TextStyle = this.bodyS,
        bodyXS: TextStyle = this.bodyXS,
        buttonL: TextStyle = this.buttonL,
        buttonM: TextStyle = this.buttonM,
        buttonS: TextStyle = this.buttonS,
        description: TextStyle = this.description,
        caption: TextStyle = this.caption,
        tag: TextStyle = this.tag
    ): TextStyles = TextStyles(
        displayL, display, displayM, displayS, displayXS,
        headlineL, headlineM, headlineS, headlineXS,
        bodyXL, bodyL, bodyM, bodyS, bodyXS,
        buttonL, buttonM, buttonS,
        description, caption, tag
    )
}

/**
 * Each style's line height is this value times its multiplier. For example, bodyM gives 1.1719 ×
 * 1.2245 ≈ 1.435em, which is about 20.1sp at 14sp.
 */
private val COUIFontMetricsHeight = 1.1719f
/**
 * Proportional alignment splits the extra line space above and below the glyphs in proportion to
 * ascent and descent. Trim.None keeps that space on the first and last lines as well.
 */
private val COUILineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Proportional,
    trim = LineHeightStyle.Trim.None,
)

/**
 * The factory runs only when no provider is present. Because this local is static, providing a
 * different instance recomposes the whole provided subtree; changing fields on the same instance
 * recomposes only the code that reads those fields.
 */
val LocalTextStyles: ProvidableCompositionLocal<TextStyles> = staticCompositionLocalOf { defaultTextStyles() }

/**
 * Takes the same defaults as the constructor and passes every argument by name, so reordering
 * constructor parameters cannot silently swap styles here.
 */
fun defaultTextStyles(
    displayL: TextStyle = getDisplayL(),
    display: TextStyle = getDisplay(),
    displayM: TextStyle = getDisplayM(),
    displayS: TextStyle = getDisplayS(),
    displayXS: TextStyle = getDisplayXS(),
    headlineL: TextStyle = getHeadlineL(),
    headlineM: TextStyle = getHeadlineM(),
    headlineS: TextStyle = getHeadlineS(),
    headlineXS: TextStyle = getHeadlineXS(),
    bodyXL: TextStyle = getBodyXL(),
    bodyL: TextStyle = getBodyL(),
    bodyM: TextStyle = getBodyM(),
    bodyS: TextStyle = getBodyS(),
    bodyXS: TextStyle = getBodyXS(),
    buttonL: TextStyle = getButtonL(),
    buttonM: TextStyle = getButtonM(),
    buttonS: TextStyle = getButtonS(),
    description: TextStyle = getDescription(),
    caption: TextStyle = getCaption(),
    tag: TextStyle = getTag(),
) = TextStyles(
    displayL = displayL,
    display = display,
    displayM = displayM,
    displayS = displayS,
    displayXS = displayXS,
    headlineL = headlineL,
    headlineM = headlineM,
    headlineS = headlineS,
    headlineXS = headlineXS,
    bodyXL = bodyXL,
    bodyL = bodyL,
    bodyM = bodyM,
    bodyS = bodyS,
    bodyXS = bodyXS,
    buttonL = buttonL,
    buttonM = buttonM,
    buttonS = buttonS,
    description = description,
    caption = caption,
    tag = tag
)

/**
 * Here the multiplier is passed by position. The line height is 1.1719 × 1.1384 ≈ 1.334em, about
 * 96sp at 72sp.
 */
private fun getDisplayL() = couiTextStyle(72f, 1.1384f, FontWeight.Medium)

/**
 * A multiplier of 1.0 leaves the line height at the bare constant, 1.1719em, which is 56.25sp at
 * 48sp.
 */
private fun getDisplay() = couiTextStyle(48f, lineSpacingMultiplier = 1.0f, FontWeight.Medium)

private fun getDisplayM() = couiTextStyle(36f, lineSpacingMultiplier = 1.191f, FontWeight.SemiBold)

private fun getDisplayS() = couiTextStyle(32f, lineSpacingMultiplier = 1.2322f, FontWeight.SemiBold)

private fun getDisplayXS() = couiTextStyle(24f, lineSpacingMultiplier = 1.2f, FontWeight.SemiBold)

private fun getHeadlineL() = couiTextStyle(28f, lineSpacingMultiplier = 1.2245f, FontWeight.Medium)

private fun getHeadlineM() = couiTextStyle(20f, lineSpacingMultiplier = 1.1831f, FontWeight.Medium)

/**
 * A numeric weight of 550 sits between Medium (500) and SemiBold (600); FontWeight accepts values
 * from 1 to 1000.
 */
private fun getHeadlineS() = couiTextStyle(18f, lineSpacingMultiplier = 1.1429f, FontWeight(550))

private fun getHeadlineXS() = couiTextStyle(16f, lineSpacingMultiplier = 1.158f, FontWeight.Medium)

/**
 * Same size and multiplier as headlineXS, but with no weight passed, so fontWeight is null and is
 * filled in by whatever style this is merged with.
 */
private fun getBodyXL() = couiTextStyle(16f, lineSpacingMultiplier = 1.158f)

private fun getBodyL() = couiTextStyle(15f, lineSpacingMultiplier = 1.1321f)

private fun getBodyM() = couiTextStyle(14f, lineSpacingMultiplier = 1.2245f)

private fun getBodyS() = couiTextStyle(13f, lineSpacingMultiplier = 1.1739f)

private fun getBodyXS() = couiTextStyle(12f, lineSpacingMultiplier = 1.143f)

private fun getButtonL() = couiTextStyle(16f, lineSpacingMultiplier = 1.1579f, FontWeight.Medium)

private fun getButtonM() = couiTextStyle(14f, lineSpacingMultiplier = 1.2245f, FontWeight.Medium)

private fun getButtonS() = couiTextStyle(12f, lineSpacingMultiplier = 1.143f, FontWeight.Medium)

/**
 * Holds the same values as buttonS but is built as a separate object, so overriding one does not
 * affect the other.
 */
private fun getDescription() = couiTextStyle(12f, lineSpacingMultiplier = 1.143f, FontWeight.Medium)

/**
 * 1.1719 × 1.2 ≈ 1.406em, about 14.1sp of line height at 10sp.
 */
private fun getCaption() = couiTextStyle(10f, lineSpacingMultiplier = 1.2f)

private fun getTag() = couiTextStyle(10f, lineSpacingMultiplier = 1.2f, FontWeight.Medium)

// 辅助函数：生成 TextStyle
private fun couiTextStyle(fontSize: Float, lineSpacingMultiplier: Float, fontWeight: FontWeight? = null) = TextStyle(
    fontSize = fontSize.sp,
    fontWeight = fontWeight,
    lineHeight = (COUIFontMetricsHeight * lineSpacingMultiplier).em,
    lineHeightStyle = COUILineHeightStyle,
)

/**
 * Each assignment is its own snapshot state write, so only readers of the fields that changed
 * recompose, and assigning an equal TextStyle does not invalidate anything under the default
 * structural equality policy. The receiver keeps its identity, which lets an instance already
 * provided through LocalTextStyles update without providing a new object.
 */
internal fun TextStyles.updateTextStylesFrom(other: TextStyles) {
    displayL = other.displayL
    display = other.display
    displayM = other.displayM
    displayS = other.displayS
    displayXS = other.displayXS
    headlineL = other.headlineL
    headlineM = other.headlineM
    headlineS = other.headlineS
    headlineXS = other.headlineXS
    bodyXL = other.bodyXL
    bodyL = other.bodyL
    bodyM = other.bodyM
    bodyS = other.bodyS
    bodyXS = other.bodyXS
    buttonL = other.buttonL
    buttonM = other.buttonM
    buttonS = other.buttonS
    description = other.description
    caption = other.caption
    tag = other.tag
}
