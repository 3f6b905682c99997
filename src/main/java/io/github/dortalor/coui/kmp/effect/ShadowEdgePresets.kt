/*
 * Holds fixed effect parameter sets as properties of a singleton object, built once on its first
 * access. GradientStrokeSpec and InnerShadowSpec presets take named FloatArray and Float
 * arguments. StrokeEffectParams presets pass six positional floats, and the third is 0f in every
 * one here. Most stroke presets come as Light and Dark pairs, often with Disabled variants, for
 * the caller to pick from.
 */
package io.github.dortalor.coui.kmp.effect

/**
 * Preset values for the shadow edge effects:
 * - Gradient Stroke Effect parameters (edge highlights)
 * - Inner Shadow Effect parameters (glow / shadow)
 * - Stroke Effect parameters
 */
object ShadowEdgePresets {
    // Gradient Stroke Effect parameters.
    val CapsuleEdge = GradientStrokeSpec(
        rectLineSize = floatArrayOf(400f, 100f),
        rectLineColor = floatArrayOf(1f, 1f, 1f),
        rectLineNear = floatArrayOf(2f, 6f),
        rectLineFar = floatArrayOf(2f, 3f),
        rectLineAlpha = floatArrayOf(0.7f, 1.0f),
        rectLineFade = floatArrayOf(0.2f, 0.4f, 0.15f, 0.35f),
        rectLinePara1 = 4.0f,
        rectLinePara2 = 0.8f
    )

    /**
     * Same as CapsuleEdge except the square 160×160 rectLineSize and lower rectLineFade; the size
     * matches CircleShadow's fadeSize.
     */
    val CircleEdge = GradientStrokeSpec(
        rectLineSize = floatArrayOf(160f, 160f),
        rectLineColor = floatArrayOf(1f, 1f, 1f),
        rectLineNear = floatArrayOf(2f, 6f),
        rectLineFar = floatArrayOf(2f, 3f),
        rectLineAlpha = floatArrayOf(0.7f, 1.0f),
        rectLineFade = floatArrayOf(0.06f, 0.4f, 0.01f, 0.28f),
        rectLinePara1 = 4.0f,
        rectLinePara2 = 0.8f
    )

    // Inner Shadow Effect parameters.
    val CapsuleShadow = InnerShadowSpec(
        fadeSize = floatArrayOf(400f, 100f),
        fadeColor = floatArrayOf(1f, 1f, 1f),
        fadeAlpha = floatArrayOf(1f, 0f, 0f),
        fadeOffset = floatArrayOf(0f, 20f),
        fadeScale = floatArrayOf(1.3f, 1.15f),
        fadeIn = 120f,
        fadeInPara1 = 4f,
        fadeInPara2 = 0.9f,
        fadeOut = 20f,
        fadeOutPara1 = 4f,
        fadeOutPara2 = 0.7f
    )

    /**
     * Differs from CapsuleShadow only in fadeAlpha, fadeScale and
     * fadeIn.
     */
    val CircleShadow = InnerShadowSpec(
        fadeSize = floatArrayOf(160f, 160f),
        fadeColor = floatArrayOf(1f, 1f, 1f),
        fadeAlpha = floatArrayOf(0.4f, 0f, 0f),
        fadeOffset = floatArrayOf(0f, 20f),
        fadeScale = floatArrayOf(1.4f, 1.35f),
        fadeIn = 140f,
        fadeInPara1 = 4f,
        fadeInPara2 = 0.9f,
        fadeOut = 20f,
        fadeOutPara1 = 4f,
        fadeOutPara2 = 0.7f
    )

    /**
     * Keeps the same white rectLineColor, rectLinePara1 4.0 and rectLinePara2 0.8 as CapsuleEdge
     * and CircleEdge. It differs in size, near (2, 8), far (2, 2), alpha (0.7, 0.6) and fade.
     */
    val PanelEdge = GradientStrokeSpec(
        rectLineSize = floatArrayOf(600f, 200f),
        rectLineColor = floatArrayOf(1f, 1f, 1f),
        rectLineNear = floatArrayOf(2f, 8f),
        rectLineFar = floatArrayOf(2f, 2f),
        rectLineAlpha = floatArrayOf(0.7f, 0.6f),
        rectLineFade = floatArrayOf(0.18f, 0.35f, 0.25f, 0.25f),
        rectLinePara1 = 4.0f,
        rectLinePara2 = 0.8f
    )

