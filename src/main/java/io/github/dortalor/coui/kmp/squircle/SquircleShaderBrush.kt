package io.github.dortalor.coui.kmp.squircle

import android.graphics.Shader
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asComposeShader
import io.github.dortalor.coui.kmp.squircle.internal.SoftCapsule
import io.github.dortalor.coui.kmp.squircle.internal.SuperellipseCorner

/**
 * Rasterizes a squircle shape into a color-filled shader.
 *
 * @param color The color of the filled shape.
 * @param cornerRadiiPx The corner radii in pixels, in the order topStart, topEnd, bottomEnd, bottomStart.
 * @param weight The super-ellipse weight. For fully rounded shapes with a resolved weight below `2`
 *   the shader blends toward a soft capsule.
 */
class SquircleShaderBrush(
    private val color: Color,
    private val cornerRadiiPx: FloatArray,
    private val weight: Float
) : ShaderBrush() {

    /**
     * A non-negative capsuleMix selects the soft-capsule distance. Any negative value falls
     * through to the per-corner lp-norm distance.
     */
    private val runtimeShader = RuntimeShader(SQUIRCLE_SHADER)
    /**
     * This scratch buffer is overwritten on every createShader call.
     */
    private val effectiveRadii = FloatArray(4)

    override fun createShader(size: Size): Shader {
        // Per-corner effective radii for this size.
        for (i in 0..3) effectiveRadii[i] = effectiveCornerPx(i, size)
        runtimeShader.setColorUniform("color", color.toArgb())
        runtimeShader.setFloatUniform("size", size.width, size.height)
        runtimeShader.setFloatUniform(
            "radii",
            effectiveRadii
        )
        // The shader receives the exponent derived from the resolved weight, not the weight
        // itself.
        runtimeShader.setFloatUniform("weight", SuperellipseCorner.exponent(resolvedWeight(size)))
        runtimeShader.setFloatUniform("capsuleMix", capsuleMix(size))
        return runtimeShader.asComposeShader()
    }

    /** Soft-capsule blend factor, or -1 to use the lp path. */
    fun capsuleMix(size: Size): Float {
        val resolved = resolvedWeight(size)
        // Returning -1 fails the shader's capsuleMix >= 0 test. The capsule is used only for a
        // resolved weight below 2 on a fully rounded shape.
        if (resolved >= 2f) return -1f
        if (!SoftCapsule.isFullyRounded(cornerRadiiPx, size.width, size.height)) return -1f
        // Shapes whose half short side is under 2px use the lp path.
        if (minOf(size.width, size.height) * 0.5f < 2f) return -1f
        return SoftCapsule.capsuleMix(resolved)
    }

    /** The weight used for the capsule gate and the lp shader exponent. */
    fun resolvedWeight(size: Size): Float = SuperellipseCorner.resolveWeight(
        weight,
        SoftCapsule.isFullyRounded(cornerRadiiPx, size.width, size.height)
    )

    /** Height of the top band covered by the top corners. */
    fun topBandHeightPx(size: Size): Float = maxOf(cornerHeightPx(0, size), cornerHeightPx(1, size))

    /** Height of the bottom band covered by the bottom corners. */
    fun bottomBandHeightPx(size: Size): Float = maxOf(cornerHeightPx(2, size), cornerHeightPx(3, size))

    /** Effective radius of the corner at [index] for the given [size]. */
    fun effectiveCornerPx(index: Int, size: Size): Float {
        // Indices follow topStart, topEnd, bottomEnd, bottomStart.
        val raw = cornerRadiiPx[index]
        return SuperellipseCorner.effectiveRadius(raw, size.width, size.height)
    }

    fun cornerWidthPx(index: Int, size: Size): Float {
        // Outside capsule mode the corner is as wide as its effective radius. In capsule mode a
        // wide shape reaches min(half width, junctionReach(half height)), so 100x40 gives min(50,
        // junctionReach(20)). Otherwise the corner spans half the width.
        if (capsuleMix(size) < 0f) return effectiveCornerPx(index, size)
        val s = minOf(size.width, size.height)
        return if (size.width > size.height) {
            minOf(size.width * 0.5f, SoftCapsule.junctionReach(s * 0.5f))
        } else size.width * 0.5f
    }

    fun cornerHeightPx(index: Int, size: Size): Float {
        // This mirrors cornerWidthPx with the axes swapped.
        if (capsuleMix(size) < 0f) return effectiveCornerPx(index, size)
        val s = minOf(size.width, size.height)
        return if (size.height > size.width) {
            minOf(size.height * 0.5f, SoftCapsule.junctionReach(s * 0.5f))
        } else size.height * 0.5f
    }
}
