/*
 * Defines the parameters and shader source for a circular spot light whose brightness fades out
 * toward its radius. The string in source declares three vec4 uniforms, and setUniforms fills them
 * in the same component order the shader unpacks them. The caller supplies the radius, typically
 * from radius(), along with the light position and intensity, while ambient, diffuse strength and
 * light height come from the fixed constants here. Noise and dither are each skipped in the shader
 * when they are at or below 0.001.
 */
package io.github.dortalor.coui.kmp.effect

import io.github.dortalor.coui.kmp.shader.RuntimeShader

/**
 * Spot Light Shader。
 *
 * 每次绘制只需通过 [setUniforms] 更新参数。
 */
object SpotLightShader {

    /** 稳定态噪声强度 */
    val Noise = 0.08f

    /** 稳定态抖动强度 */
    val Dither = 0f

    /** 半径曲线起点 px（对应 progress=0） */
    val StartRadius = 100f

    /** 环境光强度 */
    val Ambient = 0.4f

    /** 漫反射强度 */
    val Diffuse = 0.4f

    /** 光源高度 px */
    val LightHeight = 200f

    /**
     * 半径曲线：由 [progress] 插值 [StartRadius]→[endRadius]；熄灭时再加 `2*endRadius*(1-progress)`，
     * 使 progress=0 时的半径为 `StartRadius+2*endRadius`。
     *
     * @param endRadius 动画目标半径，默认 [EndRadius]。
     */
    fun radius(progress: Float, extinguishing: Boolean, endRadius: Float = EndRadius): Float {
        // Linear interpolation from StartRadius to endRadius, for example progress 0.5 with
        // endRadius 500 gives 100 + 400 × 0.5 = 300.
        val base = StartRadius + (endRadius - StartRadius) * progress
        // While extinguishing, the added term grows as progress falls: with endRadius 500,
        // progress 1 gives 500, 0.5 gives 300 + 500 = 800, and 0 gives 1100, so the light widens
        // as it fades.
        return if (extinguishing) base + 2f * endRadius * (1f - progress) else base
    }

    /** 末端半径 px（未设 endRadius 时的默认） */
    val EndRadius = 500f

    /**
     * 设置 shader 的 uniform 参数。
     *
     * @param lightX 光源 X（控件局部坐标）
     * @param lightY 光源 Y
     * @param radius 波纹半径
     * @param intensity 亮度
     * @param noise 噪声强度（默认 [Noise]）
     * @param dither 抖动强度（默认 [Dither]）
     */
    fun setUniforms(
        shader: RuntimeShader,
        lightX: Float,
        lightY: Float,
        radius: Float,
        intensity: Float,
        noise: Float = Noise,
        dither: Float = Dither,
    ) {
        // Uniform names must match the declarations in source, and component order matters: xy
        // position, z radius, w intensity.
        shader.setFloatUniform("u_lightPosAndHeight", lightX, lightY, radius, intensity)
        // The light colour is fixed to white, and the ambient strength rides in the w component.
        shader.setFloatUniform("u_lightColorAndAmbient", 1f, 1f, 1f, Ambient)
        // The shader reads x as diffuse strength, y as light height, z as noise and w as dither.
        shader.setFloatUniform("u_lightingParams", Diffuse, LightHeight, noise, dither)
    }

    /**
     * For each pixel, any point at or beyond radius is fully transparent. Inside it, lighting is
     * (ambient + diffuse × L.z), where L is the normalised vector from the light to the pixel
     * lifted by the light height. Lighting is then scaled by a smoothstep falloff that reaches
     * zero at the edge, by 1.5 and by intensity, and alpha is its clamped luminance. For example,
     * at the centre with intensity 1, lighting is (0.4 + 0.4) × 1.5 = 1.2, so alpha clamps to 1.
     */
    val source: String = """
        uniform vec4 u_lightPosAndHeight;
        uniform vec4 u_lightColorAndAmbient;
        uniform vec4 u_lightingParams;

        float luminance(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }

        float max3(vec3 v) { return max(max(v.r, v.g), v.b); }

        float noise(vec2 p) {
            return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453);
        }

        float softLight(float A, float B) {
            float l = B - (1.0 - 2.0 * A) * B * (1.0 - B);
            float h = B + (2.0 * A - 1.0) * (sqrt(B) - B);
            return mix(l, h, step(0.5, A));
        }

        float dither(vec2 coord, float ditherN) {
            float n1 = fract(sin(dot(coord, vec2(12.9898, 78.233))) * 43758.5453);
            float n2 = fract(sin(dot(coord + vec2(1.0), vec2(12.9898, 78.233))) * 43758.5453);
            return (n1 + n2 - 1.0) * ditherN / 255.0;
        }

        half4 main(float2 fragCoord) {
            float2 lightP = u_lightPosAndHeight.xy;
            float radius = u_lightPosAndHeight.z;
            float intensity = u_lightPosAndHeight.w;
            vec3 lightCol = u_lightColorAndAmbient.rgb;
            float ambientStr = u_lightColorAndAmbient.w;
            float diffuseStr = u_lightingParams.x;
            float lightH = u_lightingParams.y;
            float noise_exp = u_lightingParams.z;
            float ditherN = u_lightingParams.w;
            const float lightIntensity = 1.5;

            vec2 delta = fragCoord - lightP;
            vec3 L = vec3(delta, lightH);
            float dist = length(delta);
            L = normalize(L);
            float diff = max(L.z, 0.0);
            vec3 lighting = (ambientStr + diffuseStr * diff) * lightCol;
            if (dist >= radius) {
                return half4(0.0);
            }
            float att = smoothstep(1.0, 0.0, dist / radius);
            lighting *= att * lightIntensity * intensity;
            float alpha = clamp(luminance(lighting), 0.0, 1.0);

            if (noise_exp > 0.001) {
                vec2 uv_pos = fragCoord * 9.259e-4;
                float n = clamp((noise(uv_pos) - 0.5) * noise_exp + 0.5, 0.0, 1.0);
                float mask = max3(lighting);
                float fadeAlpha = clamp(softLight(n, mask), 0.0, 1.0);
                lighting += vec3(clamp(abs(fadeAlpha - mask), 0.0, 1.0));
            }
            if (ditherN > 0.001) {
                float d = dither(fragCoord, ditherN);
                lighting += vec3(d);
                alpha = clamp(alpha + d, 0.0, 1.0);
            }
            return half4(lighting, alpha);
        }
    """.trimIndent()
}
