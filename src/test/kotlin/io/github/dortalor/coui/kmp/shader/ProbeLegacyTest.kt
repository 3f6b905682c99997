package io.github.dortalor.coui.kmp.shader

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeLegacyTest {
    @Test
    fun probe() {
        val s = RuntimeShader("half4 main(float2 c) { return half4(1); }")
        s.setFloatUniform("x", 1f)
    }
}