    /**
     * Unlike PanelEdge's 600×200, this fadeSize is square, and fadeOut 1 with fadeOutPara2 0
     * differ from the capsule and circle shadows.
     */
    val PanelShadow = InnerShadowSpec(
        fadeSize = floatArrayOf(600f, 600f),
        fadeColor = floatArrayOf(1f, 1f, 1f),
        fadeAlpha = floatArrayOf(0.6f, 0f, 0f),
        fadeOffset = floatArrayOf(0f, 10f),
        fadeScale = floatArrayOf(1.1f, 1.07f),
        fadeIn = 86f,
        fadeInPara1 = 4f,
        fadeInPara2 = 0.7f,
        fadeOut = 1f,
        fadeOutPara1 = 1f,
        fadeOutPara2 = 0f
    )

    // Stroke Effect parameters.
    val CircleLight = StrokeEffectParams(0.2f, 1.9f, 0f, 0.15f, 1.0f, 1.0f)
    /**
     * Differs from CircleLight only in the first argument (0.6 against 0.2) and the fourth (0.1
     * against 0.15).
     */
    val CircleDark = StrokeEffectParams(0.6f, 1.9f, 0f, 0.1f, 1.0f, 1.0f)

    /**
     * Uses second argument 2.2 where the circle pair uses 1.9, and sixth argument 1.15 where
     * CircleLight uses 1.0.
     */
    val CapsuleLight = StrokeEffectParams(0.2f, 2.2f, 0f, 0.1f, 1.0f, 1.15f)
    /**
     * Unlike CapsuleLight, the sixth argument returns to 1.0 and the fourth drops to 0.01.
     */
    val CapsuleDark = StrokeEffectParams(0.6f, 2.2f, 0f, 0.01f, 1.0f, 1.0f)

    /**
     * Both ContentCapsule1 variants use second argument 2.8.
     */
    val ContentCapsule1Light = StrokeEffectParams(0.3f, 2.8f, 0f, 0.1f, 1.0f, 1.0f)
    /**
     * The Dark variant lowers the sixth argument to 0.8.
     */
    val ContentCapsule1Dark = StrokeEffectParams(0.26f, 2.8f, 0f, 0.08f, 1.0f, 0.8f)

    /**
     * Drops the fifth argument from 1.0 to 0.3 and lowers the first and fourth, while keeping the
     * sixth of its enabled counterpart (1.0 for Light, 0.8 for Dark).
     */
    val ContentCapsule1DisabledLight = StrokeEffectParams(0.12f, 2.8f, 0f, 0.03f, 0.3f, 1.0f)
    val ContentCapsule1DisabledDark = StrokeEffectParams(0.18f, 2.8f, 0f, 0.024f, 0.3f, 0.8f)

    /**
     * Light and Dark differ only in the fourth argument (0.1 against 0.05).
     */
    val ContentCapsule2Light = StrokeEffectParams(0.5f, 2.8f, 0f, 0.1f, 1.0f, 1.0f)
    val ContentCapsule2Dark = StrokeEffectParams(0.5f, 2.8f, 0f, 0.05f, 1.0f, 1.0f)

    val ContentCapsule2DisabledLight = StrokeEffectParams(0.15f, 2.8f, 0f, 0.03f, 0.3f, 1.0f)
    val ContentCapsule2DisabledDark = StrokeEffectParams(0.15f, 2.8f, 0f, 0.015f, 0.3f, 1.0f)

    /**
     * Has no Light/Dark split, and its six values equal ContentCapsule2Dark.
     */
    val ContentCapsule3 = StrokeEffectParams(0.5f, 2.8f, 0f, 0.05f, 1.0f, 1.0f)
    /**
     * Equals ContentCapsule2DisabledDark value for value.
     */
    val ContentCapsule3Disabled = StrokeEffectParams(0.15f, 2.8f, 0f, 0.015f, 0.3f, 1.0f)

    /**
     * From ContentCapsule4 on, the fifth argument is 0, so Disabled variants no longer differ from
     * enabled ones there.
     */
    val ContentCapsule4Light = StrokeEffectParams(0.3f, 2.5f, 0f, 0.1f, 0f, 1.0f)
    val ContentCapsule4Dark = StrokeEffectParams(0.25f, 2.5f, 0f, 0.1f, 0f, 1.0f)

