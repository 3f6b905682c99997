/*
 * Wraps a collector and forwards every Int except -1, which is dropped silently.
 */
package io.github.dortalor.coui.kmp.basic

internal class BannerFilterCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != -1) collector.emit(value)
    }
}
