/*
 * Defines six tooltip anchor positions as an inline Int wrapper; the private constructor means the
 * companion constants are the only values that can be created.
 */
package io.github.dortalor.coui.kmp.basic

@JvmInline
value class TooltipAnchorPosition private constructor(
    private val value: Int,
) {
    companion object {
        val Above = TooltipAnchorPosition(0)
        val Below = TooltipAnchorPosition(1)
        val Left = TooltipAnchorPosition(2)

        @Suppress("unused")
        val Right = TooltipAnchorPosition(3)
        val Start = TooltipAnchorPosition(4)
        val End = TooltipAnchorPosition(5)
    }

    /**
     * Compares against each constant in turn; Invalid is reached only for a wrapped Int with no
     * matching constant.
     */
    override fun toString(): String {
        return when (this) {
            Above -> "Above"
            Below -> "Below"
            Left -> "Left"
            Right -> "Right"
            Start -> "Start"
            End -> "End"
            else -> "Invalid"
        }
    }
}
