/*
 * Converts a Compose Color into OkLab, HSV or OkLch values by taking the raw components from
 * Transforms, scaling each to a 0–100 (or ±100) percentage and clamping it.
 */
package io.github.dortalor.coui.kmp.color.api

import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.color.core.Transforms
import io.github.dortalor.coui.kmp.color.space.Hsv
import io.github.dortalor.coui.kmp.color.space.OkLab
import io.github.dortalor.coui.kmp.color.space.OkLch

fun Color.toOkLab(): OkLab {
    val lab = Transforms.colorToOkLab(this)
    val L = (lab[0] * 100f).coerceIn(0f, 100f)
    // Divides by 0.4 before scaling, so a raw 0.2 becomes 50; anything beyond ±0.4 clamps to ±100.
    val a = ((lab[1] / 0.4f) * 100f).coerceIn(-100f, 100f)
    val b = ((lab[2] / 0.4f) * 100f).coerceIn(-100f, 100f)
    return OkLab(L, a, b)
}

fun Color.toHsv(): Hsv {
    val hsvArr = Transforms.colorToHsv(this)
    val h = hsvArr[0]
    val s = (hsvArr[1] * 100f).coerceIn(0f, 100f)
    val v = (hsvArr[2] * 100f).coerceIn(0f, 100f)
    return Hsv(h, s, v)
}

fun Color.toOkLch(): OkLch {
    val lch = Transforms.colorToOklch(this)
    val L = (lch[0] * 100f).coerceIn(0f, 100f)
    val C = ((lch[1] / 0.4f) * 100f).coerceIn(0f, 100f)
    // Hue passes through unscaled and unclamped.
    val H = lch[2]
    return OkLch(L, C, H)
}
