/*
 * Passes each emitted page to the callback held in State at emit time; a null callback drops it.
 */
package io.github.dortalor.coui.kmp.basic

internal class BannerPageChangeCollector(
    private val currentOnPageChange: androidx.compose.runtime.State<((Int) -> Unit)?>
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        currentOnPageChange.value?.invoke(value)
    }
}
