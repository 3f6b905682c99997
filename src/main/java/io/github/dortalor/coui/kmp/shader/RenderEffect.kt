package io.github.dortalor.coui.kmp.shader

/** Whether the platform can apply a RenderEffect (blur and shader effects) to a layer. */
internal expect fun isRenderEffectSupported(): Boolean
