/*
 * Packs the three float arrays read by a runtime shader that fills a rounded shape and can add an
 * inner shadow fade and a gradient edge line. `commonArray` fills `u_commonArray[12]`: canvas
 * size, zero offset, shape size, four corner radii and a weight that picks the corner profile.
 * `edgeArray` and `shadowArray` fill `u_edgeArray[16]` and `u_shadowArray[16]` from a spec, scaled
 * for the given size and density. The caller sets the uniforms `u_shadow` and `u_edge`, and each
 * part is drawn only when its flag is above 0.5.
 */
package io.github.dortalor.coui.kmp.effect

import kotlin.math.max

/**
 * Holds no state, so every method builds a fresh array from its arguments alone.
 */
object ShadowEdgeShader {
    /**
     * SkSL text whose uniform names and array lengths must match the arrays built below.
     */
    val source: String = Source

    /**
     * Shape size equals canvas size and the offset is zero, so the shape fills the whole drawing
     * area with one radius on all four corners.
     */
    fun commonArray(
        width: Float,
        height: Float,
        cornerRadius: Float,
        weight: Float,
    ): FloatArray = floatArrayOf(
        width,
        height,
        0f,
        0f,
        width,
        height,
        cornerRadius,
        cornerRadius,
        cornerRadius,
        cornerRadius,
        weight,
        1f,
    )

    /**
     * The shader picks slots 8 and 9 where its flipped y is at least zero, which is the half with
     * fragCoord.y at most height/2. So `topCornerRadius` goes there and `bottomCornerRadius` goes
     * in slots 6 and 7.
     */
    fun commonArray(
        width: Float,
        height: Float,
        topCornerRadius: Float,
        bottomCornerRadius: Float,
        weight: Float,
    ): FloatArray = floatArrayOf(
        width,
        height,
        0f,
        0f,
        width,
        height,
        bottomCornerRadius,
        bottomCornerRadius,
        topCornerRadius,
        topCornerRadius,
        weight,
        1f,
    )

    /**
     * Returns 16 floats in `u_edgeArray` order: color, near and far band bounds, alphas, perimeter
     * fade start and end pairs, angle, and the two curve parameters.
     */
    fun edgeArray(
        spec: GradientStrokeSpec,
        width: Float,
        height: Float,
        lineWidth: Float,
        lineAlpha: Float,
        lineAngle: Float,
        density: Float,
    ): FloatArray {
        // Reference-to-pixel factor, with density clamped to at least 1. For example, density 3
        // gives 1.02, so a width of 1080 becomes a `safeWidth` of about 1058.8.
        val scale = max(1f, density) * 0.34f
        val safeWidth = max(1f, width) / scale
        val safeHeight = max(1f, height) / scale
        // Clamped to 1 so the perimeter arithmetic in `rectLineFadeForSize` never works on a zero
        // or negative reference size.
        val sourceWidth = max(spec.rectLineSize[0], 1f)
        val sourceHeight = max(spec.rectLineSize[1], 1f)
        // The wider of the near and far bands sets the reference width, floored at 0.0001 so the
        // division below cannot be by zero.
        val baseLineWidth = max(
            spec.rectLineNear[0] + spec.rectLineNear[1],
            spec.rectLineFar[0] + spec.rectLineFar[1],
        ).coerceAtLeast(0.0001f)
        // A NaN or non-positive `lineWidth` keeps the spec widths (factor 1). For example, near
        // (2, 4) and far (3, 3) give a base of 6, and `lineWidth` 12 gives a factor of 2.
        val widthFactor = (if (!lineWidth.isNaN() && lineWidth > 0f) lineWidth else baseLineWidth) / baseLineWidth
        return FloatArray(16).also { output ->
            output[0] = spec.rectLineColor[0]
            output[1] = spec.rectLineColor[1]
            output[2] = spec.rectLineColor[2]
            // Each band value is floored at 2 after scaling, so even a tiny `lineWidth` leaves a
            // visible band.
            output[3] = max(spec.rectLineNear[0] * widthFactor, 2f)
            output[4] = max(spec.rectLineNear[1] * widthFactor, 2f)
            output[5] = max(spec.rectLineFar[0] * widthFactor, 2f)
            output[6] = max(spec.rectLineFar[1] * widthFactor, 2f)
            // The shader multiplies these alphas by a perimeter fade and a depth ramp, so
            // `lineAlpha` 0 hides the line entirely.
            output[7] = spec.rectLineAlpha[0] * lineAlpha
            output[8] = spec.rectLineAlpha[1] * lineAlpha
            // Near fade goes to slots 9 and 10, far fade to 11 and 12, both as fractions of the
            // scaled perimeter.
            rectLineFadeForSize(
                spec.rectLineFade[0],
                spec.rectLineFade[1],
                sourceWidth,
                sourceHeight,
                safeWidth,
                safeHeight,
                output,
                9,
                10,
            )
            rectLineFadeForSize(
                spec.rectLineFade[2],
                spec.rectLineFade[3],
                sourceWidth,
                sourceHeight,
                safeWidth,
                safeHeight,
                output,
                11,
                12,
            )
            // Turns (offset, width) into (inner, outer) depth. The shader ramps the line from 0 at
            // d = -outer to 1 at d = -inner, and skips pixels deeper than the larger outer bound.
            // Example: 4 and 8 become 4 and 12.
            output[4] += output[3]
            output[6] += output[5]
            // Turns (start, length) into (start, end). The shader gives full alpha up to the start
            // and zero at the end of each fade.
            output[10] += output[9]
            output[12] += output[11]
            // Added to the start position on the perimeter, taken modulo 1 in the shader, so it
            // moves where the near fade is centred.
            output[13] = lineAngle
            output[14] = spec.rectLinePara1
            output[15] = spec.rectLinePara2
        }
    }