    /**
     * The Light variant keeps the enabled first argument of 0.3 and lowers only the fourth to
     * 0.04.
     */
    val ContentCapsule4DisabledLight = StrokeEffectParams(0.3f, 2.5f, 0f, 0.04f, 0f, 1.0f)
    val ContentCapsule4DisabledDark = StrokeEffectParams(0.05f, 2.5f, 0f, 0.06f, 0f, 1.0f)

    /**
     * Both ContentCapsule5 variants and their Disabled variants use second argument 3.0.
     */
    val ContentCapsule5Light = StrokeEffectParams(0.8f, 3.0f, 0f, 0.05f, 0f, 1.0f)
    val ContentCapsule5Dark = StrokeEffectParams(0.1f, 3.0f, 0f, 0.01f, 0f, 1.0f)

    val ContentCapsule5DisabledLight = StrokeEffectParams(0.24f, 3.0f, 0f, 0.05f, 0f, 1.0f)
    val ContentCapsule5DisabledDark = StrokeEffectParams(0.03f, 3.0f, 0f, 0.01f, 0f, 1.0f)

    /**
     * The fourth argument is 0.01 in all four ContentCapsule6 variants.
     */
    val ContentCapsule6Light = StrokeEffectParams(0.5f, 3.0f, 0f, 0.01f, 0f, 1.0f)
    val ContentCapsule6Dark = StrokeEffectParams(0.15f, 3.0f, 0f, 0.01f, 0f, 1.0f)

    /**
     * Its values equal ContentCapsule6Dark.
     */
    val ContentCapsule6DisabledLight = StrokeEffectParams(0.15f, 3.0f, 0f, 0.01f, 0f, 1.0f)
    val ContentCapsule6DisabledDark = StrokeEffectParams(0.045f, 3.0f, 0f, 0.01f, 0f, 1.0f)

    val Capsule7 = StrokeEffectParams(0.5f, 2.5f, 0f, 0.05f, 1.0f, 1.0f)
    /**
     * Capsule8Light and Capsule8Dark hold the same values as Circle4Light and Circle4Dark.
     */
    val Capsule8Light = StrokeEffectParams(0.8f, 1.8f, 0f, 0.1f, 0f, 1.0f)
    val Capsule8Dark = StrokeEffectParams(0.15f, 1.8f, 0f, 0.01f, 0f, 1.0f)
    val Capsule9 = StrokeEffectParams(0.18f, 2.5f, 0f, 0.01f, 0f, 1.0f)
    val Capsule11Light = StrokeEffectParams(0.45f, 2.5f, 0f, 0.15f, 0f, 1.0f)
    val Capsule11Dark = StrokeEffectParams(0.1f, 2.5f, 0f, 0.03f, 0f, 1.0f)
    /**
     * Capsule12 and Capsule13 match Capsule8 in every argument except the second (2.0 and 2.3
     * against 1.8).
     */
    val Capsule12Light = StrokeEffectParams(0.8f, 2.0f, 0f, 0.1f, 0f, 1.0f)
    val Capsule12Dark = StrokeEffectParams(0.15f, 2.0f, 0f, 0.01f, 0f, 1.0f)
    val Capsule13Light = StrokeEffectParams(0.8f, 2.3f, 0f, 0.1f, 0f, 1.0f)
    val Capsule13Dark = StrokeEffectParams(0.15f, 2.3f, 0f, 0.01f, 0f, 1.0f)

    /**
     * Alongside CapsuleLight, this is the only stroke preset with a sixth argument above 1.0
     * (1.15).
     */
    val Circle3 = StrokeEffectParams(0.5f, 2.0f, 0f, 0.01f, 1.0f, 1.15f)
    val Circle4Light = StrokeEffectParams(0.8f, 1.8f, 0f, 0.1f, 0f, 1.0f)
    val Circle4Dark = StrokeEffectParams(0.15f, 1.8f, 0f, 0.01f, 0f, 1.0f)
    /**
     * Differs from Capsule9 only in the first argument (0.28 against 0.18).
     */
    val Circle5 = StrokeEffectParams(0.28f, 2.5f, 0f, 0.01f, 0f, 1.0f)
}
