package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextStyle

/**
 * Holds twenty named text styles. Any style not passed in comes from its matching get function,
 * called once each time an instance is built.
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
         * Only this module can reassign a style; outside code gets changed styles through copy.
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
     * Builds a new instance with its own state holders, so later changes to this instance do not
     * reach the copy. The arguments are passed by position and are all TextStyle, so a mismatch
     * with the constructor's parameter order still compiles and silently swaps styles. Any new
     * style must be added to both lists in the same order.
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