    /**
     * Returns 16 floats in `u_shadowArray` order. Inner alphas and outer alpha take separate
     * scales, and the fade widths take `fadeWidthScale`.
     */
    fun shadowArray(
        spec: InnerShadowSpec,
        width: Float,
        height: Float,
        fadeWidthScale: Float,
        fadeAlphaInScale: Float,
        fadeAlphaOutScale: Float,
        density: Float,
    ): FloatArray {
        // Same density factor as `edgeArray`. Here fade widths and offsets are multiplied by it
        // into pixels, while the size is divided by it into reference units.
        val scale = max(1f, density) * 0.34f
        val safeWidth = max(1f, width) / scale
        val safeHeight = max(1f, height) / scale
        // Slots 9 and 10 turn an absolute growth into a size ratio. For example, `fadeSize` 100
        // and `fadeScale` 1.2 give 20 units, and on `safeWidth` 200 that is 1.1. The shader
        // multiplies the shape's half size by this ratio and skips the inner fade when both inner
        // alphas are at most 0.001.
        return floatArrayOf(
            spec.fadeColor[0],
            spec.fadeColor[1],
            spec.fadeColor[2],
            spec.fadeAlpha[0] * fadeAlphaInScale,
            spec.fadeAlpha[1] * fadeAlphaInScale,
            spec.fadeAlpha[2] * fadeAlphaOutScale,
            spec.fadeIn * fadeWidthScale * scale,
            spec.fadeOffset[0] * scale,
            spec.fadeOffset[1] * scale,
            spec.fadeSize[0] * (spec.fadeScale[0] - 1f) / safeWidth + 1f,
            spec.fadeSize[1] * (spec.fadeScale[1] - 1f) / safeHeight + 1f,
            spec.fadeInPara1,
            spec.fadeInPara2,
            spec.fadeOut * fadeWidthScale * scale,
            spec.fadeOutPara1,
            spec.fadeOutPara2,
        )
    }

