package io.github.dortalor.coui.kmp.basic

class FloatingNavigationBarLayout(
    val itemWidth: Int,
    val width: Int,
    private val itemCount: Int,
    private val innerPadding: Int,
    private val itemSpacing: Int,
) {
    fun itemStart(index: Int): Int = innerPadding + (itemWidth + itemSpacing) * index

    /**
     * Computes an item's horizontal center from the width actually drawn, splitting it
     * evenly between the items after padding and spacing.
     */
    fun itemCenter(index: Int, drawnWidth: Float): Float {
        // Without this guard, zero items would divide by zero below.
        if (itemCount <= 0) return 0f
        // Example: drawnWidth 300, padding 10, three items, spacing 5 gives 270 for the slots, 90
        // each, and index 1 is centered at 150.
        val slotsWidth = drawnWidth - innerPadding * 2 - (itemCount - 1) * itemSpacing
        val slotWidth = slotsWidth / itemCount
        return innerPadding + (index + 0.5f) * slotWidth + itemSpacing * index
    }
}
