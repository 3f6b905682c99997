package io.github.dortalor.coui.kmp.layout

import io.github.dortalor.coui.kmp.basic.PopupSpotLight

/**
 * Extinguishes the main spotlight when a sub-menu is requested,
 * the sub spotlight otherwise.
 */
internal fun extinguishSpotLight(
    subRequested: Boolean,
    mainSpotLight: PopupSpotLight,
    subSpotLight: PopupSpotLight,
) {
    // Exactly one spotlight is extinguished per call, and the other is left unchanged.
    if (subRequested) {
        mainSpotLight.extinguish()
    } else {
        subSpotLight.extinguish()
    }
}