    // Maps a fade range given on the spec's reference size onto the actual size,
    // writing start and length as fractions of the actual perimeter.
    private fun rectLineFadeForSize(
        fadeStart: Float,
        fadeLength: Float,
        sourceWidth: Float,
        sourceHeight: Float,
        safeWidth: Float,
        safeHeight: Float,
        output: FloatArray,
        startIndex: Int,
        lengthIndex: Int,
    ) {
        // Both perimeters are full rectangle perimeters: the source one in spec units, the safe
        // one in scaled units.
        val sourcePerimeter = 2f * (sourceHeight + sourceWidth)
        val safePerimeter = 2f * (safeHeight + safeWidth)
        // Absolute position of the fade's end on the reference perimeter.
        val sourceFadeStart = (fadeStart + fadeLength) * sourcePerimeter
        // The end lies past the first width-long run, so it keeps its distance beyond that run and
        // the length stays absolute. Source 100x50 (300) to 200x100 (600), start 0.3, length 0.1:
        // end 120, start (120-100+200-30)/600 ≈ 0.317, length 0.05.
        if (sourceFadeStart > sourceWidth) {
            val safeFadeLength = fadeLength * sourcePerimeter
            output[startIndex] = (sourceFadeStart - sourceWidth + safeWidth - safeFadeLength) / safePerimeter
            output[lengthIndex] = safeFadeLength / safePerimeter
        } else if (fadeStart + fadeLength <= 0f) {
            output[startIndex] = fadeStart
            output[lengthIndex] = fadeLength
        } else {
            // The end keeps its distance before the end of the width run, and start and length
            // split it in their original ratio. Start 0.1, length 0.1: end 60, factor (200-40)/600
            // ≈ 0.267, start and length ≈ 0.133 each.
            val perimeterFactor = (safeWidth - (sourceWidth - sourceFadeStart)) / safePerimeter
            output[startIndex] = perimeterFactor * fadeStart / (fadeStart + fadeLength)
            output[lengthIndex] = perimeterFactor * fadeLength / (fadeStart + fadeLength)
        }
    }

