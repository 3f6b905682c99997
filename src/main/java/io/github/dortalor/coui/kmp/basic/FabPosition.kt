/*
 * Wraps an Int code in a value class, so there are exactly four positions, each compared by its
 * code, and toString gives each one a readable name.
 */
package io.github.dortalor.coui.kmp.basic

@JvmInline
value class FabPosition private constructor(private val value: Int) {
    override fun toString(): String {
        return when (this) {
            Start -> "FabPosition.Start"
            Center -> "FabPosition.Center"
            End -> "FabPosition.End"
            else -> "FabPosition.EndOverlay"
        }
    }
    companion object {
        val Start = FabPosition(0)
        val Center = FabPosition(1)
        val End = FabPosition(2)
        val EndOverlay = FabPosition(3)
    }
}