    /**
     * `main` flips y around the centre, picks the corner radius by quadrant and computes a signed
     * distance d. Weight below 2 blends toward a capsule, and weight 2 or more uses an Lp-norm
     * corner with exponent weight. Pixels with coverage under 0.001 return transparent. Otherwise
     * the shadow and then the edge are composited premultiplied over transparent, and the result
     * is multiplied by coverage.
     */
    private const val Source = """uniform float u_commonArray[12];
uniform float u_shadow;
uniform float u_shadowArray[16];
uniform float u_edge;
uniform float u_edgeArray[16];

const float EPS = 1e-6;
const float EFFECT_PARAM_THRESHOLD = 0.001;

struct CommonDataRect {
    vec2 halfResolution;
    vec2 pos;
    vec2 halfSize;
    float coner;
    float weight;
    float preCalcMinC;
};

float getQuadrantValue(vec2 pos, vec4 values) {
    vec2 s = step(vec2(0.0), pos);
    float valueTop = mix(values.x, values.y, s.x);
    float valueBot = mix(values.w, values.z, s.x);
    return mix(valueTop, valueBot, s.y);
}

float noise(vec2 p) {
    return fract(sin(dot(p.yx, vec2(79.1214, 78.233))) * 43760.5453);
}

float softLight(float A, float B) {
    float l = B - (1. - 2. * A) * B * (1. - B);
    float h = B + (2. * A - 1.) * (sqrt(B) - B);
    return mix(l, h, step(.5, A));
}

const float DEFAULT_TRANSITION_PIXELS = 4.0;
const float kAbs = 1.0;
const float kMax = 26.6;
const float junctionXBand = 70.0;
const float junctionYBand = 60.0;

float smoothAbs(float x, float k) {
    return sqrt(x * x + k * k);
}

float smoothMaxSqrt(float a, float b, float k) {
    float d = a - b;
    return 0.5 * (a + b + sqrt(d * d + k * k));
}

float sdCapsule(vec2 pLocal, vec2 halfSize, inout float zoneCap, inout float transitionPixels) {
    bool isVertical = halfSize.x < halfSize.y;
    vec2 hs = isVertical ? halfSize.yx : halfSize;
    vec2 pl = isVertical ? pLocal.yx : pLocal;

    vec2 q = vec2(smoothAbs(pl.x, kAbs), smoothAbs(pl.y, kAbs));
    float r = hs.y;
    float a = max(hs.x - r, 0.0);

    zoneCap = abs(pl.x) - a;

    float scale = r * 0.0125;
    float kMaxEff = kMax * scale;
    float xBandEff = junctionXBand * scale;
    float yBandEff = junctionYBand * scale;

    transitionPixels = max(DEFAULT_TRANSITION_PIXELS, xBandEff);

    float s = q.x - a;
    float xHard = max(s, 0.0);
    float xSoft = (kMaxEff > 0.0) ? smoothMaxSqrt(s, 0.0, kMaxEff) : xHard;
    float wx = 1.0 - smoothstep(0.0, max(xBandEff, 1e-3), abs(s));
    float wy = smoothstep(r - max(yBandEff, 1e-3), r, q.y);
    float w = clamp(wx * wy, 0.0, 1.0);
    float x = mix(xHard, xSoft, w);
    return length(vec2(x, q.y)) - r;
}

float powFast(float x, float n) {
    x = max(x, 1e-8);
    return exp2(log2(x) * n);
}

float lpNorm(vec2 v, float n) {
    v = abs(v);
    float m = max(v.x, v.y);
    if (m < 1e-8) return 0.0;
    vec2 u = v / m;
    float s = powFast(u.x, n) + powFast(u.y, n);
    return m * exp2(log2(max(s, EPS)) / n);
}

float lpNorm4(vec2 v) {
    v = abs(v);
    vec2 v2 = v * v;
    vec2 v4 = v2 * v2;
    return sqrt(sqrt(max(v4.x + v4.y, 0.0)));
}

float sdRoundRect(vec2 p, vec2 halfSize, float r, float n, inout vec2 q) {
    q = abs(p) - halfSize + vec2(r);
    float nClamped = max(n, 2.0);
    float dCorner = (abs(nClamped - 4.0) < 1e-3) ? lpNorm4(max(q, 0.0)) : lpNorm(max(q, 0.0), nClamped);
    if (q.x > 0.0 && q.y > 0.0) return dCorner - r;
    else return max(q.x, q.y) - r;
}

float smoothSDF_D(vec2 p, vec2 b, float corner, float weight, inout float aaFactor) {
    float rectSdf = 0.0;
    float d_corner_zone = 0.0;
    vec2 q_rect = vec2(0.0, 0.0);
    float transitionPixels = DEFAULT_TRANSITION_PIXELS;

    if (weight < 2.0) {
        float zoneCap = 0.0;
        if (weight > 1.005) {
            float t = smoothstep(2.0, 1.0, weight);
            float d_G2 = sdRoundRect(p, b, corner, 2.0, q_rect);
            float zone_G2 = min(q_rect.x, q_rect.y);
            float d_Capsule = sdCapsule(p, b, zoneCap, transitionPixels);
            rectSdf = mix(d_G2, d_Capsule, t);
            d_corner_zone = mix(zone_G2, zoneCap, t);
        } else {
            rectSdf = sdCapsule(p, b, zoneCap, transitionPixels);
            d_corner_zone = zoneCap;
        }
    } else {
        rectSdf = sdRoundRect(p, b, corner, weight, q_rect);
        d_corner_zone = min(q_rect.x, q_rect.y);
    }
    aaFactor = smoothstep(-transitionPixels - 2.0, -transitionPixels * 0.2, d_corner_zone);
    return rectSdf;
}

vec4 blendShadowColor(CommonDataRect rectData, vec4 color, float d, vec2 fragCoord) {
    vec3 uFadeColor = vec3(u_shadowArray[0], u_shadowArray[1], u_shadowArray[2]);
    vec3 uFadeAlpha = vec3(u_shadowArray[3], u_shadowArray[4], u_shadowArray[5]);
    float uFadeIn = u_shadowArray[6];
    vec2 uFadeOffset = vec2(u_shadowArray[7], u_shadowArray[8]);
    vec2 uFadeScale = vec2(u_shadowArray[9], u_shadowArray[10]);
    float uFadeInPara1 = u_shadowArray[11];
    float uFadeInPara2 = u_shadowArray[12];
    float uFadeOut = u_shadowArray[13];
    float uFadeOutPara1 = u_shadowArray[14];
    float uFadeOutPara2 = u_shadowArray[15];

    vec2 fadeConer = vec2(0.0);
    fadeConer.y = min(rectData.preCalcMinC, max(uFadeOut * 1.2, rectData.coner));
    float fadeAlpha = 0.0;

    if (any(greaterThan(uFadeAlpha.xy, vec2(EFFECT_PARAM_THRESHOLD)))) {
        vec2 pos_new = rectData.pos - uFadeOffset;
        fadeConer.x = getQuadrantValue(pos_new, vec4(u_commonArray[6], u_commonArray[7], u_commonArray[8], u_commonArray[9]));
        float fadeLine = uFadeIn * -1.0;
        float fadeSdf = fadeLine;
        vec2 halfSizeFade = rectData.halfSize * uFadeScale;
        fadeConer.x = min(min(halfSizeFade.x, halfSizeFade.y), max(uFadeIn * 1.2, fadeConer.x));
        if (rectData.weight < 2.0 || any(greaterThan(abs(pos_new), halfSizeFade - vec2(fadeConer.x)))) {
            float aaFactor = 1.0;
            fadeSdf = smoothSDF_D(pos_new, halfSizeFade, fadeConer.x, rectData.weight, aaFactor);
            float alpha = smoothstep(fadeLine, 0.0, fadeSdf);
            if (uFadeInPara2 > EFFECT_PARAM_THRESHOLD) {
                alpha = pow(alpha, uFadeInPara1) * uFadeInPara2 + (1.0 - uFadeInPara2) * alpha;
            }
            alpha = alpha * (uFadeAlpha.x - uFadeAlpha.y) + uFadeAlpha.y;
            fadeAlpha = alpha;
        } else {
            fadeAlpha = uFadeAlpha.y;
        }
    }

    if (uFadeAlpha.z > EFFECT_PARAM_THRESHOLD) {
        float fadeLine = uFadeOut * -1.0;
        float fadeSdf = fadeLine;
        if (rectData.weight < 2.0 || any(greaterThan(abs(rectData.pos), rectData.halfSize - vec2(fadeConer.y)))) {
            if (abs(fadeConer.y - rectData.coner) < EFFECT_PARAM_THRESHOLD) {
                fadeSdf = d;
            } else {
                float aaFactor = 1.0;
                fadeSdf = smoothSDF_D(rectData.pos, rectData.halfSize, fadeConer.y, rectData.weight, aaFactor);
            }
            float alpha = smoothstep(fadeLine, 0.0, fadeSdf);
            if (uFadeOutPara2 > EFFECT_PARAM_THRESHOLD) {
                alpha = pow(alpha, uFadeOutPara1) * uFadeOutPara2 + (1.0 - uFadeOutPara2) * alpha;
            }
            alpha *= uFadeAlpha.z;
            fadeAlpha = mix(fadeAlpha, 1.0, alpha);
        }
    }

    vec2 uv_pos = fragCoord.xy * 0.013;
    float n = clamp((noise(uv_pos) - .5) * 0.01 + .5, 0., 1.);
    fadeAlpha = clamp(softLight(n, fadeAlpha), 0.0, 1.0);

    vec4 fadeColor = vec4(uFadeColor, fadeAlpha);
    fadeColor.rgb *= fadeColor.a;

    vec4 reColor = vec4(0.0);
    reColor.rgb = color.rgb * (1.0 - fadeColor.a) + fadeColor.rgb;
    reColor.a = color.a * (1.0 - fadeColor.a) + fadeColor.a;
    return reColor;
}

float getDis(vec2 pos, vec2 halfsize) {
    vec2 rect = abs(pos - halfsize);
    return rect.x + rect.y;
}

vec4 blendEdge(CommonDataRect rectData, vec4 color, float d) {
    vec3 uRectLineColor = vec3(u_edgeArray[0], u_edgeArray[1], u_edgeArray[2]);
    vec2 rectLineNear = vec2(u_edgeArray[3], u_edgeArray[4]);
    vec2 rectLineFar = vec2(u_edgeArray[5], u_edgeArray[6]);
    vec2 uRectLineAlpha = vec2(u_edgeArray[7], u_edgeArray[8]);
    vec4 rectLineFade = vec4(u_edgeArray[9], u_edgeArray[10], u_edgeArray[11], u_edgeArray[12]);
    float uAngle = u_edgeArray[13];
    float uRectLinePara1 = u_edgeArray[14];
    float uRectLinePara2 = u_edgeArray[15];

    if (d < -max(rectLineNear.y, rectLineFar.y)) {
        return color;
    }

    float distanceAll = (rectData.halfSize.x + rectData.halfSize.y) * 2.0;
    vec2 halfSize = rectData.halfSize;

    float ratio = mod(uAngle + rectData.halfSize.x / distanceAll * 0.5 + 0.5, 1.0);
    vec2 dir_pos = normalize(rectData.pos);
    vec2 dirAbs_pos = abs(dir_pos);
    vec2 pos_n = min(vec2(dirAbs_pos.xy * halfSize.yx / max(vec2(EFFECT_PARAM_THRESHOLD), dirAbs_pos.yx)), halfSize) * sign(dir_pos);
    vec2 halfSize_symobol = vec2(-halfSize.y, halfSize.x);
    float flag = mix(-1.0, 1.0, step(ratio, 0.5)) * dot(halfSize_symobol, pos_n);
    float dis_point = distanceAll * min(ratio, 1.0 - ratio) * 2.0;
    float dis_pos = getDis(pos_n, halfSize);
    float distance_near = mix(dis_point + dis_pos, abs(dis_point - dis_pos), step(0., flag));
    distance_near = min(2. * distanceAll - distance_near, distance_near);
    float lineNearAlpha = uRectLineAlpha.x * smoothstep(rectLineFade.y * distanceAll, rectLineFade.x * distanceAll, distance_near);
    float lineFarAlpha = uRectLineAlpha.y * smoothstep(rectLineFade.w * distanceAll, rectLineFade.z * distanceAll, distanceAll - distance_near);

    float lineNearSdf = smoothstep(-rectLineNear.y, -rectLineNear.x, d);
    float lineFarSdf = smoothstep(-rectLineFar.y, -rectLineFar.x, d);

    if (uRectLinePara2 > EFFECT_PARAM_THRESHOLD) {
        lineNearSdf = pow(lineNearSdf, uRectLinePara1) * uRectLinePara2 + (1.0 - uRectLinePara2) * lineNearSdf;
        lineFarSdf = pow(lineFarSdf, uRectLinePara1) * uRectLinePara2 + (1.0 - uRectLinePara2) * lineFarSdf;
    }

    lineNearAlpha *= lineNearSdf;
    lineFarAlpha *= lineFarSdf;

    float lineAlpha = clamp(lineNearAlpha + lineFarAlpha, 0., 1.);

    vec4 rectLineColor = vec4(uRectLineColor, lineAlpha);
    rectLineColor.rgb *= rectLineColor.a;

    vec4 reColor = vec4(0.0);
    reColor.rgb = color.rgb * (1.0 - rectLineColor.a) + rectLineColor.rgb;
    reColor.a = color.a * (1.0 - rectLineColor.a) + rectLineColor.a;
    return reColor;
}

vec4 main(vec2 fragCoord) {
    CommonDataRect rectData;
    rectData.halfResolution = vec2(u_commonArray[0], u_commonArray[1]) * 0.5;
    rectData.pos = vec2(fragCoord.x, u_commonArray[1] - fragCoord.y) - vec2(u_commonArray[2], u_commonArray[3]) - rectData.halfResolution;
    rectData.halfSize = vec2(u_commonArray[4], u_commonArray[5]) * 0.5;

    vec2 s = step(vec2(0.0), rectData.pos);
    float rTop = mix(u_commonArray[6], u_commonArray[7], s.x);
    float rBot = mix(u_commonArray[9], u_commonArray[8], s.x);
    rectData.coner = mix(rTop, rBot, s.y);

    rectData.weight = u_commonArray[10];
    rectData.preCalcMinC = min(rectData.halfSize.x, rectData.halfSize.y);

    float aaFactor = 1.0;
    float d = smoothSDF_D(rectData.pos, rectData.halfSize, rectData.coner, rectData.weight, aaFactor);

    float aa = mix(EPS, 1.0, aaFactor);
    float shape = 1.0 - smoothstep(-aa, aa, d);
    if (shape < EFFECT_PARAM_THRESHOLD) {
        return vec4(0.0);
    }

    vec4 color = vec4(0.0);
    if (u_shadow > 0.5) {
        color = blendShadowColor(rectData, color, d, fragCoord);
    }
    if (u_edge > 0.5) {
        color = blendEdge(rectData, color, d);
    }
    return color * shape;
}"""
}
